package com.velnedor.commonutils.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer that calls timerJob() on its own thread when it expires. It needs no Looper, so
 * it can be built on any thread.
 */
public abstract class BaseTimerHandler {
	private Timer timer;

	protected abstract void timerJob();

	/**
	 * Starts the timer, replacing one that is still pending.
	 */
	public synchronized void setTimer(int milliseconds) {
		cancelTimer();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerJob();
			}
		}, milliseconds);
	}

	public synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
