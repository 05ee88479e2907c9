/*
 * Static getters and setters over the private "running_man" preferences file for the new-version
 * flag, new-message flag and ID, at-work status, first-launch flag, mobile number and token. Each
 * call opens the preferences itself and each setter commits synchronously. Every key is a literal
 * repeated in its getter and its setter, so renaming one means changing both, or stored values
 * will no longer be found.
 */
package com.solnelix.runningman.service.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SPStorage {
    /**
     * 获取是否有新版本发布
     *
     * @param context 上下文
     * @return 是否有新版本发布
     */
    public static boolean getNewVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return sp.getBoolean("isHasNewVersion", false);
    }

    /**
     * 设置是否有新版本发布
     *
     * @param context    上下文
     * @param newVersion 是否有新版本发布
     */
    public static void setNewVersion(Context context, boolean newVersion) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isHasNewVersion", newVersion);
        editor.commit();
    }

    /**
     * 获取是否有新消息
     *
     * @param context 上下文
     * @return 是否有新消息
     */
    public static boolean getNewMessage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        return sp.getBoolean("isHasNewMessage", false);
    }

    /**
     * 设置是否有新消息
     *
     * @param context    上下文
     * @param newMessage 是否有新消息
     */
    public static void setNewMessage(Context context, boolean newMessage) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isHasNewMessage", newMessage);
        editor.commit();
    }

    /**
     * 获取新消息ID
     *
     * @param context 上下文
     * @return 新消息ID
     */
    public static int getNewMessageId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        // The ID is stored as an int under its own key and is 0 until a setter has written it.
        return sp.getInt("isHasNewMessageId", 0);
    }

    /**
     * 设置新消息ID
     *
     * @param context 上下文
     * @param id      新消息ID
     */
    public static void setNewMessageId(Context context, int id) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("isHasNewMessageId", id);
        // commit blocks until the write is done, so these setters should not run where a short
        // stall matters.
        editor.commit();
    }

    /**
     * 获取当前工作情况
     *
     * @param context 上下文
     * @return 是否在上班
     */
    public static boolean isAtWork(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        return sp.getBoolean("isAtWork", false);
    }

    /**
     * 设置工作情况
     *
     * @param context 上下文
     * @param atWork  当前是否上班
     */
    public static void setWorkStatus(Context context, boolean atWork) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isAtWork", atWork);
        editor.commit();
    }

    /**
     * 判断是否第一次进入App
     *
     * @param context 上下文
     * @return 是否第一次进入App
     */
    public static boolean isFirstIn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reports a first entry until setIsNotFirstIn runs.
        return sp.getBoolean("isFirstIn", true);
    }

    /**
     * 设置不是第一次进入App
     *
     * @param context 上下文
     */
    public static void setIsNotFirstIn(Context context) {
        // Only false is ever written here; nothing in this class sets the flag back to true.
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isFirstIn", false);
        editor.commit();
    }

    /**
     * 设置手机号
     *
     * @param context 上下文
     * @param mobile  手机号码
     */
    public static void setMobile(Context context, String mobile) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("mobile", mobile);
        editor.commit();
    }

    /**
     * 获取手机号
     *
     * @param context 上下文
     * @return 手机号码
     */
    public static String getMobile(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        // Gives an empty string when no number has been stored.
        return sp.getString("mobile", "");
    }

    /**
     * 获取Token值
     *
     * @param context 上下文
     * @return Token值
     */
    public static String getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        // Gives an empty string when no token has been saved, so callers must check for that
        // rather than for null.
        return sp.getString("token", "");
    }

    /**
     * 设置Token
     *
     * @param context 上下文
     * @param token   Token值
     */
    public static void setToken(Context context, String token) {
        SharedPreferences sp = context.getSharedPreferences("running_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.commit();
    }
}
