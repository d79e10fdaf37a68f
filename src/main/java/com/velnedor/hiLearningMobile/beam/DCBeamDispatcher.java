/*
 * Sends files to the FTP server and reports the outcome to a subject. It registers itself as the
 * message handler in its constructor, so a dispatcher is ready to receive results as soon as it
 * exists. uploadFile creates a new pack file name and starts an UploadThread, which reports
 * through HiLearningHandler. messageHandler turns the numeric result codes into subject callbacks.
 * Each success callback carries its own code as a string, so the receiver can tell beam uploads
 * from DC uploads.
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

/**
 * FTP upload dispatcher for a single subject. The caller's workArea and dest are passed through,
 * and DC upload success is also reported.
 */
public class DCBeamDispatcher extends APIAbstractDispatcher{
    private Context context;
    private APIEventSubject<String> subject;

    public DCBeamDispatcher(Context context, APIEventSubject subject){
        // Registers this object with the base class as its own handler target. This happens before
        // the fields below are assigned.
        this.initialize(this);
        this.context = context;
        this.subject = subject;
    }

    //Upload to FTP
    public void uploadFile(int workArea, String srcPath, int dest){
        //create UploadFileName
        EBookUtilities.createPackFile();
        //將檔案上傳到FTP Server
        UploadThread uploadThread = new UploadThread(
                NetworkUtil.getInstance().getUploadFTPClient(),
                NetworkUtil.getInstance().getEbookClient(),
                HiLearningHandler.getInstance(),
                UploadTimerHandler.DEFAULT_TIMEOUT);
        // The caller's workArea and dest go to the thread unchanged. It also receives the pack
        // file name and path that createPackFile has just set, so that call must come first.
        uploadThread.setupInputData(UploadThread.FILE, workArea,
                srcPath, EBookUtilities.PackFileName,
                EBookUtilities.PackFileFullPath, dest);
        // Starts the upload in the background; the result arrives later through messageHandler.
        uploadThread.start();
    }

    /**
     * The codes are checked in turn, and the method returns after the first match. Codes that
     * match none of them are ignored.
     */
    @Override
    protected void messageHandler(Message msg) {

        // -80889: beam upload succeeded, -80888: DC upload succeeded, -70777: upload failed
        if (msg.what == FrontCommonInterface.MSG_UPLOAD_SUCCESS_BEAM) {
            subject.onDispatchSuccessful(String.valueOf(FrontCommonInterface.MSG_UPLOAD_SUCCESS_BEAM));
            return;
        }
        if (msg.what == FrontCommonInterface.MSG_UPLOAD_SUCCESS_DC) {
            subject.onDispatchSuccessful(String.valueOf(FrontCommonInterface.MSG_UPLOAD_SUCCESS_DC));
            return;
        }
        if (msg.what == FrontCommonInterface.MSG_UPLOAD_FAILED) {
            // Failures pass a null exception, so the receiver gets no error detail.
            subject.onDispatchError(null);
            return;
        }
    }
}
