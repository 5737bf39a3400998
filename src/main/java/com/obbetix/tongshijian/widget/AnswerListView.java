package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

/**
 * 只有点击底部加载更多的列表（没有下拉刷新头）。
 */
public class AnswerListView extends ListView {

	public interface IXListViewListener {
		public void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHintView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mFooterAdded;

	public AnswerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
		mFooterContent.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && !mPullLoading) {
					mPullLoading = true;
					mFooterHintView.setText(R.string.xlistview_header_hint_loading);
					if (mListener != null) {
						mListener.onLoadMore();
					}
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!mFooterAdded) {
			addFooterView(mFooterView);
			mFooterAdded = true;
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}
}
