/*
 * Receives the registration result that CoreServiceAPI posts. On REQUEST_SUCCESS it stores the
 * answer's fields and asks CoreDispatcher to connect MQTT. An answer that is not JSON, or a failed
 * request, falls through to closing the login progress dialog and calling mqttFail.
 */
package com.velnedor.hiLearningMobile.coreUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnedor.commonutils.utils.CommonLogger;
import com.velnedor.coreservicelib.coreservice.CoreServiceAPI;
import com.velnedor.hiLearningMobile.util.CommonDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the registration's answer on the main thread: keeps the service settings and connects
 * MQTT, or closes the login dialog and reports the failure.
 */
public class CoreServiceHandler extends Handler {
    private Context mContext;
    private CoreDispatcher coreDispatcher;

    public CoreServiceHandler(Context mContext, CoreDispatcher coreDispatcher) {
        // Bound to the main looper, so handleMessage can touch dialogs even though CoreServiceAPI
        // sends from its own thread.
        super(Looper.getMainLooper());
        this.mContext = mContext;
        this.coreDispatcher = coreDispatcher;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == CoreServiceAPI.REQUEST_SUCCESS) {
            try {
                // The answer is stored before mqttConnect, so anything the connect reads from
                // CorePreferencesUtil already holds this answer.
                CorePreferencesUtil.getInstance().setServiceInfo(new JSONObject(msg.obj.toString()));
                coreDispatcher.mqttConnect();
                // Returning here skips the failure steps below; from this branch, only a
                // JSONException reaches them.
                return;
            } catch (JSONException e) {
                CommonLogger.log(getClass().getSimpleName(), "Registration answer : " + e.getMessage());
            }
        } else {
            CommonLogger.log(getClass().getSimpleName(), "Registration failed : " + msg.obj);
        }
        CommonDialogUtil.getInstance().closeLoginProgressDialog();
        coreDispatcher.mqttFail();
    }
}
