/*
 * Turns saved chapter data into what the pages read: commData tags a chapter's JSON with its book
 * id, and parseContent decrypts paid chapter text.
 */
package com.pelnerex.app7855.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

//章节文件解析
public class DataParse {
	//章节信息，不是 JSON 时返回 ""
	public static String commData(int bookId, String jsonStr) {
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			jObj.put("book_id", bookId);
			return jObj.toString();
		} catch (JSONException e) {
			return "";
		}
	}
	//VIP 章节：Base64 的 AES/CBC/PKCS5Padding 密文，解不开时返回 ""
	public static String parseContent(String key, String iv, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Key and IV are the UTF-8 bytes of the strings, so the key must be 16, 24 or 32 bytes
			// and the IV 16, like the 16-character ASCII strings the tests use; other lengths
			// throw and give "".
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
