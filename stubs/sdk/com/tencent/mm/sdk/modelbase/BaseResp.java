/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (the SDK itself cannot be
 * had): the answer handed to IWXAPIEventHandler.onResp.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    /** The command this answers (5: pay). */
    public abstract int getType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", errCode=" + errCode + "}";
    }
}
