/*
 * Holds process-wide client state: the app version, screen sizes, client and server info objects,
 * the device UUID, the user and text message synchronizers, a bounded queue for page-push server
 * messages and the set of downloaded file keys. getInstance lazily creates one shared object, but
 * most fields stay unset until initalize receives a Context. HiLearningThread reads the queue, key
 * set and info objects from here when it is built, so initalize has to run first. The queue and
 * key set are static and shared by every instance, and each initalize call replaces them with new
 * empty ones.
 */
package com.velnedor.hiLearningMobile.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.velnedor.commonutils.device.DeviceInfo;
import com.velnedor.commonutils.device.VersionInfo;
import com.velnedor.commonutils.utils.CommonLogger;
import com.velnedor.commonutils.utils.UIHelper;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiteach.metadata.EBookServerMessage;
import com.velnedor.hiteach.metadata.HiTeachClientInfo;
import com.velnedor.hiteach.metadata.HiTeachServerInfo;
import com.velnedor.hiteachclient.metadata.DeviceInfoSynchronizer;
import com.velnedor.hiteachclient.metadata.TextMessageSynchronizer;
import com.velnedor.hiteachclient.metadata.UserInfoSynchronizer;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class HiLearningCoreUtil {
	private String versionName;
	private Point displayDimension;
	private Point mainViewDimension;
	private DisplayMetrics displayMetrics;
	private int statusBarHeight;
	
	private HiTeachClientInfo hiTeachClientInfo;
	private HiTeachServerInfo hiTeachServerInfo;
	private DeviceInfoSynchronizer deviceInfoSynchronizer;
	private TextMessageSynchronizer textMessageSynchronizer;
	private UserInfoSynchronizer userInfoSynchronizer;
	private String deviceUUID;
	private static HiLearningCoreUtil instance;
	/**
	 * Its capacity comes from serverMessageQueueLength (150) when initalize builds it. It is null
	 * before initalize and again after clearResource.
	 */
	private static BlockingQueue<EBookServerMessage> pagePushMsgQueue;
	private static HashSet<String> downloadFileKeySet;
	private String rosterPassWord;
	
	private PreferencesUtil preferencesUtil;
	
	private int serverMessageQueueLength = 150;
	
	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static HiLearningCoreUtil getInstance()
	{
		if( instance == null )
		{
			instance = new HiLearningCoreUtil();
		}
		
		return instance;
	}
	
	/**
	 * Only sets placeholders. deviceUUID holds the text "NULL" until initalize loads a stored UUID
	 * or creates one.
	 */
	public HiLearningCoreUtil()
	{
		displayMetrics = new DisplayMetrics();
		statusBarHeight = 0;
		
		hiTeachClientInfo = null;
		hiTeachServerInfo = null;
		deviceInfoSynchronizer = null;
		deviceUUID = "NULL";
		rosterPassWord = "";
	}
	
	public void initalize( Context targetContext )
	{		
		versionName = VersionInfo.getVersionName(targetContext);
		
		displayDimension = UIHelper.getCurrentDisplayDimension( targetContext );
		statusBarHeight = UIHelper.getStatusBarHeight( targetContext );

		preferencesUtil = PreferencesUtil.getInstance();
		
		mainViewDimension = new Point();
		
		mainViewDimension.x = displayDimension.x;
		// The main view height leaves out the status bar: a 1080x1920 display with a 63 px status
		// bar gives 1080x1857.
		mainViewDimension.y = displayDimension.y - statusBarHeight ;
		
		displayMetrics = new DisplayMetrics();
		
		DeviceInfo.reportFullDeviceInfo( "HiLearning Mini", versionName, displayDimension, displayMetrics, targetContext );
		
		hiTeachClientInfo = new HiTeachClientInfo();
		hiTeachClientInfo.setDeviceOID( preferencesUtil.getDeviceOID() );
		hiTeachClientInfo.setSoftwareType( "HLM" );
		hiTeachClientInfo.setSoftwareVersion( versionName );
		hiTeachClientInfo.setConnectionType( NetworkUtil.getInstance().getConnectivityManager() );
		// The resolution is sent as width, "X", height, for example "1080X1920".
		hiTeachClientInfo.setDeviceResolution( displayDimension.x + "X" + displayDimension.y );
		
		deviceInfoSynchronizer = new DeviceInfoSynchronizer( targetContext );
		
		// The UUID persists across runs through the synchronizer's file. A random one is generated
		// and saved only when loading returns null, so later runs reuse it.
		deviceUUID = deviceInfoSynchronizer.loadDeviceIDFromFile() ;
		if( deviceUUID == null ){
			deviceUUID = UUID.randomUUID().toString() ;
			deviceInfoSynchronizer.saveDeviceIDToFile( deviceUUID ) ;
		}
		
		userInfoSynchronizer = new UserInfoSynchronizer( ApplicationContextUtil.getContext() );
		userInfoSynchronizer.setDebugMode( false );
		userInfoSynchronizer.loadAllUserInfo();
		
		// The synchronizer is given the HiLearningMiniUtil singleton as its HiLearningMini
		// implementation.
		textMessageSynchronizer = new TextMessageSynchronizer( HiLearningMiniUtil.getInstance() );
		textMessageSynchronizer.setMessageTitleString( ApplicationContextUtil.getContext().getString( R.string.teacher_message_title )
				                                     , ApplicationContextUtil.getContext().getString( R.string.outbound_message_title ) );
		
		// This is set only after the UUID has been resolved, so the client info never carries the
		// "NULL" placeholder once initalize finishes.
		hiTeachClientInfo.setDeviceUUID( deviceUUID );
		
		hiTeachServerInfo = new HiTeachServerInfo();
		
		// Every call starts with an empty key set. Keys saved by saveDownloadFileKeySetToFile are
		// not read back in this class.
		downloadFileKeySet = new HashSet<String>();

		// ArrayBlockingQueue has a fixed capacity, so once 150 messages are waiting, offer returns
		// false and put blocks until a message is taken.
		pagePushMsgQueue = new ArrayBlockingQueue<EBookServerMessage>( serverMessageQueueLength );
	}
	
	public String getVersionName()
	{
		return versionName;
	}
	
	public Point getMainViewDimension()
	{
		return mainViewDimension;
	}

	public HiTeachClientInfo getHiTeachClientInfo()
	{
		return hiTeachClientInfo;
	}

	public HiTeachServerInfo getHiTeachServerInfo()
	{
		return hiTeachServerInfo;
	}
	
	public UserInfoSynchronizer getUserInfoSynchronizer() 
	{
		return userInfoSynchronizer;
	}
	
	public TextMessageSynchronizer getTextMessageSynchronizer() 
	{
		return textMessageSynchronizer;
	}
	
	public String getRosterPassword() 
	{
		return rosterPassWord;
	}
	
	public void setRosterPassWord( String rosterPassWord )
	{
		this.rosterPassWord = rosterPassWord;
	}
	
	public BlockingQueue<EBookServerMessage> getPagePushMsgQueue()
	{
		// Returns null before initalize and after clearResource.
		return pagePushMsgQueue;
	}
	
	public HashSet<String> getDownloadFileKeySet()
	{
		return downloadFileKeySet;
	}
	
	public void saveDownloadFileKeySetToFile()
	{
		PrintWriter out = null;
		try 
		{			
			// Because append is false, each save overwrites the file, so it holds exactly the
			// current set, one key per line. The folder must already exist, or opening the file
			// throws.
			out = new PrintWriter( new FileWriter( "/sdcard/HiLearningMobile/pagepush/downloadFileKeySet.txt", false ) );
			for( String downloadItem : downloadFileKeySet )
			{
				out.println( downloadItem );
			}
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			CommonLogger.log( this.getClass().getSimpleName(), "Downloaded file key set file not existed!" );
		} catch (IOException e) {
	        CommonLogger.log( this.getClass().getSimpleName(), "saveDownloadFileKeySetToFile : " + e.getMessage() );
			e.printStackTrace();
		}
		catch(Exception e) {
	        CommonLogger.log( this.getClass().getSimpleName(), "saveDownloadFileKeySetToFile : " + e.getMessage() );
			e.printStackTrace();
        }finally
		{
			if (out != null)
			{
				out.close();
			}
		}		
	}
	
	/**
	 * HashSet ignores duplicates, so adding the same key twice leaves a single entry.
	 */
	public void addDownloadFileKey( String downloadFileKey )
	{
		downloadFileKeySet.add( downloadFileKey );
	}
	
	/**
	 * After this, getPagePushMsgQueue returns null until initalize runs again. The key set and the
	 * other fields are kept.
	 */
	public void clearResource()
	{
		pagePushMsgQueue.clear();
		pagePushMsgQueue = null;
	}	
}
