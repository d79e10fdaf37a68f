package com.velnedor.graphic;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class BitmapRecycleUtils {
	/**
	 * Clears the view's image and recycles the bitmap it showed. A view with no bitmap is left as
	 * it is.
	 */
	public static void recycleBitmapInsideImageView(ImageView imageView) {
		Drawable drawable = imageView == null ? null : imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			imageView.setImageDrawable(null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
