/*
 * Base for dispatchers that register with the shared HiLearningHandler singleton, fetched once for
 * the class, and implement messageHandler to handle Messages.
 */
package com.velnedor.hiLearningMobile.util;

import android.os.Message;

public abstract class APIAbstractDispatcher {

    private static HiLearningHandler hiLearningHandler = HiLearningHandler.getInstance();

    public void initialize(APIAbstractDispatcher abstractDispatcher) {
        hiLearningHandler.registerDispatcher(abstractDispatcher);
    }

    protected abstract void messageHandler(Message msg);
}
