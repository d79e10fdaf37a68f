/*
 * Shows a modal progress dialog whose only control is a cancel button. Pressing it closes the
 * dialog and clears the login flag in PreferencesUtil. Unless the code given at construction is
 * 989101, it then posts that code to the handler.
 */
package com.velnedor.hiLearningMobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velnedor.commonclient.interfacedef.CommonClientInterface;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;

public class CommonProgressDialogHandler  implements CommonClientInterface  {
	private Dialog dialog;
	private Handler threadHandler;
	private TextView titleText;
	private int notifyMessageCode;
	private int notifyArg1;
	
	/**
	 * Passes -1 for arg1, which the listener treats as no argument, so arg1 stays at the Message
	 * default of 0.
	 */
	public CommonProgressDialogHandler(Handler targetHandler, int messageCode) {
		this(targetHandler, messageCode, -1);
	}
	
	public CommonProgressDialogHandler(Handler targetHandler, int messageCode, int arg1) {
		super();
		threadHandler = targetHandler;
		notifyMessageCode = messageCode;
		notifyArg1 = arg1;
	}	
	
	private OnClickListener buttonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int btnID = v.getId();
			
			if (btnID ==  R.id.cancelProgressDialogBtn) {
				closeDialog();
				PreferencesUtil.getInstance().setIsLogin(false);
				// For example, a handler built with code 5 and arg1 7 posts what 5 with arg1 7 on
				// cancel. A handler built with code 989101 posts nothing.
				if (notifyMessageCode != 989101) {
					Message message = threadHandler.obtainMessage(notifyMessageCode);
					if(notifyArg1 != -1){
						message.arg1 = notifyArg1;
					}
					threadHandler.sendMessage(message);	
				}
			}
		}
	};
	
	/**
	 * Back presses and outside touches are disabled, so only the cancel button or closeDialog can
	 * dismiss it. A later call replaces the dialog that closeDialog acts on.
	 */
	public void createDialog(Context mainContext, String message) {
		dialog = new Dialog(mainContext);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));           
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.common_progress_dialog);
        this.titleText = (TextView)dialog.findViewById(R.id.commonProgressBarText);
        this.titleText.setText(message);
        Button button = (Button) dialog.findViewById(R.id.cancelProgressDialogBtn);
        button.setOnClickListener(buttonOnClickListener);
        dialog.show();
	}
	
	public void changeTitleText(String message) {
		titleText.setText(message);
	}
	
	public void closeDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}	
}
