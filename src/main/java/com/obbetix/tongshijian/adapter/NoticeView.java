package com.obbetix.tongshijian.adapter;

import android.widget.TextView;

/**
 * 话题-通知的控件！
 * 
 */
class NoticeView {
	/** 内容 */
	public TextView tv_userContent;
	/** 时间 */
	public TextView tv_time;
}
