/*
 * Extracts every entry of a zip file into a target directory, creating directories as the entries
 * need them.
 */
package com.pelnerex.app7855.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//解压资源包
public class ZipManager {
	public static void unzip(File zipFile, String toDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while((entry = zis.getNextEntry()) != null) {
			// An entry name that resolves outside toDir makes inside throw, which ends extraction
			// with the earlier entries already written.
			File file = FileManager.inside(toDir, entry.getName());
			if(entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			int len;
			// read returns -1 at the end of the current entry, so this loop copies exactly one
			// entry.
			while((len = zis.read(buffer)) != -1)
				fos.write(buffer, 0, len);
			fos.close();
		}
		zis.close();
	}
}
