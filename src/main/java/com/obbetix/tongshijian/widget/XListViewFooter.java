/*
 * Footer view plus its enabled and loading flags. A tap while enabled and not loading sets
 * loading, shows the loading hint and runs the callback. stopLoading or setEnable(true) return it
 * to the normal hint. The owning list decides when to add or remove the view.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

/**
 * 点击加载更多的列表底部，PersonalInfoListView 和 AnswerListView 共用。
 */
class XListViewFooter {
	/**
	 * Root view that the lists add as a footer and that receives the clicks.
	 */
	final View view;
	private View content;
	private TextView hint;
	private boolean enabled;
	private boolean loading;

	XListViewFooter(Context context, final Runnable onLoadMore) {
		view = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		content = view.findViewById(R.id.xlistview_footer_content);
		hint = (TextView) view.findViewById(R.id.xlistview_footer_hint_textview);
		hint.setText(R.string.xlistview_footer_hint_normal);
		// The content stays hidden until setEnable(true), and enabled starts false, so taps do
		// nothing before then.
		content.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores repeat taps, so a second load cannot start before stopLoading.
				if (enabled && !loading) {
					loading = true;
					hint.setText(R.string.xlistview_header_hint_loading);
					onLoadMore.run();
				}
			}
		});
	}

	void setEnable(boolean enable) {
		enabled = enable;
		if (enable) {
			// Enabling also clears any unfinished loading state.
			loading = false;
			hint.setText(R.string.xlistview_footer_hint_normal);
			content.setVisibility(View.VISIBLE);
		} else {
			content.setVisibility(View.GONE);
		}
	}

	void stopLoading() {
		if (loading) {
			loading = false;
			hint.setText(R.string.xlistview_footer_hint_normal);
		}
	}
}
