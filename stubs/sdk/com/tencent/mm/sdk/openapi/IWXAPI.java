/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the SDK itself cannot be had).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /** Hands an answer carried by the intent to the handler; false when it carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
