/*
 * Opens a fresh database from UsersDB on every call and closes it before returning. The methods
 * append JSON text to the content table, clear that table, check whether a user id exists, and
 * turn stored JSON back into PersonalEntity objects through JsonParserUtil. When the opened
 * database reports that it is not open, each method skips the work and returns false or an empty
 * list.
 */
package com.obbetix.tongshijian.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbetix.tongshijian.db.UsersDB;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.JsonParserUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContentDao {
	private UsersDB helper;
	public ContentDao(Context context)
	{
		helper=new UsersDB(context);
	}
	public void add(String json)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("insert into content (contenttext) values(?)", new Object[]{json});
			db.close();
		}
			
	}
	public void delete()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from content");
			// Resets the content counter in sqlite_sequence, so the next AUTOINCREMENT id starts
			// again from 1.
			db.execSQL("update sqlite_sequence SET seq = 0 where name = 'content'");	
			db.close();
		}
		
	}
	/**
	 * 查询uid是否存在
	 */
	public boolean find(String uid)
	{
		boolean result = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor=db.rawQuery("select * from user where id=?", new String[]{uid});
			if(cursor.moveToFirst()){
				result = true;
			}
			cursor.close();
			db.close();
		}
		
		return result;
		
	}
	public List<PersonalEntity> findAll(int index) throws JSONException {

		final List<PersonalEntity> pages = new ArrayList<PersonalEntity>();

		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from content where _id=?",new String[] { String.valueOf(index) });

			while (cursor.moveToNext()) {
				
				// Index 1 is the second column of the row, so this read depends on the content
				// table keeping the JSON text in that position.
				String jsonContent = cursor.getString(1);

				// pages is final so the anonymous callback can add to it; whatever the parser
				// passes to parseJson ends up in the returned list.
				JsonParserUtil.parseMyFragment(jsonContent,
						new ParseCallBack<PersonalEntity>() {

							@Override
							public void parseJson(PersonalEntity t) {
								pages.add(t);
							}

						});

			}

			cursor.close();
			
			db.close();

		}
		return pages;

	}
	public List<PersonalEntity> findAll() throws JSONException {

		final List<PersonalEntity> pages = new ArrayList<PersonalEntity>();

		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from content",null);

			while (cursor.moveToNext()) {

				String jsonContent = cursor.getString(1);
				
				JsonParserUtil.parseMyFragment(jsonContent,
						new ParseCallBack<PersonalEntity>() {

							@Override
							public void parseJson(PersonalEntity t) {
								pages.add(t);
							}

						});

			}

			cursor.close();
			
			db.close();

		}
		return pages;

	}
}
