/*
 * A dispatcher that registers itself when constructed. It forwards only message code 51002 to its
 * subject, as a success carrying that same code, and drops every other message.
 */
package com.velnedor.hiLearningMobile.gallery;

import android.os.Message;

import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.util.APIAbstractDispatcher;

public class GalleryDispatcher extends APIAbstractDispatcher {
    private APIEventSubject<Integer> subject;

    public GalleryDispatcher(APIEventSubject<Integer> subject) {
        this.initialize(this);
        this.subject = subject;
    }

    @Override
    protected void messageHandler(Message message) {
        if (message.what == 51002) {
            subject.onDispatchSuccessful(51002);
        }
    }
}
