/*
 * Wraps one FTPAccess object with server settings and runs single transfers through the accessFile
 * overloads. Each accessFile call connects, retries once after one second if needed, optionally
 * switches to passive mode, runs one download or upload, then closes the connection. The outcome
 * is kept in messageID and exceptionMessage, which callers read through the MessageInterface
 * getters after the call returns. Server settings and timeouts are meant to be set before
 * accessFile runs, because every call reads them when it connects.
 */
package com.velnedor.hiteach;

import com.velnedor.commonutils.commoninterface.MessageInterface;
import com.velnedor.commonutils.utils.CommonLogger;
import com.velnedor.network.FTPAccess;

import java.io.FileInputStream;

public class EBookFTPClient implements MessageInterface {
	// FTP Command ----------------------------------------------------------------------------------
	public static final int UPLOAD_FILE = 1001;
	public static final int DOWNLOAD_FILE = 1002;
	// ----------------------------------------------------------------------------------------------

	private boolean ftpPassiveMode = false;
	private String serverIP, serverPort, userID, userPWD;
	/**
	 * One FTPAccess is reused by every call; each accessFile opens and closes its own connection
	 * on it.
	 */
	private FTPAccess ftpClient = new FTPAccess();
	/**
	 * Result code of the last operation, copied from FTPAccess or set by close().
	 */
	private int messageID;
	private String exceptionMessage;

	public EBookFTPClient(String serverIP, String serverPort, String userID, String userPWD) {
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.userID = userID;
		this.userPWD = userPWD;
	}

	/**
	 * Releases the FTPAccess and drops the credentials and last error message from this object.
	 */
	public void destroy() {
		ftpClient.destroy();
		ftpClient = null;
		serverIP = null;
		serverPort = null;
		userID = null;
		userPWD = null;
		exceptionMessage = null;
	}
	
	@Override
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	@Override
	public int getMessageID() {
		return messageID;
	}

	/**
	 * Changes only the host; port and credentials keep their earlier values.
	 */
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public void setServerConfig(String serverIP, String serverPort, String userID, String userPWD) {
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.userID = userID;
		this.userPWD = userPWD;
	}

	public void setDownloadPath(String downloadPath) {
		ftpClient.setDownloadPath(downloadPath);
	}

	public void setPassiveMode(boolean isPassiveMode) {
		ftpPassiveMode = isPassiveMode;
	}

	public void setDefaultTimeout(int millisecond) {
		ftpClient.setDefaultTimeout(millisecond);
		// Logs the value read back from FTPAccess, so the log shows what the client actually
		// holds.
		CommonLogger.log(getClass().getSimpleName(), "Set FTPClient DefaultTimeout = " + ftpClient.getDefaultTimeout());
	}

	public void setConnectionTimeout(int millisecond) {
		ftpClient.setConnectionTimeout(millisecond);
		CommonLogger.log(getClass().getSimpleName(), "Set FTPClient ConnectionTimeout = " + ftpClient.getConnectionTimeout());
	}

	public void setDataTimeout(int millisecond) {
		ftpClient.setDataTimeout(millisecond);
		CommonLogger.log(getClass().getSimpleName(), "Set FTPClient DataTimeout = " + ftpClient.getDataTimeout());
	}

	/**
	 * Same as the four-argument form, using the passive flag stored by setPassiveMode.
	 */
	public boolean accessFile(int ftpCommand, String filePath) {
		return accessFile(ftpCommand, filePath, ftpPassiveMode);
	}

