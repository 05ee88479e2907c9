/*
 * Stand-in for the Alipay SDK's com.alipay.android.app.sdk.AliPay (the SDK itself cannot be had).
 * This is billing, so it answers unpaid: there is no Alipay to pay in. pay answers, in Alipay's
 * result string form, with resultStatus "6001" (the user cancelled); "9000" would be paid.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    public AliPay(Activity activity, Handler handler) {
    }

    /** Blocks like the real call; run it off the main thread. */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
