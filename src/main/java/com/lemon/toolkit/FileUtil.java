package com.lemon.toolkit;

import java.io.File;

public final class FileUtil {
	private FileUtil() {
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean delete(String sPath) {
		return delete(new File(sPath));
	}

	private static boolean delete(File file) {
		File[] aFiles = file.listFiles();
		for (int i = 0; aFiles != null && i < aFiles.length; i++)
			delete(aFiles[i]);
		return file.delete();
	}
}
