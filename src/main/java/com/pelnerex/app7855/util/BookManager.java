/*
 * Lets page script write text to a file path as UTF-8, creating missing parent directories and
 * replacing any earlier content.
 */
package com.pelnerex.app7855.util;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

//js 写文件
public class BookManager {
	@JavascriptInterface
	public void saveFile(String path, String text) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		writer.write(text);
		writer.close();
	}
}
