/*
 * Keeps a group of tab views' selected flags consistent. initButtonState forces the first tab
 * selected on every pre-draw, until buttonStateChange removes that listener and selects only the
 * chosen tab. The caller must pass back the same listener object that initButtonState returned.
 */
package com.obbetix.tongshijian.util;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;

/**
 * 底部/顶部标签按钮的选中状态。
 */
public class UIUtils {

	/**
	 * 把第一个标签置为选中，并注册一个绘制前保持其选中的监听，返回该监听。
	 */
	public static ViewTreeObserver.OnPreDrawListener initButtonState(final View view) {
		view.setSelected(true);
		ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Reapplied before each draw, so anything that clears the state before the first
				// tab change is overridden; returning true lets the draw proceed.
				view.setSelected(true);
				return true;
			}
		};
		view.getViewTreeObserver().addOnPreDrawListener(listener);
		return listener;
	}

	/**
	 * 选中 selected，其余标签取消选中；同时移除 initButtonState 注册的监听。
	 */
	public static void buttonStateChange(List<View> views, View selected, ViewTreeObserver.OnPreDrawListener listener) {
		// views must not be empty. The listener is removed via the first view's observer, so that
		// view should be the one given to initButtonState.
		ViewTreeObserver observer = views.get(0).getViewTreeObserver();
		// Removing a listener from a dead observer throws, so the removal is skipped in that case.
		if (observer.isAlive()) {
			observer.removeOnPreDrawListener(listener);
		}
		for (View view : views) {
			// Identity comparison: exactly the selected instance ends up selected, and all others
			// are cleared.
			view.setSelected(view == selected);
		}
	}
}
