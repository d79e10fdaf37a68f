/*
 * Downloads each page in a map of local names to blob keys into the pagepush folder, starting one
 * BlobAPI per entry. The endpoint, SAS token and group number come from CorePreferencesUtil. The
 * loop runs on AsyncTask's background thread, and each BlobAPI receives the handler passed to the
 * constructor.
 */
package com.velnedor.hiLearningMobile.util;

import android.os.AsyncTask;
import android.os.Handler;

import com.velnedor.coreservicelib.coreservice.BlobAPI;
import com.velnedor.hiLearningMobile.coreUtil.CorePreferencesUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageDownloaderTask extends AsyncTask<Void, Void, Void> {

    private BlobAPI blobAPI;
    private Handler blobHandler;
    LinkedHashMap<String, String> pageListMap;
    public ImageDownloaderTask(Handler handler, LinkedHashMap<String, String> pageListMap) {
        this.blobHandler = handler;
        this.pageListMap = pageListMap;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // LinkedHashMap iterates in insertion order, so downloads are started in the order the
        // pages were added.
        for (Map.Entry<String, String> entry : pageListMap.entrySet()) {
            String downloadFileName = "/sdcard/HiLearningMobile/pagepush/" + entry.getKey().toString();
            String key = entry.getValue().toString();

            try {
                // The URI is the endpoint followed directly by the SAS token. If that text is
                // malformed, only this entry is skipped and the loop continues.
                blobAPI = new BlobAPI(blobHandler, new URI(CorePreferencesUtil.getInstance().getBlobEndpoint() + CorePreferencesUtil.getInstance().getBlobSasToken()), "DOWNLOAD", CorePreferencesUtil.getInstance().getGroupNum(), downloadFileName, key);
                // The field keeps only the most recently started BlobAPI.
                blobAPI.start();

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
