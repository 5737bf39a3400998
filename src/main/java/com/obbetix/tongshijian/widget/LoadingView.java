/*
 * Circular progress ring. setLoadingCounts sets the total and resets progress, and setData updates
 * the loaded amount; both redraw. onDraw paints a gray full ring and, when the total is positive,
 * a white arc from the top.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度圈：灰色圆环上画出已下载部分。总数未知（-1）或为 0 时只画圆环。
 */
public class LoadingView extends View {

	private int total = -1; // 总字节数
	private int loaded; // 已下载字节数
	private Paint paint = new Paint();
	private RectF oval = new RectF();

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setLoadingCounts(int total) {
		this.total = total;
		this.loaded = 0;
		invalidate();
	}

	public void setData(int loaded) {
		this.loaded = loaded;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is inset by half the stroke width, so the stroke stays inside the view's
		// square.
		float half = paint.getStrokeWidth() / 2;
		// This is the largest centred square: on a 200x100 view, size is 100, so the left edge
		// starts at 50.
		float size = Math.min(getWidth(), getHeight());
		oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
				(getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
		paint.setColor(Color.GRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		if (total > 0) {
			paint.setColor(Color.WHITE);
			// The sweep starts at -90 (the top) and runs clockwise: loaded 250 of total 1000 gives
			// 90 degrees. Float math keeps small fractions from truncating to 0.
			canvas.drawArc(oval, -90, 360f * loaded / total, false, paint);
		}
	}
}
