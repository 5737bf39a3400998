/*
 * Holds shared names for the preferences file, database tables and columns, plus two mutable
 * static values, and inherits the _ID and _COUNT column names from BaseColumns.
 */
package com.obbetix.tongshijian.config;

import android.provider.BaseColumns;

public class Config implements BaseColumns {
	public static final String CONFIG_NAME="config";
	public static final String KEY="prefix_key";
	public static final String PHOTOURL="photo_url";
	public static final String PHOTORES="photo_res";
	public static final String PHOTOCENTER_TABLE="photo_table";
	public static final String EXPRESSING_VALUE_TABLE="expression_value_table";
	/**
	 * Unlike the constants above, these statics are writable and shared across the whole process.
	 */
	public static int COUNT;
	public static  String USERID;
}
