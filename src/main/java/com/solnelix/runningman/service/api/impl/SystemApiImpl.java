/*
 * Uploads files and runs system queries against the service through one session built with an
 * Accept header. Both upload overloads wrap their data in an UploadData under the "file" key and
 * send it to files/upload; checkVersion and promotion issue GETs. Every method sets the callback
 * on the session before sending and routes any exception to callback.doFailure.
 */
package com.solnelix.runningman.service.api.impl;

import android.graphics.Bitmap;

import com.solnelix.runningman.service.api.SystemApi;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.http.file.UploadData;
import com.solnelix.runningman.service.http.session.Session;
import com.solnelix.runningman.service.http.session.SessionImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemApiImpl implements SystemApi {
    private static SystemApiImpl ourInstance = new SystemApiImpl();
    /**
     * Private, so nothing outside this class can change which session the singleton uses.
     */
    private Session session;

    public static SystemApiImpl getInstance() {
        return ourInstance;
    }

    public SystemApiImpl() {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Accept", "application/x-www-form-urlencoded");
        this.session = new SessionImpl("https://app.delivery.example/cos");
        this.session.setHeaders(headers);
    }

    @Override
    public void upload(String token, String filename, Bitmap bitmap,
                       RequestCallback callback)  {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole bitmap is compressed to JPEG at quality 100 into memory and re-read as a
            // stream, so memory use grows with image size; a null bitmap throws here and ends in
            // doFailure.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            InputStream is = new ByteArrayInputStream(baos.toByteArray());
            // The filename fills the second UploadData argument, and no progress callback is
            // given.
            params.put("file", new UploadData(is, filename, null));

            this.session.setCallback(callback);
            this.session.upload("files/upload", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void upload(String token, String filename, String filePath,
                       RequestCallback callback)  {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);

            // Streams straight from disk; a missing path throws FileNotFoundException before any
            // request and reaches doFailure.
            params.put("file", new UploadData(new FileInputStream(filePath), filename, null));

            this.session.setCallback(callback);
            this.session.upload("files/upload", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void checkVersion(String version, String platform, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // No token is sent; only version and platform make up the request.
            params.put("version", version);
            params.put("platform", platform);

            this.session.setCallback(callback);
            this.session.get("version/check", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void promotion(String token, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);

            this.session.setCallback(callback);
            this.session.get("promotion/list", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }
}
