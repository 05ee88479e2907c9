/*
 * Bridges the push service into the app. startPush starts the service with the API key. The bind
 * and unbind answers pass the channel on to the server through PushApiImpl, using the token in
 * App's shared UserContext. Pushed messages become either app broadcasts through
 * RunningManReceiver.broadcast or a stored new-message flag. The channel id saved by
 * BaiduPush.setBind on bind is read back on unbind, so unbinding relies on an earlier successful
 * bind.
 */
package com.solnelix.runningman.service;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.solnelix.runningman.App;
import com.solnelix.runningman.service.api.impl.PushApiImpl;
import com.solnelix.runningman.service.storage.BaiduPush;
import com.solnelix.runningman.service.storage.SPStorage;

import org.json.JSONObject;

/**
 * Push receiver (declared in the manifest). The bind answer stores the channel and binds it to the
 * account, the unbind answer unbinds it. A pushed message's custom content is JSON with a type:
 * {"type":"order_change"}, {"type":"message"} (a new message) or
 * {"type":"stop_work","reason":"..."}.
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {
    //百度推送API Key
    private static final String API_KEY = "YOUR_BAIDU_PUSH_API_KEY";

    /**
     * 开启推送
     *
     * @param context 上下文
     */
    public static void startPush(Context context) {
        // The application context is passed so the push service holds no Activity.
        PushManager.startWork(context.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, API_KEY);
    }

    @Override
    public void onBind(Context context, int errorCode, String channelId) {
        Log.i("rm", "百度推送绑定结果:" + errorCode + " channelId:" + channelId);
        // A non-zero errorCode means the bind failed, so nothing is stored or sent to the server.
        if (errorCode != 0) {
            return;
        }
        BaiduPush.setBind(context, channelId);
        // The token is whatever UserContext holds at the moment the bind answer arrives.
        PushApiImpl.getInstance().bind(getToken(context), channelId, new RunningManReceiver.LogCallback("推送绑定"));
    }

    @Override
    public void onUnbind(Context context, int errorCode) {
        Log.i("rm", "百度推送解绑结果:" + errorCode);
        if (errorCode != 0) {
            return;
        }
        // The server is told which channel to drop using the id saved at bind time, since the
        // unbind answer carries none.
        PushApiImpl.getInstance().unbind(getToken(context), BaiduPush.getBind(context), new RunningManReceiver.LogCallback("推送解绑"));
    }

    @Override
    public void onMessage(Context context, String message, String customContent) {
        Log.i("rm", "收到推送消息:" + message + " " + customContent);
        try {
            // Non-JSON content, or content without a type, throws and is caught below, so a
            // malformed push is only logged.
            JSONObject content = new JSONObject(customContent);
            // A type not listed here falls through with no effect.
            switch (content.getString("type")) {
                case "order_change":
                    RunningManReceiver.broadcast(context, "order_change", null);
                    break;
                case "message":
                    // A new message only sets a stored flag; no broadcast is sent.
                    SPStorage.setNewMessage(context, true);
                    break;
                case "stop_work":
                    // optString with a null fallback leaves reason null when absent, and broadcast
                    // then adds no reason extra.
                    RunningManReceiver.broadcast(context, "stop_work", content.optString("reason", null));
                    break;
            }
        } catch (Exception e) {
            Log.i("rm", "解析推送消息异常:" + e.getMessage());
        }
    }

    private String getToken(Context context) {
        // Reads the token from the single UserContext that App keeps.
        return ((App) context.getApplicationContext()).getUserContext().getToken();
    }
}
