/*
 * Serves a grid of emotion icons, building each cell anew as a square LinearLayout one eighth of
 * the screen width, with a centred icon one sixteenth wide. Each cell's tag holds the matching
 * expression key, so code holding the cell view can read which emotion it shows. The arrays come
 * from the three-argument constructor or later from setRes and setStrExp, and getCount follows
 * iconIds alone.
 */
package com.obbetix.tongshijian.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbetix.tongshijian.ui.R;

/**
 * Emotion grid adapter. iconIds holds icon resource ids and expressionString the matching keys, as
 * parallel arrays; expressionString must be at least as long as iconIds.
 */
public class PerformAdapter extends BaseAdapter {
	Context context;
	String[] expressionString;
	Integer[] iconIds;
	LayoutInflater inflater;

	public PerformAdapter(Context context, Integer[] iconIds,
			String[] expressionString) {
		this.context = context;
		this.iconIds = iconIds;
		this.expressionString = expressionString;
		inflater = LayoutInflater.from(context);
	}

	public PerformAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Null iconIds, as after the one-argument constructor, gives an empty grid.
		return iconIds == null ? 0 : iconIds.length;
	}

	@Override
	public Integer getItem(int position) {
		return iconIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new cell is built on every call.
		LinearLayout lin = new LinearLayout(context);
		lin.setBackgroundResource(R.drawable.gridviewselector);

		lin.setGravity(Gravity.CENTER);
		// The context must be an Activity, or this cast throws.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		// For example, a 720-pixel-wide display gives a 90 by 90 cell and a 45 by 45 icon.
		lin.setLayoutParams(new AbsListView.LayoutParams(display.getWidth() / 8,
				display.getWidth() / 8));
		ImageView button = new ImageView(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth() / 16,
				display.getWidth() / 16));
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setBackgroundColor(0);
		button.setImageResource(iconIds[position]);
		String key = expressionString[position];
		lin.setTag(key);
		lin.addView(button);
		return lin;
	}

	public void setRes(Integer[] iconIds) {
		this.iconIds = iconIds;
	}

	public void setStrExp(String[] expressionString) {
		this.expressionString = expressionString;
	}
}
