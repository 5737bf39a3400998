/*
 * Keeps one SQLite handle for the whole process, opened through UsersDB, with synchronized reads
 * and writes on expression_value_table (emoticon key to drawable id) and photo_table (picture
 * URLs). getInstance builds the single instance once and reopens the handle when it finds it
 * closed, and dbIsOpen does the same reopening at the top of the expression queries. The photo
 * methods use db as it is, so the handle must already be open when they run.
 */
package com.obbetix.tongshijian.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.Expression;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DataHelper{
    
    /**
     * Both are static so the handle outlives any caller; db is replaced whenever it is found
     * closed.
     */
    private static UsersDB dbHelper;
    private static SQLiteDatabase db;
     
    private static DataHelper helper = null;
 
    private DataHelper(Context context){
        dbHelper = new UsersDB(context);
        db = dbHelper.getWritableDatabase();
    }
 
    /**
     * The Context is used only when the instance is first built and later calls ignore it; a
     * closed handle is replaced by getReadableDatabase from the same UsersDB.
     */
    public static synchronized DataHelper getInstance(Context context){
        if(helper == null){
            helper = new DataHelper(context);
        }else if (!db.isOpen()) {
			db = dbHelper.getReadableDatabase();
		}
        return helper;
    }
 	
    /**
     * Closes the handle and the open helper but keeps the instance, so a later getInstance or
     * dbIsOpen reopens through dbHelper.
     */
    public synchronized void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
    public synchronized boolean dbIsOpen() {
    	if (!db.isOpen()) {
			db = dbHelper.getReadableDatabase();
		}
    	return db.isOpen();
    }
    
    /**
     * Inserts the in2 ids with expressionString2 first, then the in ids with expressionString1;
     * each string array must be at least as long as its id array or the index runs out of bounds.
     * Nothing checks for existing rows, so each call appends another full set.
     */
    public synchronized void insertExcepress2Db() {
    	String[] expressionString1 = Expression.expressionString1;
    	String[] expressionString2 = Expression.expressionString2;
    	
    	Integer[] in = Expression.in;
    	Integer[] in2 = Expression.in2;
    	for (int i = 0; i < in2.length; i++) {
    		String key = expressionString2[i];
			int photores = in2[i];
			ContentValues values = new ContentValues();
			values.put("prefix_key", key);
			values.put("photo_res", photores);
			db.insert("expression_value_table", null, values);
		}
    	for (int i = 0; i < in.length; i++) {
    		String key = expressionString1[i];
			int photores = in[i];
			ContentValues values = new ContentValues();
			values.put("prefix_key", key);
			values.put("photo_res", photores);
			db.insert("expression_value_table", null, values);
		}
    }
    
    public synchronized List<String> queryEmotionKey(String keytab) {
    	// The first-launch insert closes the shared handle when it is done.
    	dbIsOpen();
    	// The table name is joined into the text because a placeholder can stand only for a value,
    	// not for a table name.
    	String sql = "SELECT * FROM "+keytab;
    	Cursor cursor = db.rawQuery(sql, null);
    	List<String> keys = new ArrayList<String>();
    	while (cursor.moveToNext()) {
			String keyCode = cursor.getString(cursor.getColumnIndexOrThrow("prefix_key"));
			keys.add(keyCode);
		}
        cursor.close();
		return keys;
    }
    
    /**
     * Returns photo_res from the first row with this prefix_key, or R.drawable.a when no row
     * matches, so a missing key still yields a drawable id.
     */
    public synchronized int findByKey(String key) {
    	dbIsOpen();
    	String sql = "SELECT * FROM expression_value_table where prefix_key = ? ";
    	Cursor cursor = db.rawQuery(sql, new String[]{key});
    	int i;
    	if (cursor.moveToFirst()) {
			i = cursor.getInt(cursor.getColumnIndexOrThrow("photo_res"));
			cursor.close();
		}else {
			cursor.close();
			i = R.drawable.a;
		}
		return i;
    }
    
    
    public synchronized void insertPhotoUrl(List<String> purl) {
    	
    	ContentValues values = null;
    	for (int i = 0; i < purl.size(); i++) {
			values = new ContentValues();
			values.put("photo_url", purl.get(i));
			db.insert("photo_table", null, values);
		}
    }
    
    public synchronized List<String> getPhotoUrl(int startIndex,int maxIndex) {
    	
    	// The placeholders are LIMIT offset, count: startIndex 20 and maxIndex 10 skip twenty rows
    	// and return at most ten.
    	String sql = "SELECT * FROM photo_table LIMIT ?,?";
    	List<String> purl = new LinkedList<String>();
    	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(startIndex),String.valueOf(maxIndex)});
    	while (cursor.moveToNext()) {
    		String url = cursor.getString(cursor.getColumnIndexOrThrow("photo_url"));
    		purl.add(url);
    	}
    	cursor.close();
    	return purl;
    }
    
    
/**
 * Stores only the small picture of each entity's first picture, so each entity needs at least one
 * picture or get(0) throws.
 */
public synchronized void insertPhotoUrl(ArrayList<PersonalMyFragmentEntity> pEntitys) {
    	
    	for (int i = 0; i < pEntitys.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("photo_url", pEntitys.get(i).getPictures().get(0).getSmallPic());
			db.insert("photo_table", null, values);
		}
    }
    
/**
 * Rebuilds each row as an entity holding a one-picture list with only smallPic set; every other
 * field stays unset.
 */
public synchronized ArrayList<PersonalMyFragmentEntity> getPersonEntityPhotoUrl(int startIndex,int maxIndex) {
		
		String sql = "SELECT * FROM photo_table LIMIT ?,?";
		ArrayList<PersonalMyFragmentEntity> purl = new ArrayList<PersonalMyFragmentEntity>();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(startIndex),String.valueOf(maxIndex)});
		while (cursor.moveToNext()) {
			String url = cursor.getString(cursor.getColumnIndexOrThrow("photo_url"));
			PersonalMyFragmentEntity entity = new PersonalMyFragmentEntity();
			PictureEntity e = new PictureEntity();
			e.setSmallPic(url);
			ArrayList<PictureEntity>l = new ArrayList<PictureEntity>();
			l.add(e);
			entity.setPictures(l);
			purl.add(entity);
		}
		cursor.close();
		return purl;
	}
    
public synchronized void updatePhotoItem(ArrayList<PersonalMyFragmentEntity> pEntitys,int startIndex,int maxIndex) {
    	
    	for (int i = 0; i < pEntitys.size(); i++) {
    		PersonalMyFragmentEntity entity = pEntitys.get(i);
			ContentValues values = new ContentValues();
			values.put("photo_url", entity.getPictures().get(0).getSmallPic());
			// Row ids rise by one per entity: startIndex 5 with three entities updates _id 5, 6
			// and 7, and an id with no row changes nothing.
			db.update("photo_table", values, "_id = ? ", new String[]{String.valueOf(startIndex++)});
			System.out.println("startIndex: "+startIndex);
		}
    }
    
    
}
