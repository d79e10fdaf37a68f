/*
 * Builds timestamp-based names for upload files in a fixed photo folder and writes a small pack
 * file whose only content is the pack name. getUploadFileNameString returns the photo path and
 * also stores the matching pack name and path in the shared static fields. The no-argument
 * createPackFile reads those fields, so it should run after getUploadFileNameString.
 */
package com.velnedor.hiLearningMobile.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EBookUtilities {

	// for upload
	public static String PackFileName = "";
	/**
	 * Both stay empty until getUploadFileNameString sets them. createPackFile() writes whatever
	 * they hold at the time of the call.
	 */
	public static String PackFileFullPath = "";
	public static String PhotoFolder = "/sdcard/hiLearningMobile/photo/";

	// /////////////////
	// method
	// /////////////////
	public static String getUploadPackFileNameString() {
		// Each call reads the clock again, so two calls can give different names. This method does
		// not touch the static fields.
		return EBookUtilities.getUploadFormatDTString() + ".apack";
	}

	public static String getUploadFileNameString() {
		String dt = getUploadFormatDTString();

		if (dt.equals("")) {
			EBookUtilities.PackFileName = "default_0.apack";
			EBookUtilities.PackFileFullPath = PhotoFolder + "default_0.apack";

			return PhotoFolder + "default_0.png";
		}

		EBookUtilities.PackFileName = dt + ".apack";
		EBookUtilities.PackFileFullPath = PhotoFolder + dt + ".apack";

		return PhotoFolder + dt + "_0.png";
	}

	public static void createPackFile() {
		createPackFile(EBookUtilities.PackFileName,
				EBookUtilities.PackFileFullPath);
	}

	public static String getUploadFormatDTString() {
		final Date date = new Date();

		final SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ssSSS");

		// Seconds and milliseconds run together with no separator: 5 s and 42 ms give "05042". The
		// fixed suffix is then appended.
		return dateformat.format(date) + "_9999_PageCollection";
	}

	// ///////////////////
	// 開檔與寫入
	// ///////////////////
	static void createPackFile(String fileName, String fileFullPath) {

		FileWriter fstream;
		BufferedWriter out = null;

		// With append set to false, FileWriter truncates any existing file, so the pack holds just
		// the name and one line break.
		try {
			// create new file
			fstream = new FileWriter(fileFullPath, false);
			out = new BufferedWriter(fstream);

			// write file
			out.write(fileName);
			out.newLine();

			// close file
			out.close();

		} catch (final IOException loException) {
			loException.printStackTrace();
		} finally {
			// A failed write leaves the writer open until here.
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
