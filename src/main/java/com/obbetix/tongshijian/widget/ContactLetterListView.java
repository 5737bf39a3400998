/*
 * Vertical index bar. onDraw splits the height into 27 equal rows and draws one label per row.
 * onTouchEvent maps the touch y to a row, stores it in choose, highlights it and reports it to the
 * listener once per change. Lifting or cancelling the touch clears the highlight.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧的字母条："#"、"A"…"Z" 竖排，手指按下或滑过时报告手指下的字母。
 */
public class ContactLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1; // 当前按住的字母
	private Paint paint = new Paint();

	public ContactLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		// The size is 12 scaled pixels, so the letters follow the user's font-size setting.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets height/27; a 540-pixel view gives 20 pixels per row.
		float singleHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
			float x = getWidth() / 2f - paint.measureText(LETTERS[i]) / 2f;
			// The baseline sits a quarter row above the row's bottom edge: row 0 with 20-pixel
			// rows draws at y = 20 - 5 = 15.
			canvas.drawText(LETTERS[i], x, singleHeight * (i + 1) - singleHeight / 4f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Uses the same row split as onDraw: y 45 on a 540-pixel view gives 45/540*27 = 2.25,
			// truncated to 2, which is "B".
			int c = (int) (event.getY() / getHeight() * LETTERS.length);
			// Indices outside 0..26, from touches dragged past either end, are ignored, and moves
			// within the same row do not notify again.
			if (c != choose && c >= 0 && c < LETTERS.length) {
				choose = c;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
				}
				invalidate();
			}
			// Returning true claims the gesture, so MOVE and UP keep arriving.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting to -1 removes the highlight and lets the next touch on the same letter
			// report again.
			choose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
