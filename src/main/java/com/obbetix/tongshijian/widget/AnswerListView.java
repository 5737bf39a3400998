/*
 * ListView with only a tap-to-load-more footer. The footer is attached before the first adapter is
 * set, taps call the listener's onLoadMore, and setPullLoadEnable and stopLoadMore drive the
 * footer's enabled and loading state.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 只有点击底部加载更多的列表（没有下拉刷新头）。
 */
public class AnswerListView extends ListView {

	public interface IXListViewListener {
		public void onLoadMore();
	}

	private IXListViewListener mListener;
	private XListViewFooter mFooter;
	private boolean mFooterAdded;

	public AnswerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The footer is built here but attached in setAdapter. Its callback reads mListener at tap
		// time, so a listener set after construction still receives taps.
		mFooter = new XListViewFooter(context, new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onLoadMore();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag stops the footer from being added twice when setAdapter is called again.
		if (!mFooterAdded) {
			addFooterView(mFooter.view);
			mFooterAdded = true;
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mFooter.setEnable(enable);
	}

	public void stopLoadMore() {
		mFooter.stopLoading();
	}
}
