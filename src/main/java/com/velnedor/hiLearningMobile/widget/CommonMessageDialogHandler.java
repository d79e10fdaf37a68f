/*
 * Shows a modal two-button message dialog and reports the user's choice to the Handler given at
 * construction. createDialog builds and shows the dialog. The shared click listener closes it and
 * posts code 989102 for confirm or 989103 for cancel. changeTitleText only works after
 * createDialog has set titleText.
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

public class CommonMessageDialogHandler implements CommonClientInterface {
	private Dialog dialog;
	private Handler threadHandler;
	private TextView titleText;
	private TextView confirmText;
	private TextView cancelText;
	
	public CommonMessageDialogHandler(Handler targetHandler) {
		super();
		threadHandler = targetHandler;
	}

	/**
	 * Closes the dialog before posting, so the handler never sees it still open. A click from any
	 * other view would post code 0.
	 */
	private OnClickListener buttonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int btnID = v.getId();
			int messageCode = 0;
			
			closeDialog();
			if (btnID == R.id.confirmCommonDialogBtn) {
				messageCode = 989102;
			} else if (btnID == R.id.cancelCommonDialogBtn) {
				messageCode = 989103;
			}
			Message message = threadHandler.obtainMessage(messageCode);
			threadHandler.sendMessage(message);	
		}
	};
	
	/**
	 * Each call replaces the dialog field, so closeDialog reaches only the most recent dialog.
	 * Back presses and outside touches are disabled, which leaves the two buttons as the user's
	 * only way out.
	 */
	public void createDialog(Context mainContext, String message, String confirmText, String cancelText) {
		dialog = new Dialog(mainContext);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));           
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.common_message_dialog);
        this.titleText = (TextView)dialog.findViewById(R.id.commonMessageDialogTitleText);
        this.titleText.setText(message);
        this.confirmText = (TextView)dialog.findViewById(R.id.commonMessageDialogConfirmText);
        this.confirmText.setText(confirmText);
        this.cancelText = (TextView)dialog.findViewById(R.id.commonMessageDialogCancelText);
        this.cancelText.setText(cancelText);
        Button button = (Button) dialog.findViewById(R.id.confirmCommonDialogBtn);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelCommonDialogBtn);
        button.setOnClickListener(buttonOnClickListener);
        cancelButton.setOnClickListener(buttonOnClickListener);
        dialog.show();
	}
	
	public void changeTitleText(String message) {
		titleText.setText(message);
	}
	
	/**
	 * Does nothing if createDialog has not been called.
	 */
	public void closeDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}	
}
