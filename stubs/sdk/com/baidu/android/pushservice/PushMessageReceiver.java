/*
 * Stand-in for the Baidu push SDK's receiver base class (the SDK itself cannot be had). Turns the
 * broadcasts of PushManager (ACTION_RECEIVE: bind/unbind answers) and of whatever delivers a push
 * message (ACTION_MESSAGE) into callbacks. The subclass must be declared in the manifest with an
 * intent-filter on both actions.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushConstants.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE),
                    intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
        } else if (PushConstants.ACTION_RECEIVE.equals(intent.getAction())) {
            int errorCode = intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0);
            String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
            if (PushConstants.METHOD_BIND.equals(method)) {
                onBind(context, errorCode, intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID));
            } else if (PushConstants.METHOD_UNBIND.equals(method)) {
                onUnbind(context, errorCode);
            }
        }
    }

    /** Answer to startWork; errorCode 0 means bound to channelId. */
    public abstract void onBind(Context context, int errorCode, String channelId);

    /** Answer to stopWork; errorCode 0 means unbound. */
    public abstract void onUnbind(Context context, int errorCode);

    /** A pushed message: its text and its custom content (a JSON string). */
    public abstract void onMessage(Context context, String message, String customContent);
}
