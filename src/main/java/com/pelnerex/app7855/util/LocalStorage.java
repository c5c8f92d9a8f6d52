/*
 * Keeps string values by key in the storage table of the shared DBManager database, so values
 * outlive the activity.
 */
package com.pelnerex.app7855.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

//本地键值存储
public class LocalStorage {
	private DBManager mDBManager;
	public LocalStorage(Context context, DBManager dbManager) {
		mDBManager = dbManager;
	}
	public void setItem(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// replace inserts a row or overwrites the row with the same key, so setting a key twice
		// keeps the last value.
		mDBManager.getWritableDatabase().replace("storage", null, values);
	}
	public String getItem(String key) {
		Cursor cursor = mDBManager.getReadableDatabase().query("storage", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
		// A missing key gives null.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}
	public void removeItem(String key) {
		mDBManager.getWritableDatabase().delete("storage", "key = ?", new String[]{key});
	}
	public void removeItemByPrefix(String prefix) {
		// instr gives the 1-based position of the prefix, so 1 means the key starts with it.
		// Unlike LIKE, it treats _ and % literally, so prefix read_ removes read_1 but keeps
		// readX3.
		mDBManager.getWritableDatabase().delete("storage", "instr(key, ?) = 1", new String[]{prefix});
	}
}
