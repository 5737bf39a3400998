/*
 * Creates the local SQLite schema the first time the database is opened. It makes four tables,
 * each keyed by an autoincrement integer, for saved login accounts, cached fragment text,
 * expression key/resource pairs and picture-center image addresses. Names other than user and
 * content come from Config constants, so code that queries those tables must use the same
 * constants.
 */
package com.obbetix.tongshijian.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbetix.tongshijian.config.Config;

/**
 * 本地数据库：登录过的账号（user）、缓存的碎片列表（content）、表情（expression_value_table）
 * 和图片中心的图片地址（photo_table）。
 */
public class UsersDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "tongshijian.db";
	/**
	 * SQLiteOpenHelper runs onCreate only when the database file does not exist yet, so an
	 * existing database keeps the schema it was created with at this version.
	 */
	private static final int VERSION = 1;

	public UsersDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user (id integer primary key autoincrement, email varchar(100), enterprisename varchar(100))");
		// AUTOINCREMENT：ContentDao.delete 会重置 sqlite_sequence
		db.execSQL("create table content (" + Config._ID + " integer primary key autoincrement, contenttext text)");
		db.execSQL("create table " + Config.EXPRESSING_VALUE_TABLE + " (" + Config._ID
				+ " integer primary key autoincrement, " + Config.KEY + " varchar(20), " + Config.PHOTORES + " integer)");
		db.execSQL("create table " + Config.PHOTOCENTER_TABLE + " (" + Config._ID
				+ " integer primary key autoincrement, " + Config.PHOTOURL + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
