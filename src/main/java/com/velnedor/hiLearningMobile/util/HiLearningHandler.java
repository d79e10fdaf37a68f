/*
 * Receives messages on an Android Handler, reacts to a few message codes by updating preferences,
 * network state or the text message list, and then forwards every message to the registered
 * dispatcher. The mode-changed and invalid-token cases both mark the network offline and log out;
 * the mode-changed case also stores the new mode and compatibility from arg1 and arg2. The
 * no-argument Handler constructor binds the handler to the looper of whichever thread first calls
 * getInstance. A dispatcher must be registered before any message arrives, because handleMessage
 * calls it for every message.
 */
package com.velnedor.hiLearningMobile.util;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.velnedor.commonutils.utils.Base64Utils;
import com.velnedor.hiLearningMobile.R;

public class HiLearningHandler extends Handler {
	private static HiLearningHandler instance;
	private APIAbstractDispatcher apiAbstractDispatcher;
	
	public static HiLearningHandler getInstance()
	{
		if( instance == null )
		{
			instance = new HiLearningHandler();
		}

		return instance;
	}
	
	
	/**
	 * Replaces any earlier dispatcher, so only the latest one receives messages.
	 */
	public void registerDispatcher( APIAbstractDispatcher dispatcher )
	{
		this.apiAbstractDispatcher = dispatcher;
	}
	
	@Override
	public void handleMessage(Message msg) 
	{
		if( msg.what == 2101 )
		{
			//HiTeach mode changed
			PreferencesUtil.getInstance().setHiTeachMode( msg.arg1 );
			PreferencesUtil.getInstance().setHiTeachCompatibility( msg.arg2 );
			NetworkUtil.getInstance().setOffline( true );
			NetworkUtil.getInstance().logout( ApplicationContextUtil.getContext(), true );
			
			Resources resources = ApplicationContextUtil.getContext().getResources();
			String message =resources.getString( R.string.relogin_for_mode_changed  );
			WidgetUtil.getInstance().displayHintMessage( message, Gravity.CENTER );
		}
		else if( msg.what == 2001 )
		{
			//Invalid token
			NetworkUtil.getInstance().setOffline( true );

			// The hint is shown only when arg2 is 4000; logout happens in either case.
			if(msg.arg2 == 4000)
			{
				Resources resources = ApplicationContextUtil.getContext().getResources();
				String message =resources.getString( R.string.relogin_for_invalid_token  );
				WidgetUtil.getInstance().displayHintMessage( message, Gravity.CENTER );
			}

			NetworkUtil.getInstance().logout( ApplicationContextUtil.getContext(), true );

			
		}
		else if( msg.what == 1104 )
		{
			//new message arrived
			String messageString = ( msg.obj == null ? "" : msg.obj.toString() );
			String decodedMessageString = null;			

			// A null obj is decoded as an empty string. If decode returns null, nothing is flagged
			// or stored.
			decodedMessageString = Base64Utils.decode( messageString );
			if( decodedMessageString != null )
			{
				PreferencesUtil.getInstance().setHasNewMessage( true );
				// Removes the url tags but keeps the text between them, so "<url>abc</url>"
				// becomes "abc".
				decodedMessageString = decodedMessageString.replace( "<url>", "" );
				decodedMessageString = decodedMessageString.replace( "</url>", "" );
				
				HiLearningCoreUtil.getInstance().getTextMessageSynchronizer().addTextMessage( decodedMessageString, 9999 );
			}
		}
		else if ( msg.what == 1001 )
		{
			PreferencesUtil.getInstance().setCmpareNotice( true );
		}
		else if ( msg.what == 1002 )
		{
			PreferencesUtil.getInstance().setCmpareNotice( false );
		}
		else if ( msg.what == 51002 )
		{
			//New page arrived
			PreferencesUtil.getInstance().setNewPageState( true );
		}
		// Runs after the local handling for every code, including codes not checked above.
		apiAbstractDispatcher.messageHandler(msg) ;
	}
}
