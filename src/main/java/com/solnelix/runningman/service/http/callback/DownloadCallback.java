package com.solnelix.runningman.service.http.callback;

import com.squareup.okhttp.Response;
import com.solnelix.runningman.service.http.file.FileProgressUtil;

import java.io.IOException;

/**
 * The asynchronous side of HttpUtil.download: reads the body through the progress callback, then
 * hands the (read) response to the wrapped callback, as the synchronous side returns it. A download
 * cancelled through the progress callback ends in doFailure, as a cancelled call does.
 */
public class DownloadCallback implements Callback {
    private Callback callback;
    private FileProgressCallback progressCallback;
    private Object tag;

    public DownloadCallback(Callback callback, FileProgressCallback progressCallback) {
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void doFailure(Exception e) {
        callback.doFailure(e);
    }

    public void inBackground(Response response) {
        try {
            if (FileProgressUtil.transfer(response.body().byteStream(), progressCallback, tag, null)) {
                callback.inBackground(response);
            } else {
                callback.doFailure(new IOException("Canceled"));
            }
        } catch (IOException e) {
            callback.doFailure(e);
        }
    }
}
