/*
 * Drives the msxfAPI bridge to save chapters and read them back as JSON with content and comm
 * fields. A saved chapter is a header §#id#§ followed by its JSON on the first line, then the
 * text. Free chapters show the text, paid ones show nodata until a purchase is saved, and bundled
 * chapters are found as well.
 */
package com.pelnerex.app7855;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.pelnerex.app7855.util.BookManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChapterTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets a freshly started app.
	 */
	private final Started app = new Started();

	@Test
	public void savedFreeChapterLoads() throws Exception {
		app.api.saveChapter("5", "2", "§#2#§{\"article_id\":2,\"vip\":0}\n第二章\n正文");
		JSONObject chapter = new JSONObject(app.api.loadText(5, 2));
		// Each text line comes back followed by a newline, so the last line gains one.
		assertEquals("第二章\n正文\n", chapter.getString("content"));
		assertEquals(5, chapter.getJSONObject("comm").getInt("book_id"));
		// A book id of ../.. must not place the chapter file outside the app folder.
		app.api.saveChapter("../..", "2", "正文");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "book_2.msxf").exists());
	}

	@Test
	public void vipChapterShowsOnlyOnceBought() throws Exception {
		// Both strings are 16 ASCII characters, which gives a 16-byte AES key and IV.
		String key = "0123456789abcdef", iv = "fedcba9876543210", text = "付费章节的正文。".repeat(10);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
		String encrypted = Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
		app.api.saveChapter("5", "3", "§#3#§{\"article_id\":3,\"vip\":1,\"key\":\"" + key + "\",\"iv\":\"" + iv + "\"}\n" + encrypted);
		JSONObject chapter = new JSONObject(app.api.loadText(5, 3));
		assertEquals("nodata", chapter.getString("content"));
		assertEquals(0, chapter.getJSONObject("comm").getInt("isbuy"));
		app.api.saveBuyRecord(5, 3, key);
		assertEquals(text, new JSONObject(app.api.loadText(5, 3)).getString("content"));
	}

	@Test
	public void bundledBookAndChaptersAreFound() throws Exception {
		assertTrue(new JSONObject(app.api.loadText(1, 1)).getString("content").contains("书屋"));
		// Book 1 ships with the app, while book 2 has nothing saved yet.
		assertTrue(app.api.existBook("1"));
		assertFalse(app.api.existBook("2"));
		assertTrue(app.api.existChapter("1", "1"));
		assertFalse(app.api.existChapter("1", "2"));
		app.api.saveChapter("2", "4", "§#4#§{\"article_id\":4,\"vip\":0}\n正文");
		assertTrue(app.api.existChapter("2", "4"));
		// An unknown book and chapter gives the bare string nodata rather than JSON.
		assertEquals("nodata", app.api.loadText(9, 9));
	}

	@Test
	public void bookApiSavesAFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "msxf/notes/1/note.txt");
		((BookManager)app.bridge("bookAPI")).saveFile(file.getPath(), "书签");
		assertEquals("书签", Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}
}
