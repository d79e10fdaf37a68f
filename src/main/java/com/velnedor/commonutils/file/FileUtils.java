package com.velnedor.commonutils.file;

import java.io.File;

public class FileUtils {
	/**
	 * Creates the folder and any missing parents. True when the folder exists afterwards.
	 */
	public static boolean createFolder(String path) {
		File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}
}
