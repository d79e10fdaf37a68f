/*
 * Sends a heartbeat through the shared CoreDispatcher every seven minutes on a background
 * HandlerThread while the service is alive. onCreate starts the thread and its handler, and
 * onStartCommand fetches the dispatcher and posts a message. The handler then loops until
 * onDestroy clears isRunning and quits the looper. The service is only started, never bound.
 */
package com.velnedor.hiLearningMobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;

import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;

public class HeartBeatService extends Service {
    private Looper looper;
    private serviceHandler mServiceHandler;

    private CoreDispatcher coreDispatcher;

    /**
     * Written on the main thread in onDestroy and read by the handler thread's loop, hence
     * volatile.
     */
    private volatile boolean isRunning = true;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("HeartBeatThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        mServiceHandler = new serviceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned before the message is posted, so the handler thread finds it set.
        coreDispatcher = CoreDispatcher.getInstance() ;
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // handleMessage does not return while running, so messages from later starts wait in the
        // queue and no second loop begins.
        mServiceHandler.sendMessage(msg);
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // The loop ends after its sleep, and the thread with it.
        looper.quit();
        super.onDestroy();
    }

    private final class serviceHandler extends Handler {
        public serviceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {
                // Send a heartbeat every 7 minutes until the service is destroyed
                while (isRunning) {
                    try {
                        coreDispatcher.heartBeat();
                        Thread.sleep(7 * 60 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
