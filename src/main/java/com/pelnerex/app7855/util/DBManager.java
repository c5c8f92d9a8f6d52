/*
 * Opens the app's SQLite database at schema version 1 and creates its two tables on first open: a
 * key-value table and a purchase table.
 */
package com.pelnerex.app7855.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//应用数据库：键值存储与章节购买记录
public class DBManager extends SQLiteOpenHelper {
	public DBManager(Context context) {
		super(context, "msxf.db", null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE storage (key TEXT PRIMARY KEY, value TEXT)");
		// The composite key allows one row per book and chapter, so a replace for the same chapter
		// overwrites its key.
		db.execSQL("CREATE TABLE buy_record (book_id INTEGER, article_id INTEGER, key TEXT, PRIMARY KEY (book_id, article_id))");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
