/*
 * Saves and reads one push channel ID string in the app's default SharedPreferences, under a
 * single key.
 */
package com.solnelix.runningman.service.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BaiduPush {
    //唯一绑定ID值键
    private static final String PUSH_KEY = "push_bind_channel_id";

    /**
     * 获取百度推送绑定的唯一ID值
     *
     * @param context 上下文
     * @return ID值
     */
    public static String getBind(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no ID has been saved yet.
        String channelID = sp.getString(PUSH_KEY, "");
        return channelID;
    }

    /**
     * 设置百度推送绑定的唯一ID值
     *
     * @param context   上下文
     * @param channelID ID值
     */
    public static void setBind(Context context, String channelID) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PUSH_KEY, channelID);
        // commit writes synchronously and blocks the calling thread until the value is stored; its
        // boolean result is ignored.
        editor.commit();
    }
}
