/*
 * Registers or removes a push user id for an account by posting token and push_user_id to
 * user/bind or user/unbind through one session built with an Accept header. The callback is stored
 * on the session before each post, and any exception while building or starting the request goes
 * to callback.doFailure. A static instance is created when the class loads.
 */
package com.solnelix.runningman.service.api.impl;

import com.solnelix.runningman.service.api.PushApi;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.http.session.Session;
import com.solnelix.runningman.service.http.session.SessionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushApiImpl implements PushApi{
    private static PushApiImpl ourInstance = new PushApiImpl();
    Session session;

    public static PushApiImpl getInstance() {
        return ourInstance;
    }

    public PushApiImpl() {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Accept", "application/x-www-form-urlencoded");
        this.session = new SessionImpl("https://app.delivery.example/cos");
        this.session.setHeaders(headers);
    }

    @Override
    public void bind(String token, String pushUserId, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("push_user_id", pushUserId);

            // Same order as elsewhere: the callback goes on the session first, then the POST is
            // sent.
            this.session.setCallback(callback);
            this.session.post("user/bind", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void unbind(String token, String pushUserId, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("push_user_id", pushUserId);

            this.session.setCallback(callback);
            this.session.post("user/unbind", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }
}
