/*
 * Connects upload results and upload starts to an APIEventSubject. initializeDispatcher builds an
 * anonymous APIAbstractDispatcher, and its handler maps two message codes to the subject's
 * callbacks. An upload-failed message becomes onDispatchError(null). A DC upload-success message
 * becomes onDispatchSuccessful, carrying that code as a string. uploadFile is separate: it creates
 * the pack file, then starts an UploadThread that sends the file with the shared network clients.
 * The two methods share no fields.
 */
package com.velnedor.hiLearningMobile.dc;

import android.content.Context;
import android.os.Message;

import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.util.APIAbstractDispatcher;
import com.velnedor.hiLearningMobile.util.EBookUtilities;
import com.velnedor.hiLearningMobile.util.FrontCommonInterface;
import com.velnedor.hiLearningMobile.util.HiLearningHandler;
import com.velnedor.hiLearningMobile.util.NetworkUtil;
import com.velnedor.hiLearningMobile.util.UploadThread;
import com.velnedor.hiLearningMobile.util.UploadTimerHandler;

public class DCPictureDispatcher {
    public void initializeDispatcher(final Context context, final APIEventSubject apiEventSubject) {
        APIAbstractDispatcher apiAbstractDispatcher = new APIAbstractDispatcher() {
            @Override
            protected void messageHandler(Message message) {
                if (message.what == FrontCommonInterface.MSG_UPLOAD_FAILED) {
                    // Failure carries no exception, so every subject must accept a null argument
                    // here.
                    apiEventSubject.onDispatchError(null);
                } else if (message.what == FrontCommonInterface.MSG_UPLOAD_SUCCESS_DC) {
                    apiEventSubject.onDispatchSuccessful(String.valueOf(FrontCommonInterface.MSG_UPLOAD_SUCCESS_DC));
                }
            }
        };

        // The dispatcher passes itself to initialize. The local variable goes out of scope, so the
        // instance lives on only through what initialize keeps.
        apiAbstractDispatcher.initialize(apiAbstractDispatcher);
    }

    public void uploadFile(int workArea, String srcPath) {
        // createPackFile runs before PackFileName and PackFileFullPath are read as arguments on
        // the next lines.
        EBookUtilities.createPackFile();

        // The thread gets the shared FTP and ebook clients, the shared HiLearningHandler and the
        // default upload timeout.
        UploadThread thread = new UploadThread(NetworkUtil.getInstance().getUploadFTPClient(), NetworkUtil.getInstance().getEbookClient(), HiLearningHandler.getInstance(), UploadTimerHandler.DEFAULT_TIMEOUT);
        thread.setupInputData(UploadThread.FILE, workArea, srcPath, EBookUtilities.PackFileName, EBookUtilities.PackFileFullPath, 1);
        thread.start();
    }

}
