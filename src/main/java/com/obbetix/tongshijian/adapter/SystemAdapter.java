/*
 * Shows a list of MyNotice system notices in systemitem rows, each with the time it was added and
 * its message, reusing a NoticeView holder kept in the row's tag.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbetix.tongshijian.domian.MyNotice;
import com.obbetix.tongshijian.ui.R;

import java.util.ArrayList;

public class SystemAdapter extends BaseAdapter{
	private Context context;
	public SystemAdapter(Context context) {
		super();
		this.context = context;
	}
	/**
	 * Null until setMyNotice is called; getCount then reports zero rows.
	 */
	private ArrayList<MyNotice> myNotice;

	public ArrayList<MyNotice> getMyNotice() {
		return myNotice;
	}

	public void setMyNotice(ArrayList<MyNotice> myNotice) {
		this.myNotice = myNotice;
	}

	@Override
	public int getCount() {
		// Treats a missing list as empty so the adapter can be attached before data is loaded.
		return myNotice == null ? 0 : myNotice.size();
	}

	@Override
	public Object getItem(int position) {
		return myNotice.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeView noticeView;
		if (convertView != null) {
			// Reused rows already hold their NoticeView, so the two findViewById lookups run once
			// per inflated row.
			noticeView = (NoticeView) convertView.getTag();
		} else {
			noticeView=new NoticeView();
			convertView = View.inflate(context, R.layout.systemitem, null);
			noticeView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			noticeView.tv_userContent = (TextView) convertView.findViewById(R.id.tvItemContent);
			convertView.setTag(noticeView);
		}
		noticeView.tv_time.setText(myNotice.get(position).getAddTime());
		noticeView.tv_userContent.setText(myNotice.get(position).getMessage());
		return convertView;
	}

}
