/*
 * Wraps the library's CheckServerStatusThread as a single app-wide thread. It is wired to
 * HiLearningHandler and to the page-push queue, client info, server info and download key set held
 * by HiLearningCoreUtil. getInstance builds and configures it from stored preferences on the first
 * call, so HiLearningCoreUtil.initalize must have run before then. shutdownServerThread stops the
 * thread and clears the reference, so the next getInstance call builds a fresh thread.
 */
package com.velnedor.hiLearningMobile.util;

import android.os.Handler;

import com.velnedor.hiteach.metadata.EBookServerMessage;
import com.velnedor.hiteachclient.core.CheckServerStatusThread;
import com.velnedor.hiteachclient.interfacedef.HiTeachClient;

import java.util.concurrent.BlockingQueue;

public class HiLearningThread extends CheckServerStatusThread {	
	private static HiLearningThread instance;
	
	public static HiLearningThread getInstance()
	{
		if( instance == null )
		{
			// The stored HTTP timeout is passed both as the socket timeout here and to
			// initializeThreadAndServerStatus below.
			instance = new HiLearningThread( null
					                       , HiLearningHandler.getInstance()
					                       , HiLearningCoreUtil.getInstance().getPagePushMsgQueue()
					                       , PreferencesUtil.getInstance().getHTTPTimeout()
					                       , PreferencesUtil.getInstance().getCheckStateFailureCount() );

			instance.setDebugMode( PreferencesUtil.getInstance().getDebugMode() );
			instance.setHiTeachClientInfo( HiLearningCoreUtil.getInstance().getHiTeachClientInfo() );
			instance.setHiTeachServerInfo( HiLearningCoreUtil.getInstance().getHiTeachServerInfo() );
			instance.setDownloadFileKeySet( HiLearningCoreUtil.getInstance().getDownloadFileKeySet() );
			instance.initializeThreadAndServerStatus( PreferencesUtil.getInstance().getServerIP(), PreferencesUtil.getInstance().getDeviceOID(), PreferencesUtil.getInstance().getHTTPTimeout(), PreferencesUtil.getInstance().getDebugMode() );
		}
		
		return instance;
	}
	
	private HiLearningThread( HiTeachClient hiTeachClient
			                , Handler hiTeachClientHandler
			                , BlockingQueue<EBookServerMessage> pagePushMsgQueue
			                , int sockTimeout
			                , int checkStateFailureCount )
	{
		super( hiTeachClient
		     , hiTeachClientHandler
		     , pagePushMsgQueue
		     , sockTimeout
		     , checkStateFailureCount );
	}
	
	public void startHiLearningThread()
	{
		// A Java thread can be started only once, so this check turns repeated calls into no-ops
		// instead of throwing IllegalThreadStateException.
		if( instance.getState() == Thread.State.NEW )
		{
			instance.start();
		}
	}
	
	public void setThreadAndServerStatus( String targetIP, int deviceOID, int sockTimeout, boolean isDebugMode )
	{
		// Acts on the stored static instance, so it affects the thread that getInstance returned.
		instance.initializeThreadAndServerStatus( targetIP, deviceOID, sockTimeout, isDebugMode );
	}
	
	public void settingEnableProcessCommand( boolean enabled )
	{
		instance.setEnableProcessCommand( enabled );
	}
	
	public static void settingNewNetwork()
	{
		// Throws NullPointerException if getInstance has not run or the thread has already been
		// shut down.
		instance.setNewNetwork();
	}
	
	public void shutdownServerThread()
	{
		if( instance != null )
		{
			instance.shutdown();
			// interrupt makes a blocking wait or sleep in the thread throw InterruptedException,
			// so the shutdown takes effect without waiting for that call to return.
			instance.interrupt();
			// Clearing the reference lets getInstance build a new thread, since a finished thread
			// cannot be restarted.
			instance = null;
		}
	}	
}
