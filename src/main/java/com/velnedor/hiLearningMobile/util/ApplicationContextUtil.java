package com.velnedor.hiLearningMobile.util;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class: it keeps the application context for code that has none.
 */
public class ApplicationContextUtil extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
