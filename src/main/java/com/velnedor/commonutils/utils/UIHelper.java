/*
 * Static helpers for views, toasts and the display; each takes the Context or view it acts on and
 * keeps nothing between calls.
 */
package com.velnedor.commonutils.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

public class UIHelper {
	/**
	 * Sets the text size of the toast's message view, when it has one.
	 */
	public static void adjustToastTextSize(Toast toast, float sizeSp) {
		View view = toast.getView();
		// getView can return null, and then no lookup is made and the size is left unchanged.
		TextView textView = view == null ? null : (TextView) view.findViewById(android.R.id.message);
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		}
	}

	public static void hideInputMethodKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static Point getCurrentDisplayDimension(Context context) {
		// Width and height are in pixels, as the current resources report them.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getStatusBarHeight(Context context) {
		// The status bar dimen is looked up by name in the framework's resources; getIdentifier
		// returns 0 when the name is absent, and then the height is 0 rather than a failed
		// getDimensionPixelSize call.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
