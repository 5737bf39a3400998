/*
 * Lists a user's details as key/value rows, where each item is a HashMap holding one pair whose
 * key goes to the left text and whose value goes to the right. Rows are inflated from
 * user_detail_info and wrapped in a UserDetailInfoView kept in the row's tag. Data comes from the
 * constructor or setData.
 */
package com.obbetix.tongshijian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.widget.UserDetailInfoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserDetailInfoAdapter extends BaseAdapter{
	Context context;
	LayoutInflater inflater;
	/**
	 * Starts as an empty list so the one-argument constructor still gives getCount zero instead of
	 * failing.
	 */
	List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	public UserDetailInfoAdapter(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
	
	}
	public UserDetailInfoAdapter(Context context, List<HashMap<String, String>> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserDetailInfoView infoView;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.user_detail_info, null);
			// Adds 3 pixels above and below and 1 at each side, set once when the row is first
			// inflated.
			convertView.setPadding(1, 3, 1, 3);
			infoView = new UserDetailInfoView(convertView);
			convertView.setTag(infoView);
		}
		else
		{
			infoView = (UserDetailInfoView)convertView.getTag();
		}
		TextView keyView = infoView.getKeyText();
		TextView valueView = infoView.getValueText();
		HashMap<String, String> contentMap = getItem(position);
		// Each item map holds a single key/value pair
		Set<String> keys = contentMap.keySet();
		Iterator<String> iterator = keys.iterator();
		// Only the first key is shown; a map with no entries makes next() throw
		// NoSuchElementException, so every item needs at least one pair.
		String key = iterator.next();
		keyView.setText(key);
		valueView.setText(contentMap.get(key));
		return convertView;
	}
	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must trigger the
	 * refresh.
	 */
	public void setData(List<HashMap<String, String>> list)
	{
		this.list = list;
	}
}
