/*
 * Stand-in for the Alipay SDK's com.alipay.android.app.util.Utils (the SDK itself cannot be had):
 * whether the Alipay client is installed.
 */
package com.alipay.android.app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    public static boolean isExistClient(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
