package com.velnedor.hiLearningMobile.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velnedor.commonutils.utils.CommonLogger;
import com.velnedor.hiteach.EBookFTPClient;
import com.velnedor.hiteach.metadata.EBookServerMessage;

/**
 * Downloads the pages the teacher pushes on the classroom server: the status thread queues them,
 * this service fetches each over FTP into the pagepush folder and posts 51002 (new page) to
 * HiLearningHandler.
 */
public class DownloadService extends Service {
	private final IBinder binder = new ServiceBinder();
	private Thread downloadPageThread;

	public class ServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Starts the download thread once; it runs until the service is destroyed.
	 */
	public void startDownloadPageThread() {
		if (downloadPageThread != null) {
			return;
		}
		downloadPageThread = new Thread("DownloadPageThread") {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						downloadPage(HiLearningCoreUtil.getInstance().getPagePushMsgQueue().take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		downloadPageThread.start();
	}

	private void downloadPage(EBookServerMessage pagePushMessage) {
		String fileKey = pagePushMessage.getFileKey();
		EBookFTPClient downloadFTPClient = NetworkUtil.getInstance().getDownloadFTPClient();
		if (downloadFTPClient.accessFile(EBookFTPClient.DOWNLOAD_FILE, fileKey)) {
			HiLearningCoreUtil.getInstance().addDownloadFileKey(fileKey);
			HiLearningHandler.getInstance().sendEmptyMessage(51002);
		} else {
			CommonLogger.log(getClass().getSimpleName(), "Page " + fileKey + " : " + downloadFTPClient.getExceptionMessage());
		}
	}

	@Override
	public void onDestroy() {
		if (downloadPageThread != null) {
			downloadPageThread.interrupt();
		}
		super.onDestroy();
	}
}
