package com.velnedor.hiLearningMobile.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * A blurred snapshot of a view, for an overlay's background.
 */
public class BlurBuilder {
	private static final int SCALE = 8;

	/**
	 * Draws the view at 1/8 of its size and scales it back up, which smooths it. A view not laid
	 * out yet gives a 1 x 1 bitmap.
	 */
	public static Bitmap blur(View view) {
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		Bitmap small = Bitmap.createBitmap(Math.max(width / SCALE, 1), Math.max(height / SCALE, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		canvas.scale((float) small.getWidth() / width, (float) small.getHeight() / height);
		view.draw(canvas);
		return Bitmap.createScaledBitmap(small, width, height, true);
	}
}
