/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (the SDK itself cannot be had). Sharing
 * goes through the platform's own chooser (see OnekeyShare), which holds nothing to stop.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void stopSDK(Context context) {
    }
}
