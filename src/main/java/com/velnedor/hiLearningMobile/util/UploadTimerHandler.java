/*
 * Serves as the timeout for each UploadThread attempt: when the inherited timer fires, timerJob
 * shuts the thread down with code 82102, which run keeps as its final result.
 */
package com.velnedor.hiLearningMobile.util;

import com.velnedor.commonutils.commoninterface.BaseThreadInterface;
import com.velnedor.commonutils.timer.BaseTimerHandler;

public class UploadTimerHandler extends BaseTimerHandler implements BaseThreadInterface {
	public static final int DEFAULT_TIMEOUT = 180000;
	private UploadThread uploadThread;

	public UploadTimerHandler(UploadThread thread) {
		super();
		uploadThread = thread;
	}
	
	protected void timerJob() {
		uploadThread.shutdown(82102);
	}
}
