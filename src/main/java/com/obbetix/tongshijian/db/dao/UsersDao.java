/*
 * Saves and reads the accounts used on this device in the user table, through the UsersDB helper.
 * Each method gets a database from the helper, runs one statement with bound ? arguments and
 * closes it before returning, so calls are independent and can come in any order. If the database
 * is not open, the method does nothing and returns its default: false or an empty list.
 */
package com.obbetix.tongshijian.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbetix.tongshijian.db.UsersDB;
import com.obbetix.tongshijian.domian.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机登录过的账号（user 表）。每个方法自己打开并关闭数据库。
 */
public class UsersDao {
	private UsersDB helper;
	public UsersDao(Context context)
	{
		helper=new UsersDB(context);
	}
	/**
	 * 查询 email 是否已保存
	 */
	public boolean find(String email)
	{
		boolean result = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			// Any matching row makes the result true, and several rows with the same email also
			// count as found.
			Cursor cursor=db.rawQuery("select * from user where email=?", new String[]{email});
			if(cursor.moveToFirst()){
				result = true;
			}
			cursor.close();
			db.close();
		}
		return result;
	}
	public void add(String email,String enterpriseName)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			// The table has no unique constraint on email, so adding the same email twice stores
			// two rows.
			db.execSQL("insert into user (email,enterprisename) values(?,?)", new Object[]{email,enterpriseName});
			db.close();
		}
	}
	public void delete(String email)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from user where email=?", new Object[]{email});
			db.close();
		}
	}
	/**
	 * 所有保存的账号，没有时返回空列表
	 */
	public List<UserInfo> findAll()
	{
		List<UserInfo> users = new ArrayList<UserInfo>();
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select email,enterprisename from user", null);
			while (cursor.moveToNext()) {
				UserInfo user = new UserInfo();
				user.setEmail(cursor.getString(0));
				user.setEnterpriseName(cursor.getString(1));
				users.add(user);
			}
			cursor.close();
			db.close();
		}
		return users;
	}
}
