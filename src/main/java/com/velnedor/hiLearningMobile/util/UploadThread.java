/*
 * Uploads files in the background with a timeout and retries, then reports the result to the main
 * thread's Handler. Callers pass inputs through setupInputData before starting the thread. run
 * arms a new UploadTimerHandler for each attempt around uploadFile, which sends two files over FTP
 * and then an HTTP notification. shutdown, called by the timer or from outside, sets stop and
 * closes the FTP client so the loop ends with that reason.
 */
package com.velnedor.hiLearningMobile.util;

import android.os.Handler;
import android.os.Message;

import com.velnedor.commonutils.commoninterface.BaseThread;
import com.velnedor.commonutils.utils.CommonLogger;
import com.velnedor.hiteach.EBookFTPClient;
import com.velnedor.hiteach.EBookHTTPClient;
import com.velnedor.hiteach.interfacedef.HiTeachInterface;

public class UploadThread extends Thread implements BaseThread, HiTeachInterface, FrontCommonInterface   {
	public static final int DEFAULT_UPLOAD_RETRY_DELAY = 2 * 1000;
	public static final int MULTIPLEPAGES = 1001;	
	public static final int FILE = 1002;
	public static final int DEMOPAGE = 1003;
	private EBookFTPClient uploadFTPClient;
	private EBookHTTPClient ebookClient;
	private Handler mainThreadHandler;
	private String filePath;
	private String uploadFileKey;
	private String uploadFileKeyFullPath;
	private int workArea;
	private int taskType = MULTIPLEPAGES;
	private UploadTimerHandler uploadTimerHandler;
	private boolean stop = false;
	private int messageID = 41002;
	private String exceptionMessage = null;
 	private int shutdownReason;
 	private int uploadRetryDelay = DEFAULT_UPLOAD_RETRY_DELAY;
	/**
	 * Counts retries after the first attempt, so with 3 the run loop makes at most four attempts.
	 */
	private int uploadNumOfRetry = 3;
    private int uploadTimeout;

	private int uploadType = 0;
    
    public UploadThread(EBookFTPClient uploadFTPClient, EBookHTTPClient ebookClient, Handler mainThreadHandler, int uploadTimeout) {
    	this.uploadFTPClient = uploadFTPClient;
    	this.ebookClient = ebookClient;
    	this.mainThreadHandler = mainThreadHandler;
    	this.uploadTimeout = uploadTimeout;
    }

	public void run() {
		Message msg;
		int numOfRetry = 0;
		
		// Attempts run with numOfRetry 0, 1, 2 and 3. After a failure at 3 the check 3 >= 3 ends
		// the loop, and each retry waits uploadRetryDelay before it starts.
		while (true) {
			if (numOfRetry != 0) { // Sleeps when retries
				try {
					sleep(uploadRetryDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				msg = mainThreadHandler.obtainMessage(63002, numOfRetry, 0);
				mainThreadHandler.sendMessage(msg);
			}
			// A fresh timer for each attempt gives every attempt the full uploadTimeout before
			// shutdown(82102) fires.
			uploadTimerHandler = new UploadTimerHandler(this);
			uploadTimerHandler.setTimer(uploadTimeout);
			CommonLogger.startTimeLog();	
			if (this.taskType == FILE || this.taskType == MULTIPLEPAGES || this.taskType == DEMOPAGE) {uploadFile();}
			uploadTimerHandler.cancelTimer(); 
			// uploadFile can overwrite messageID after a shutdown, so codes 82102 and 82101 are
			// put back here. Other shutdown reasons keep whatever the last step left.
			if (stop == true) {
				if (this.shutdownReason == 82102 ||
					this.shutdownReason == 82101) {
					messageID = this.shutdownReason;				
				}
			}
			if (messageID == EBookHTTPClient.SUCCESS || stop == true) {break;}
			if (numOfRetry >= uploadNumOfRetry) {break;}
			numOfRetry++;
		}	
		
		// Notifies main thread results
		msg = new Message();
		// A success with an uploadType other than 1 or 2 leaves what at the Message default of 0.
		if (messageID == EBookHTTPClient.SUCCESS) {
			if (uploadType == 1){msg.what = MSG_UPLOAD_SUCCESS_DC;}
			if (uploadType == 2){msg.what = MSG_UPLOAD_SUCCESS_BEAM;}
		} else {
			msg.what = MSG_UPLOAD_FAILED;
		}
		mainThreadHandler.sendMessage(msg);			
	}
	
	public void shutdown(int reason) {
		stop = true;
		messageID = reason;
		exceptionMessage = "";
		shutdownReason = reason;
		uploadFTPClient.abortTransfer();
		uploadFTPClient.close();  
	}	
	
	/**
	 * Each step runs only if the previous FTP step succeeded. messageID and exceptionMessage come
	 * from whichever client ran the last step.
	 */
	private void uploadFile() {
		if (uploadFTPClient.accessFile(EBookFTPClient.UPLOAD_FILE, filePath) == false) {
			messageID = uploadFTPClient.getMessageID();
			exceptionMessage = uploadFTPClient.getExceptionMessage();
		} else {
			if (uploadFTPClient.accessFile(EBookFTPClient.UPLOAD_FILE, uploadFileKeyFullPath) == false) {
				messageID = uploadFTPClient.getMessageID();
				exceptionMessage = uploadFTPClient.getExceptionMessage();			
			} else {
				if (uploadType == 1){
					ebookClient.sendUploadNotification(uploadFileKey, 1, workArea);
				}else{
					ebookClient.sendDemoUploadNotification(uploadFileKey);
				}
				messageID = ebookClient.getMessageID();
				exceptionMessage = ebookClient.getExceptionMessage();							
			} 
		}
	}

	public void setupInputData
		(int taskType, int workArea, String filePath, String uploadFileKey, String uploadFileKeyFullPath, int uploadType) {

		this.taskType = taskType;
		// For MULTIPLEPAGES the filePath argument is ignored and the earlier value is kept.
		if (taskType != MULTIPLEPAGES){this.filePath = filePath;}
		this.uploadFileKey = uploadFileKey;
		this.workArea = workArea;
		this.uploadType = uploadType;
		this.uploadFileKeyFullPath = uploadFileKeyFullPath;
	}
}
