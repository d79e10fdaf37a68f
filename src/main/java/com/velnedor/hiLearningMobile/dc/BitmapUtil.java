package com.velnedor.hiLearningMobile.dc;

import android.graphics.Bitmap;

public class BitmapUtil {
	/**
	 * Shrinks the bitmap, keeping its proportions, so that its longer side is at most maxSize. A
	 * smaller bitmap, or null, comes back as it is.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int maxSize) {
		if (bitmap == null) {
			return null;
		}
		int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longerSide <= maxSize) {
			return bitmap;
		}
		float scale = (float) maxSize / longerSide;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}
}
