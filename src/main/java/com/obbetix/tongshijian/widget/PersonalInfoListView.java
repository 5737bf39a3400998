/*
 * ListView with a pull-down refresh header and a tap-to-load-more footer. Touch moves while the
 * first row is visible grow the header by a damped distance. Releasing past the content height
 * enters refreshing and calls onRefresh, and the caller must later call stopRefresh to collapse
 * the header. The footer comes from XListViewFooter; removeFoot detaches it and
 * setPullLoadEnable(true) reattaches it, with mFooterAdded and mFootRemoved tracking whether it is
 * attached and whether it should be.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

/**
 * 下拉刷新、点击底部加载更多的列表。第一个头部是下拉头，所以外部的 position 要减 1。
 */
public class PersonalInfoListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * NORMAL shows the pull hint; READY (pulled past the content height) shows the release hint;
	 * REFRESHING hides the arrow and shows the progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	/**
	 * A 90-pixel finger move adds 50 pixels of header height.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 下拉距离与头部伸出高度之比

	private IXListViewListener mListener;
	/**
	 * -1 means no previous touch y; onTouchEvent resets it on every action other than DOWN and
	 * MOVE.
	 */
	private float mLastY = -1;

	// 下拉头：外层高度随手指变化，内容(60dip)贴底显示
	private View mHeaderContainer;
	private View mHeaderArrow;
	private View mHeaderProgressBar;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	/**
	 * Full height of the header content, used both as the pull threshold and as the height held
	 * during a refresh.
	 */
	private int mHeaderViewHeight;
	private boolean mPullRefreshing;

	// 底部：点击加载更多
	private XListViewFooter mFooter;
	private boolean mFooterAdded;
	private boolean mFootRemoved;

	public PersonalInfoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout headerView = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, null);
		// The header is wrapped in an outer LinearLayout with height 0, so it stays hidden until a
		// pull changes that height.
		headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Taken from the content's layout params rather than from measurement, so the value is
		// available before layout.
		mHeaderViewHeight = mHeaderContainer.findViewById(R.id.xlistview_header_content)
				.getLayoutParams().height;
		mHeaderArrow = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		setHeaderState(STATE_NORMAL);
		addHeaderView(headerView);

		// Footer taps go to the listener's onLoadMore if one is set at tap time.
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
		// 底部最后加入，保证它在其它 footer 之后
		if (!mFooterAdded && !mFootRemoved) {
			addFooterView(mFooter.view);
			mFooterAdded = true;
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable) {
			mFootRemoved = false;
			// Adding the footer here needs an adapter already set; otherwise setAdapter attaches
			// it later, since mFootRemoved is now false.
			if (!mFooterAdded && getAdapter() != null) {
				addFooterView(mFooter.view);
				mFooterAdded = true;
			}
		}
		mFooter.setEnable(enable);
	}

	/**
	 * 去掉底部（最后一页），再 setPullLoadEnable(true) 时加回来
	 */
	public void removeFoot() {
		// Recorded even when the footer is not attached, so a later setAdapter will not add it.
		mFootRemoved = true;
		if (mFooterAdded) {
			removeFooterView(mFooter.view);
			mFooterAdded = false;
		}
	}

	public void stopRefresh() {
		// Only collapses the header while a refresh is running, so calling this twice or without a
		// pull changes nothing.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		mFooter.stopLoading();
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		mHeaderHintView.setText(state == STATE_NORMAL ? R.string.xlistview_header_hint_normal
				: state == STATE_READY ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_loading);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// The cast holds because the container was added to a LinearLayout with
		// LinearLayout.LayoutParams; negative heights clamp to 0.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height < 0 ? 0 : height;
		mHeaderContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Handles a stream whose DOWN never reached this view, so the first deltaY is 0 rather
		// than measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header changes only at the top of the list, and only when it is already showing
			// or the finger moves down; an upward move with a hidden header is left to normal
			// scrolling.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderVisibleHeight((int) (deltaY / OFFSET_RADIO) + getHeaderVisibleHeight());
				if (!mPullRefreshing) {
					// With mHeaderViewHeight 60, dragging the header to 61 shows the release hint;
					// while refreshing, the hint is left unchanged.
					setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
				}
				// Keeps the list pinned to the top so the growing header does not scroll the rows.
				setSelection(0);
			}
			break;
		default:
			// UP, CANCEL and any other action end the drag.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// 松手时头部完全拉出则刷新，刷新中停在头部高度，否则收起
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					// Set before onRefresh, so a stopRefresh called synchronously inside the
					// callback sees it and resets it.
					mPullRefreshing = true;
					setHeaderState(STATE_REFRESHING);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				if (mPullRefreshing) {
					// stopRefresh 可能已在 onRefresh 里同步调用过
					setHeaderVisibleHeight(mHeaderViewHeight);
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			break;
		}
		// The event is always passed on, so the list still scrolls and handles taps.
		return super.onTouchEvent(ev);
	}
}
