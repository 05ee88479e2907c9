/*
 * A content observer that reacts to SMS changes by querying the unread messages in the inbox,
 * newest first. It takes the first four-digit run in the newest one and writes it into the
 * verification code field of the screen chosen by the type given at construction. For registration
 * and password reset, focus then moves to the matching password field. Only the three-argument
 * constructor sets the activity that onChange reads. The callbacks do nothing until the observer
 * is registered with a content resolver.
 */
package com.solnelix.runningman.util;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.solnelix.runningman.ui.BaseActivity;
import com.solnelix.runningman.ui.FeedbackActivity;
import com.solnelix.runningman.ui.RegisterActivity;
import com.solnelix.runningman.ui.ResetPasswordActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsContentUtil extends ContentObserver {
    public final static String SMS_URI_INBOX = "content://sms/inbox";
    /**
     * These values select which screen class onChange casts the activity to, so type and activity
     * must agree or the cast throws ClassCastException.
     */
    public static final int REGISTER = 0;
    public static final int RESET_PASSWORD = 1;
    public static final int FEED_BACK = 2;

    private BaseActivity activity;
    private int type;

    public SmsContentUtil(Handler handler) {
        super(handler);
    }

    public SmsContentUtil(BaseActivity activity, Handler handler, int type){
        super(handler);
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Only unread rows (read=0) are returned, newest first, so moveToFirst lands on the latest
        // unread message.
        Cursor cursor = activity
                .getContentResolver()
                .query(Uri.parse(SMS_URI_INBOX),
                        new String[] { "body", "read", "date" }, "read=?",
                        new String[] { "0" }, "date desc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String smsBody = cursor.getString(cursor.getColumnIndex("body"));
                Log.i("rm","sms body received");
                // find() takes the first four consecutive digits anywhere in the body, so "code
                // 123456" yields "1234".
                Pattern    p = Pattern.compile("\\d{4}");
                Matcher m = p.matcher(smsBody);

                // With no four-digit run, or a type outside the three constants, the method does
                // nothing beyond closing the cursor.
                if(m.find())
                {
                    switch (type){
                        case REGISTER:
                            RegisterActivity registerActivity = (RegisterActivity)activity;
                            // The registration screen has two forms, and this flag picks which
                            // code and password fields receive the value.
                            if(registerActivity.isUserRegister){
                                registerActivity.validateCodeEditText.setText(m.group());
                                registerActivity.passwordEditText.requestFocus();
                            }else{
                                registerActivity.companyValidateCodeEditText.setText(m.group());
                                registerActivity.companyPasswordEditText.requestFocus();
                            }
                            break;
                        case RESET_PASSWORD:
                            ResetPasswordActivity resetPasswordActivity = (ResetPasswordActivity)activity;
                            resetPasswordActivity.validateCodeEditText.setText(m.group());
                            resetPasswordActivity.passwordEditText.requestFocus();
                            break;
                        case FEED_BACK:
                            FeedbackActivity feedbackActivity = (FeedbackActivity)activity;
                            feedbackActivity.validateCodeEditText.setText(m.group());
                            break;
                    }
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }
}
