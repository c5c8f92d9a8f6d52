/*
 * Records which chapters have been bought in the buy_record table, keeping the key saved with each
 * purchase, and answers whether a given book and chapter was bought.
 */
package com.pelnerex.app7855.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

//章节购买记录
public class SaveRecord {
	private DBManager mDBManager;
	public SaveRecord(Context context, DBManager dbManager) {
		mDBManager = dbManager;
	}
	public void saveBuyRecord(int bookId, int articleId, String key) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("article_id", articleId);
		values.put("key", key);
		mDBManager.getWritableDatabase().replace("buy_record", null, values);
	}
	public boolean readBuyRecord(int bookId, int articleId) {
		Cursor cursor = mDBManager.getReadableDatabase().query("buy_record", null, "book_id = ? AND article_id = ?", new String[]{String.valueOf(bookId), String.valueOf(articleId)}, null, null, null);
		// Any matching row counts as bought; the stored key is not read here.
		boolean isbuy = cursor.getCount() > 0;
		cursor.close();
		return isbuy;
	}
}
