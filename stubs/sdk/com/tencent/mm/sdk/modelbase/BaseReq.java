/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (the SDK itself cannot be
 * had): a request sent through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The command this request carries (5: pay). */
    public abstract int getType();
}
