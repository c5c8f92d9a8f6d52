/*
 * Fetches a URL and streams the response body into a named file under the app's external
 * directory, then returns that file.
 */
package com.pelnerex.app7855.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//下载文件到SD卡的应用目录
public class DownLoadManager {
	public File getFileFromServer(String urlPath, String fileName, String dir) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
		conn.setConnectTimeout(5000);
		// The status is checked before any file is created, so a failed request leaves no empty
		// file. A fileName that leaves the directory makes FileManager.inside throw.
		if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + " " + urlPath);
		File file = FileManager.inside(new FileManager().rootDir(dir), fileName);
		InputStream is = conn.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		while((len = is.read(buffer)) != -1)
			fos.write(buffer, 0, len);
		fos.close();
		is.close();
		return file;
	}
}
