/*
 * Stand-in for the Alipay SDK's com.alipay.android.app.sdk.AliPay (the SDK itself cannot be had).
 * This is billing, so it answers unpaid: there is no Alipay to pay in. pay answers, in Alipay's
 * result string form, with resultStatus nextResultStatus, "6001" (the user cancelled) unless a
 * test sets it; "9000" would be paid.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    /** For tests only (the app never sets it): the resultStatus the next pay answer carries. */
    public static String nextResultStatus = "6001";

    public AliPay(Activity activity, Handler handler) {
    }

    /** Blocks like the real call; run it off the main thread. */
    public String pay(String orderInfo) {
        String status = nextResultStatus;
        String memo = "9000".equals(status) ? "支付成功" : "6001".equals(status) ? "用户中途取消" : "支付失败";
        String result = "9000".equals(status) ? orderInfo : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
