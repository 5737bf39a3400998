/*
 * Vertical LinearLayout that hosts one child from createRefreshableView and adds a pull-up
 * gesture. onInterceptTouchEvent takes over a drag once it moves upward past the touch slop while
 * the child reports it is at its end. onTouchEvent then scrolls the layout up by half the drag
 * and, on release past 60 dp, sets mRefreshing and calls the listener. mRefreshing blocks new
 * pulls until onRefreshComplete is called.
 */
package com.tongshijian.photocenter.interf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 包着一个可刷新的 View。内容已滚到底时向上拉，拉够距离松手即回调 onRefresh（加载下一页），
 * 刷新中不再响应，直到 onRefreshComplete。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mInitialY;
	private int mTouchSlop;
	private int mRefreshDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; at density 2 that is 120 px of finger travel.
		mRefreshDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 makes the child fill the space left in the layout.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 内容是否已显示到最后一项 */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// mInitialY - y is positive for upward moves: with slop 16, a move from y 500 to 480
			// (20) starts a pull if the child is at its end.
			if (!mRefreshing && mInitialY - event.getY() > mTouchSlop && isReadyForPullUp()) {
				mPulling = true;
			}
			break;
		}
		// Returning true takes the rest of the gesture from the child, which then receives CANCEL.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPulling) {
			return false;
		}
		float distance = mInitialY - event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The layout scrolls by half the drag, and drags below the start point clamp to 0: a
			// 100-pixel pull scrolls 50.
			scrollTo(0, (int) (Math.max(0, distance) / FRICTION));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			// Snaps back without animation on both release and cancel.
			scrollTo(0, 0);
			// Only UP with at least mRefreshDistance of travel triggers a refresh; CANCEL never
			// does.
			if (event.getAction() == MotionEvent.ACTION_UP && distance >= mRefreshDistance) {
				mRefreshing = true;
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			}
			break;
		}
		return true;
	}
}
