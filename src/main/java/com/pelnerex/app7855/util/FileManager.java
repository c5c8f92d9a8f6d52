/*
 * Resolves paths under the msxf folder of external storage and refuses any path that escapes its
 * base directory.
 */
package com.pelnerex.app7855.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

//SD卡上的应用目录
public class FileManager {
	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	public String rootDir(String sub) throws IOException {
		File dir = inside(new File(Environment.getExternalStorageDirectory(), "msxf").getPath(), sub);
		dir.mkdirs();
		return dir.getPath();
	}
	//dir 下的 sub，不许跳出 dir
	public static File inside(String dir, String sub) throws IOException {
		File file = new File(dir, sub);
		String root = new File(dir).getCanonicalPath(), path = file.getCanonicalPath();
		// Compares canonical paths. With dir /sd/msxf, sub ../x resolves to /sd/x and is refused;
		// the separator suffix keeps /sd/msxf2 from passing, and the equality test lets sub .
		// resolve to dir itself.
		if(!path.equals(root) && !path.startsWith(root + File.separator))
			throw new IOException(sub + " is outside " + dir);
		return file;
	}
}
