/*
 * Holds one app-wide instance that manages two separate progress dialogs, a login one and a
 * general one, each through its own CommonProgressDialogHandler, plus a toast helper. Showing the
 * login dialog closes any open one and creates it again. Showing the general dialog does nothing
 * while one is held. Each close method drops its handler so the next display starts fresh.
 */
package com.velnedor.hiLearningMobile.util;

import android.content.Context;
import android.widget.Toast;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.widget.CommonProgressDialogHandler;

public class CommonDialogUtil {

    /**
     * Created lazily on the first getInstance call.
     */
    private static CommonDialogUtil instance = null;
    private CommonProgressDialogHandler loginProgressDialogHandler = null;
    private CommonProgressDialogHandler commonProgressDialogHandler = null;
    private Context mContext = null;

    public static CommonDialogUtil getInstance() {
        if (instance == null) {
            instance = new CommonDialogUtil();
        }
        return instance;
    }

    public void displayLoginProgressDialog(Context context) {
        if (loginProgressDialogHandler == null) {
            loginProgressDialogHandler = new CommonProgressDialogHandler(null,989101);
            loginProgressDialogHandler.createDialog(
                    context,
                    ApplicationContextUtil.getContext()
                    .getString(R.string.wait_for_login));
        } else {
            // Closes the existing dialog before creating a new one, so repeated calls leave one
            // login dialog tied to the latest context.
            loginProgressDialogHandler.closeDialog();

            loginProgressDialogHandler.createDialog(
                    context,
                    ApplicationContextUtil.getContext()
                    .getString(R.string.wait_for_login));
        }
    }

    public void closeLoginProgressDialog() {
        if (loginProgressDialogHandler != null) {
            loginProgressDialogHandler.closeDialog();
            loginProgressDialogHandler = null;
        }
    }

    public void displayCommonProgressDialog(Context context, int resId) {
        displayCommonProgressDialog(context, ApplicationContextUtil.getContext().getString(resId));
    }

    public void displayCommonProgressDialog(Context context, String msg){
        // While a dialog is held, a later call is ignored, including its message.
        if (commonProgressDialogHandler == null) {
            commonProgressDialogHandler = new CommonProgressDialogHandler(null,989101);
            commonProgressDialogHandler.createDialog(context, msg);
        }
    }

    public void displayHintMessage(Context context, String msg, int gravity){
        // The toast is created with placeholder text, which setText replaces before it is shown.
        Toast toast = Toast.makeText(context, "message", Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public void closeCommonProgressDialog(){
        if (commonProgressDialogHandler != null) {
            commonProgressDialogHandler.closeDialog();
            commonProgressDialogHandler = null;
        }
    }

}
