/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPIEventHandler (the SDK itself
 * cannot be had): told of requests and answers found by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
