package com.obbetix.tongshijian.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Offers two static helpers. One reads the installed app's version name from the package manager
 * and returns an empty string if the package lookup fails. The other stamps a refresh-list header
 * with the current time in yyyy-MM-dd HH:mm form.
 */
public class CommonUtil {

	/**
	 * 清单里的 versionName（如 "ver1.0"）
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 刷新完成后，在列表头显示刷新时间
	 */
	public static void setRefrshDate(PersonalInfoListView listView) {
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}
}
