/*
 * Reads the per-app memory limit, in megabytes, that the ActivityManager reports for this device.
 */
package com.tongshijian.photocenter.util;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	/**
	 * 本机给每个应用的内存上限，单位 MB
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
