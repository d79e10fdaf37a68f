/*
 * Wraps one FTPClient in blocking calls that report outcomes as result codes instead of
 * exceptions. connect opens the binary-mode session that later transfers use. close ends the
 * session, and destroy drops the client for good.
 */
package com.velnedor.network;

import com.velnedor.commonutils.commoninterface.MessageInterface;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * FTP client over Apache Commons Net. Each call leaves its result in getMessageID():
 * 51001 connected, 53004 uploaded, 53006 downloaded; 51002 connect failure, 51005 unknown host,
 * 51007 timeout, 53005 upload failure, 53007 download failure.
 */
public class FTPAccess implements MessageInterface {
	public static final int CONNECTED = 51001;
	public static final int CONNECT_FAILURE = 51002;
	public static final int UNKNOWN_HOST = 51005;
	public static final int CONNECTION_TIMEOUT = 51007;
	public static final int UPLOAD_SUCCESS = 53004;
	public static final int UPLOAD_FAILURE = 53005;
	public static final int DOWNLOAD_SUCCESS = 53006;
	public static final int DOWNLOAD_FAILURE = 53007;

	private FTPClient ftpClient = new FTPClient();
	private String downloadPath = "";
	private int dataTimeout;
	private int messageID;
	private String exceptionMessage;

	public void connect(String ip, String port, String user, String password) {
		// Any earlier session is logged out and disconnected first, so calling connect again
		// reuses the same FTPClient for a new server.
		close();
		try {
			// A non-numeric port throws NumberFormatException, which lands in the last catch as
			// CONNECT_FAILURE.
			ftpClient.connect(ip, Integer.parseInt(port));
			// The greeting must be a 2xx reply before login is tried; on either failure the
			// server's reply text becomes the message and the half-open connection is closed.
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(user, password)) {
				setResult(CONNECT_FAILURE, ftpClient.getReplyString());
				close();
				return;
			}
			// Binary type keeps file bytes unchanged in transfer instead of converting line
			// endings.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			setResult(CONNECTED, null);
		} catch (UnknownHostException e) {
			setResult(UNKNOWN_HOST, e.getMessage());
		} catch (SocketTimeoutException e) {
			setResult(CONNECTION_TIMEOUT, e.getMessage());
		} catch (IOException | NumberFormatException e) {
			setResult(CONNECT_FAILURE, e.getMessage());
		}
	}

	public void setPassiveMode() {
		ftpClient.enterLocalPassiveMode();
	}

	/**
	 * Fetches the server's file of that name into the download path.
	 */
	public void downloadFile(String fileName) {
		// Only the last name segment is kept locally: "pages/p1.jpg" with download path
		// "/sdcard/dl" is written to "/sdcard/dl/p1.jpg", while the server is asked for the full
		// "pages/p1.jpg".
		File localFile = new File(downloadPath, new File(fileName).getName());
		try (OutputStream out = new FileOutputStream(localFile)) {
			if (ftpClient.retrieveFile(fileName, out)) {
				setResult(DOWNLOAD_SUCCESS, null);
				return;
			}
			setResult(DOWNLOAD_FAILURE, ftpClient.getReplyString());
		} catch (IOException e) {
			setResult(DOWNLOAD_FAILURE, e.getMessage());
		}
		// Reached only on failure, after the stream is closed, so no partial file is left behind.
		localFile.delete();
	}

	/**
	 * Stores the local file on the server under its own name.
	 */
	public void uploadFile(String filePath) {
		uploadFile(new File(filePath).getName(), filePath);
	}

	/**
	 * The first argument is the name stored on the server, the second the local path opened for
	 * reading.
	 */
	public void uploadFile(String remoteFilePath, String localFileName) {
		try (InputStream in = new FileInputStream(localFileName)) {
			store(in, remoteFilePath);
		} catch (IOException e) {
			setResult(UPLOAD_FAILURE, e.getMessage());
		}
	}

	/**
	 * Nothing here closes the given stream; the caller still owns it.
	 */
	public void uploadFile(FileInputStream fileInputStream, String filePath) {
		store(fileInputStream, new File(filePath).getName());
	}

	private void store(InputStream in, String remoteName) {
		try {
			if (ftpClient.storeFile(remoteName, in)) {
				setResult(UPLOAD_SUCCESS, null);
			} else {
				setResult(UPLOAD_FAILURE, ftpClient.getReplyString());
			}
		} catch (IOException e) {
			setResult(UPLOAD_FAILURE, e.getMessage());
		}
	}

	public void close() {
		// Logout errors are ignored so disconnect still runs; a disconnect error only replaces the
		// exception message and leaves the result code as it was.
		if (ftpClient.isConnected()) {
			try {
				ftpClient.logout();
			} catch (IOException e) {
				// the server may already be gone
			}
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				exceptionMessage = e.getMessage();
			}
		}
	}

	public boolean abortTransfer() {
		try {
			return ftpClient.abort();
		} catch (IOException e) {
			return false;
		}
	}

	public void destroy() {
		close();
		// After this the instance cannot be used again: any method touching ftpClient, close and
		// connect included, throws NullPointerException.
		ftpClient = null;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setDefaultTimeout(int milliseconds) {
		ftpClient.setDefaultTimeout(milliseconds);
	}

	public int getDefaultTimeout() {
		return ftpClient.getDefaultTimeout();
	}

	public void setConnectionTimeout(int milliseconds) {
		ftpClient.setConnectTimeout(milliseconds);
	}

	public int getConnectionTimeout() {
		return ftpClient.getConnectTimeout();
	}

	@SuppressWarnings("deprecation")
	public void setDataTimeout(int milliseconds) {
		dataTimeout = milliseconds;
		ftpClient.setDataTimeout(milliseconds);
	}

	public int getDataTimeout() {
		return dataTimeout;
	}

	/**
	 * Both values are overwritten together, so a success resets the exception message to null.
	 */
	private void setResult(int messageID, String exceptionMessage) {
		this.messageID = messageID;
		this.exceptionMessage = exceptionMessage;
	}

	@Override
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	@Override
	public int getMessageID() {
		return messageID;
	}
}
