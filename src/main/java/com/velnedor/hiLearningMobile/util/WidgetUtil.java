/*
 * Holds one lazily created shared instance with a reusable Toast and the roster widgets.
 * initializeUIWidget must run before displayHintMessage because the toast is only built there, and
 * each getter returns null until its widget has been built.
 */
package com.velnedor.hiLearningMobile.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.velnedor.commonutils.utils.UIHelper;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.login.CommonInterface;
import com.velnedor.hiteachclient.widget.RosterAuthenticationWidget;
import com.velnedor.hiteachclient.widget.RosterSettingWidget;

public class WidgetUtil {
    private Toast toastMessage;
    private RosterSettingWidget rosterSettingWidget;
    private static WidgetUtil instance = null;
    private RosterAuthenticationWidget rosterAuthenticationWidget;

    public static WidgetUtil getInstance() {
        if (instance == null) {
            instance = new WidgetUtil();
        }
        return instance;
    }

    public void initializeUIWidget(Context context) {
        toastMessage = Toast.makeText(ApplicationContextUtil.getContext(), null, Toast.LENGTH_SHORT);
        toastMessage.setGravity(Gravity.BOTTOM, 0, 0);
        UIHelper.adjustToastTextSize(toastMessage, 22f);
        rosterAuthenticationWidget = new RosterAuthenticationWidget(HiLearningMiniUtil.getInstance());
    }

    /**
     * Builds a new RosterSettingWidget on every call, replacing the one getRosterSettingWidget
     * returns, and asks it for the roster list from the saved server IP.
     */
    public void getRosterList() {
        rosterSettingWidget = new RosterSettingWidget(HiLearningMiniUtil.getInstance(), null, null, null, CommonInterface.MSG_SENDER_AUTHENTICATION_PAGE, PreferencesUtil.getInstance().getDebugMode());
        rosterSettingWidget.setRosterListItemFieldResID(R.id.configSID, R.id.configGID);
        rosterSettingWidget.getRosterList(PreferencesUtil.getInstance().getServerIP());
    }

    public RosterSettingWidget getRosterSettingWidget() { return rosterSettingWidget; }
    public RosterAuthenticationWidget getRosterAuthenticationWidget() { return rosterAuthenticationWidget; }

    /**
     * Reuses the single toast, so a new hint replaces the text of one that is still showing.
     * position is a Gravity value that overrides the BOTTOM set at setup.
     */
    public void displayHintMessage(String hintMessage, int position) {
        toastMessage.setText(hintMessage);
        toastMessage.setGravity(position, 0, 0);
        toastMessage.show();
    }
}
