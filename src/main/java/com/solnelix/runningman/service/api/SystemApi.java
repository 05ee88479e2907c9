/*
 * Declares uploading a file from a Bitmap or a file path, checking the app version for a platform,
 * and fetching promotions, each reporting through RequestCallback.
 */
package com.solnelix.runningman.service.api;

import android.graphics.Bitmap;

import com.solnelix.runningman.service.http.callback.RequestCallback;

public interface SystemApi {
    void upload(String token, String filename, Bitmap bitmap, RequestCallback callback);

    void upload(String token, String filename, String filePath, RequestCallback callback);

    void checkVersion(String version, String platform, RequestCallback callback);

    void promotion(String token, RequestCallback callback);
}
