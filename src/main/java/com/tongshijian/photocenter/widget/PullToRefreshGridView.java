/*
 * Supplies a GridView as the content of the pull-to-refresh base and tells the base when a pull up
 * may start.
 */
package com.tongshijian.photocenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.obbetix.tongshijian.ui.R;
import com.tongshijian.photocenter.interf.PullToRefreshBase;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// 布局里写在本控件上的 GridView 属性（列数等）交给 GridView
		GridView gridView = new GridView(context, attrs);
		gridView.setId(R.id.gridview);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullUp() {
		GridView gridView = getRefreshableView();
		Adapter adapter = gridView.getAdapter();
		// Pull-up needs the adapter's last item on screen: with 15 items, getLastVisiblePosition
		// must be 14.
		if (adapter == null || adapter.getCount() == 0
				|| gridView.getLastVisiblePosition() != adapter.getCount() - 1) {
			return false;
		}
		// The last item being attached is not enough; its view's bottom must also lie within the
		// grid's height.
		View lastChild = gridView.getChildAt(gridView.getChildCount() - 1);
		return lastChild != null && lastChild.getBottom() <= gridView.getHeight();
	}
}
