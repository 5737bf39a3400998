/*
 * Holds one home_list row's child views so FragmentsAdapter.getView looks each up once per
 * inflated row and reuses them through the row's tag.
 */
package com.obbetix.tongshijian.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class HolderView{
	public ImageView iv_userPic;
	public LinearLayout homeLinearLayout;
	public TextView tv_userName;
	public TextView tv_time;
	public TextView tv_userContent;
	public ImageView iv_contentPic;
	public TextView tv_subContent;
	public ImageView iv_subContentPic;
	public TextView tv_from;
	public TextView tv_forward;
	public TextView tv_comment;
	public LinearLayout ln_subContent;
	/**解决嵌套的listview的滑动冲突*/
	public LinearLayout itemLinearLayout;
	/**
	 * Visibility badge container; getView clears it and adds one icon.
	 */
	public LinearLayout iv_PrivateNotice;
	public RelativeLayout nameAndTimeLayout;
	public FrameLayout contentImgLayout;
	public LinearLayout btmLayout;
}
