/*
 * Reports whether external storage can be read (mounted read-write or read-only) or written
 * (mounted read-write only).
 */
package com.obbetix.tongshijian.util;

import android.os.Environment;

/**
 * SD 卡状态判断。
 */
public class SdcardUtil {

	// 已挂载（含只读挂载）即可读
	public static boolean isSdcardReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Writing needs a full read-write mount, so MEDIA_MOUNTED_READ_ONLY returns false.
	 */
	public static boolean isSdcardWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
