/*
 * Holds app-wide static values: integer codes used as message or screen identifiers, paging sizes,
 * and mutable shared state such as the token, active user id and selection. Some codes share a
 * value, for example ADDRESS and MYATTENTION are 3, and FAILED and MAINACTIVITY are 5, so only the
 * context that uses a code separates them.
 */
package com.obbetix.tongshijian.util;

public class Constant {

	public static final int ADDRESS = 3;
	public static final int APPLIACTION = 4;
	public static final int NET_FAILED = 2;
	/**
	 * MyURLSpan.onClick in DealStringUtil acts only while this is true, and it sets it to false on
	 * each click.
	 */
	public static boolean isCanOnclicked = true;
	public static final int EXISTTIME = 0;
	public static final int FAILED = 5;
	public static final int MESSAGE_DELAY = 200;
	public static final int MAINACTIVITY = 5;
	public static final int ONLOADMORE = 6;
	public static final int SUCCESS = 7;
	public static final int TOASTINFO = 100;
	public static String TOKEN, ACTIVE_UID, CONTENT;
	public static final int COLUMN_COUNT = 3;
	public static int selectedHome;
	public static String selectedNum;
	public static final int HOME = 1;
	public static final int MESSAGE = 2;
	public static final int MYATTENTION = 3;
	public static final int FANS = 4;
	public static final int TIME_OUT = 8;
	public static final int REPLAY = 11;
	public static final int REPLAYCOMMENT = 13;
	public static final int FORWARD = 12;
	public static final int HANDLER_WHAT = 1;
	public static final int PAGECOUNT = 6;
	public static final int ADD = 10;
	public static final int INREFRESH = 7;
	public static int defaultIndex;
	public static final int ITEM_COUNT_PER_LOAD = 15;
	public static final int ADVICE = 14;
	public static final int REPLAYMESSAGE = 20;
}
