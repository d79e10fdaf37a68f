/*
 * Wires FTP upload results to an APIEventSubject and starts picture uploads. initializeDispatcher
 * builds an anonymous APIAbstractDispatcher whose messageHandler turns the beam-success code into
 * onDispatchSuccessful, with that code as a string. It turns the failure code into
 * onDispatchError(null) and ignores every other code. uploadFile creates a fresh pack file name
 * and hands the source path, that name and its full path to an UploadThread. The thread reports
 * through HiLearningHandler.
 */
package com.velnedor.hiLearningMobile.beam;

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

public class BeamPictureDispatcher{
    public void initializeDispatcher (Context context, APIEventSubject apiEventSubject){
        // The dispatcher is kept only in this local variable; the anonymous class captures
        // apiEventSubject for later callbacks.
        APIAbstractDispatcher apiAbstractDispatcher = new APIAbstractDispatcher(){

            @Override
            protected void messageHandler(Message msg) {
                // -80889: FTP upload succeeded, -70777: upload failed
                if (msg.what == FrontCommonInterface.MSG_UPLOAD_SUCCESS_BEAM) {
                    apiEventSubject.onDispatchSuccessful(String.valueOf(FrontCommonInterface.MSG_UPLOAD_SUCCESS_BEAM));
                } else if (msg.what == FrontCommonInterface.MSG_UPLOAD_FAILED) {
                    // The exception argument is null, so a subject must not read details from it.
                    apiEventSubject.onDispatchError(null);
                }

            }
        };
        // The dispatcher is passed to its own initialize method as the handler target.
        apiAbstractDispatcher.initialize(apiAbstractDispatcher);
    }

    public void uploadFile(int fileType, String srcPath){
        //create UploadFileName
        EBookUtilities.createPackFile();
        //將檔案上傳到FTP Server
        UploadThread uploadThread = new UploadThread(
                NetworkUtil.getInstance().getUploadFTPClient(),
                NetworkUtil.getInstance().getEbookClient(),
                HiLearningHandler.getInstance(),
                UploadTimerHandler.DEFAULT_TIMEOUT);

        // Reads the static PackFileName and PackFileFullPath that createPackFile has just set, so
        // the two calls must stay in this order. The work area is fixed at 1 here.
        uploadThread.setupInputData(UploadThread.FILE, 1,
                srcPath, EBookUtilities.PackFileName,
                EBookUtilities.PackFileFullPath, 0x2);
        // The upload runs on its own thread, and this method returns before it finishes.
        uploadThread.start();
    }

}
