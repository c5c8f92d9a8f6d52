package com.pelnerex.app7855.util;

import android.os.Environment;

import java.io.File;

//SD卡上的应用目录
public class FileManager {
	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	public String rootDir(String sub) {
		File dir = new File(Environment.getExternalStorageDirectory(), "msxf/" + sub);
		dir.mkdirs();
		return dir.getPath();
	}
}
