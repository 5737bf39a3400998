/*
 * Supplies a list of plain strings to an adapter view, one row per array element. The count, item
 * and id all come from the array index, and each row shows its string in the at_item layout.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

/**
 * 对话框里的选项列表，每行显示一个字符串（拍照/相册，@用户/@群组）。
 */
public class AtAdapter extends BaseAdapter {

	private Context context;
	private String[] items;

	public AtAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing convertView is inflated; a recycled row keeps its layout and just has its
		// text replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.at_item, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.atTextItemId);
		textView.setText(items[position]);
		return convertView;
	}
}
