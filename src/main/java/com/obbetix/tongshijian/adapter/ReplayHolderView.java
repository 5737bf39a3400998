package com.obbetix.tongshijian.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 话题-评论界面的各个控件
 * 
 */
class ReplayHolderView {
	/** 用户头像 */
	public ImageView iv_userPic;
	/** 用户名称 */
	public TextView tv_userName;
	/** 内容 */
	public TextView tv_userContent;
	/**子内容*/
	public TextView tv_subContent;
	/** 时间 */
	public TextView tv_time;
}
