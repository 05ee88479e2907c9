/*
 * Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushManager (the SDK itself
 * cannot be had). There is no push service behind it: startWork answers at once with a bind result
 * carrying a fresh channel id, stopWork with an unbind result. Both answers are broadcast to this
 * app's own package with PushConstants.ACTION_RECEIVE, where PushMessageReceiver turns them into
 * onBind/onUnbind.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent answer = answer(context, PushConstants.METHOD_BIND);
        answer.putExtra(PushConstants.EXTRA_CHANNEL_ID, UUID.randomUUID().toString());
        context.sendBroadcast(answer);
    }

    public static void stopWork(Context context) {
        context.sendBroadcast(answer(context, PushConstants.METHOD_UNBIND));
    }

    private static Intent answer(Context context, String method) {
        Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushConstants.EXTRA_METHOD, method);
        intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
        return intent;
    }
}
