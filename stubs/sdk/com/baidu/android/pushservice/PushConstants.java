/*
 * Stand-in for the Baidu push SDK's com.baidu.android.pushservice.PushConstants (the SDK itself
 * cannot be had). Holds the login type the app starts push with, and the broadcast actions and
 * extras by which PushManager's answers and pushed messages reach PushMessageReceiver.
 */
package com.baidu.android.pushservice;

public class PushConstants {
    /** startWork logs in with an API key. */
    public static final int LOGIN_TYPE_API_KEY = 0;

    /** Answers to startWork/stopWork: extras EXTRA_METHOD, EXTRA_ERROR_CODE, EXTRA_CHANNEL_ID. */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    /** A pushed message: extras EXTRA_PUSH_MESSAGE and EXTRA_CUSTOM_CONTENT. */
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    /** 0 means success. */
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_PUSH_MESSAGE = "message";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
}
