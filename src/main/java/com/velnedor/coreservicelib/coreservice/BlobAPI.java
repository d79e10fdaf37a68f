package com.velnedor.coreservicelib.coreservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.net.URI;

/**
 * Moves one file between this device and the class's blob storage, on a thread of its own. The
 * container URI carries its SAS token; the blob is "groupNum/blobName". The handler gets a
 * message whose data has "result" = UPLOAD_SUCCESS, UPLOAD_FAILED, DOWNLOAD_SUCCESS or
 * DOWNLOAD_FAILED.
 */
public class BlobAPI extends Thread {
	private Handler handler;
	private URI containerUri;
	private String mode, groupNum, localFilePath, blobName;

	/**
	 * mode is "UPLOAD" or "DOWNLOAD".
	 */
	public BlobAPI(Handler handler, URI containerUri, String mode, String groupNum, String localFilePath, String blobName) {
		this.handler = handler;
		this.containerUri = containerUri;
		this.mode = mode;
		this.groupNum = groupNum;
		this.localFilePath = localFilePath;
		this.blobName = blobName;
	}

	@Override
	public void run() {
		String result = mode + "_SUCCESS";
		try {
			CloudBlockBlob blob = new CloudBlobContainer(containerUri).getBlockBlobReference(groupNum + "/" + blobName);
			if (mode.equals("UPLOAD")) {
				blob.uploadFromFile(localFilePath);
			} else {
				blob.downloadToFile(localFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = mode + "_FAILED";
		}
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("result", result);
		message.setData(data);
		handler.sendMessage(message);
	}
}