	/**
	 * Returns true only when the transfer reports its matching success code; connection failures
	 * and transfer failures both return false, with the reason left in messageID and
	 * exceptionMessage.
	 */
	public boolean accessFile(int ftpCommand, String filePath, boolean isPassiveMode) {
		boolean isSuccess = false;

		ftpClient.connect(serverIP, serverPort, userID, userPWD);
		// Example: the first connect fails, the thread sleeps 1000 ms and connects once more; if
		// that also fails, the else branch below records the failure, so the worst case costs two
		// attempts plus one second.
		if (ftpClient.getMessageID() != FTPAccess.CONNECTED) {
			// 如遇一次連線失敗 等待1秒後嘗試重新連線一次
			try {
				Thread.sleep(  1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ftpClient.connect(serverIP, serverPort, userID, userPWD);
			CommonLogger.log(getClass().getSimpleName(), "accessFile : Reconnect to EBook FTP Server!");
		}
		if (ftpClient.getMessageID() == FTPAccess.CONNECTED) {
			if (isPassiveMode) {
				// Passive mode is applied on each fresh connection, since every call connects
				// anew.
				ftpClient.setPassiveMode();
			}
			if (ftpCommand == DOWNLOAD_FILE) {
				ftpClient.downloadFile(filePath);
				messageID = ftpClient.getMessageID();
				if (messageID == FTPAccess.DOWNLOAD_SUCCESS) {
					isSuccess = true;
					// Clearing the message on success keeps a previous failure from being reported
					// for this call.
					exceptionMessage = null;
				} else {
					exceptionMessage = ftpClient.getExceptionMessage();
				}
			} else if (ftpCommand == UPLOAD_FILE) {
				ftpClient.uploadFile(filePath);
				messageID = ftpClient.getMessageID();
				if (messageID == FTPAccess.UPLOAD_SUCCESS) {
					isSuccess = true;
					exceptionMessage = null;
				} else {
					exceptionMessage = ftpClient.getExceptionMessage();
				}
			}
			
			if (exceptionMessage != null) {
				CommonLogger.log(getClass().getSimpleName(), "accessFile : Exception = " + exceptionMessage + 
									" messageID = " + messageID);
			}
			// The connection is closed after every attempted command, whether it succeeded or not.
			ftpClient.close();
		} else {
			// Connection failed after the retry: the error comes from FTPAccess and no transfer is
			// tried.
			messageID = ftpClient.getMessageID();
			exceptionMessage = ftpClient.getExceptionMessage();
			CommonLogger.log(getClass().getSimpleName(), "accessFile : Connection failure");
			CommonLogger.log(getClass().getSimpleName(), "accessFile : IP/Port = " + serverIP + "/" + serverPort);
			if (exceptionMessage != null) {
				CommonLogger.log(getClass().getSimpleName(), "accessFile : " + exceptionMessage);
			}
		}

		return isSuccess;
	}
	
	/**
	 * Upload passes both remoteFilePath and localFileName to FTPAccess; download passes only
	 * localFileName.
	 */
	public boolean accessFile(int ftpCommand, String remoteFilePath, String localFileName, boolean isPassiveMode) {
		boolean isSuccess = false;
		
		ftpClient.connect(serverIP, serverPort, userID, userPWD);
		if (ftpClient.getMessageID() != FTPAccess.CONNECTED) {
			// 如遇一次連線失敗 等待1秒後嘗試重新連線一次
			try {
				Thread.sleep(  1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ftpClient.connect(serverIP, serverPort, userID, userPWD);
			CommonLogger.log(getClass().getSimpleName(), "accessFile : Reconnect to EBook FTP Server!");
		}
		if (ftpClient.getMessageID() == FTPAccess.CONNECTED) {
			if (isPassiveMode) {
				ftpClient.setPassiveMode();
			}
			if (ftpCommand == DOWNLOAD_FILE) {
				ftpClient.downloadFile(localFileName);
				messageID = ftpClient.getMessageID();
				if (messageID == FTPAccess.DOWNLOAD_SUCCESS) {
					isSuccess = true;
					exceptionMessage = null;
				} else {
					exceptionMessage = ftpClient.getExceptionMessage();
				}
			} else if (ftpCommand == UPLOAD_FILE) {
				ftpClient.uploadFile(remoteFilePath, localFileName);
				messageID = ftpClient.getMessageID();
				if (messageID == FTPAccess.UPLOAD_SUCCESS) {
					isSuccess = true;
					exceptionMessage = null;
				} else {
					exceptionMessage = ftpClient.getExceptionMessage();
				}
			}
			
			if (exceptionMessage != null) {
				CommonLogger.log(getClass().getSimpleName(), "accessFile : Exception = " + exceptionMessage +
						" messageID = " + messageID);
			}
			ftpClient.close();
		} else {
			messageID = ftpClient.getMessageID();
			exceptionMessage = ftpClient.getExceptionMessage();
			CommonLogger.log(getClass().getSimpleName(), "accessFile : Connection failure");
			CommonLogger.log(getClass().getSimpleName(), "accessFile : IP/Port = " + serverIP + "/" + serverPort);
			if (exceptionMessage != null) {
				CommonLogger.log(getClass().getSimpleName(), "accessFile : " + exceptionMessage);
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Upload sends the given stream under filePath; download ignores the stream. This method does
	 * not close fileInputStream itself.
	 */
	public boolean accessFile(int ftpCommand, FileInputStream fileInputStream, String filePath, boolean isPassiveMode) {
		boolean isSuccess = false;
		
		ftpClient.connect(serverIP, serverPort, userID, userPWD);
		if (ftpClient.getMessageID() != FTPAccess.CONNECTED) {
			// 如遇一次連線失敗 等待1秒後嘗試重新連線一次
			try {
				Thread.sleep(  1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ftpClient.connect(serverIP, serverPort, userID, userPWD);
			CommonLogger.log(getClass().getSimpleName(), "accessFile : Reconnect to EBook FTP Server!");
		}
		if (ftpClient.getMessageID() == FTPAccess.CONNECTED) {
			if (isPassiveMode) {
				ftpClient.setPassiveMode();
			}
			if (ftpCommand == DOWNLOAD_FILE) {
				ftpClient.downloadFile(filePath);
				messageID = ftpClient.getMessageID();
				if (messageID == FTPAccess.DOWNLOAD_SUCCESS) {
					isSuccess = true;
					exceptionMessage = null;
				} else {
					exceptionMessage = ftpClient.getExceptionMessage();
				}
			} else if (ftpCommand == UPLOAD_FILE) {
				ftpClient.uploadFile(fileInputStream, filePath);
				messageID = ftpClient.getMessageID();
				if (messageID == FTPAccess.UPLOAD_SUCCESS) {
					isSuccess = true;
					exceptionMessage = null;
				} else {
					exceptionMessage = ftpClient.getExceptionMessage();
				}
			}
			
			if (exceptionMessage != null) {
				CommonLogger.log(getClass().getSimpleName(), "accessFile : Exception = " + exceptionMessage +
						" messageID = " + messageID);
			}
			ftpClient.close();
		} else {
			messageID = ftpClient.getMessageID();
			exceptionMessage = ftpClient.getExceptionMessage();
			CommonLogger.log(getClass().getSimpleName(), "accessFile : Connection failure");
			CommonLogger.log(getClass().getSimpleName(), "accessFile : IP/Port = " + serverIP + "/" + serverPort);
			if (exceptionMessage != null) {
				CommonLogger.log(getClass().getSimpleName(), "accessFile : " + exceptionMessage);
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Does nothing when ftpClient is null, as after destroy(); otherwise it sets a fixed result
	 * code and message so the getters report a close made by the client.
	 */
	public void close() {
		if (ftpClient != null) {
			ftpClient.close();
			messageID = 51004;
			exceptionMessage = "Connection close by client";
		}
	}
	
	public boolean abortTransfer() {
		// Returns whatever FTPAccess reports for the abort request.
		return ftpClient.abortTransfer();
	}
}
