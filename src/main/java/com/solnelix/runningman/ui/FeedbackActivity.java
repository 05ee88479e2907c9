/*
 * Collects a phone number and feedback text and sends them to the server through UserApiImpl, then
 * clears the form and shows a toast once the server accepts them. A separate button asks the
 * server to send a verification code to the entered number. That request starts a countdown on the
 * button and shows the shared progress dialog until a callback arrives. While the activity is in
 * the foreground, smsListener watches the SMS content provider: it is registered in onResume and
 * unregistered in onPause. Both back paths lead to SettingsActivity.
 */
package com.solnelix.runningman.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.util.MSMSendTimer;
import com.solnelix.runningman.util.SmsContentUtil;
import com.solnelix.runningman.util.TextUtil;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    private EditText mobileEditText;
    private EditText contentEditText;
    /**
     * The submit path reads only the mobile and content fields; this field is just cleared after a
     * successful submit.
     */
    public EditText validateCodeEditText;
    private Button getValidateCodeButton;
    /**
     * Created once in onCreate and reused for every onResume/onPause registration cycle.
     */
    private SmsContentUtil smsListener;

    /**
     * 获取主页面UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载主页面UI
        setContentView(R.layout.activity_feedback);
        mobileEditText = (EditText) findViewById(R.id.mobileEditText);
        mobileEditText.setHint(TextUtil.getEditHint("请输入手机号码"));
        contentEditText = (EditText) findViewById(R.id.contentEditText);
        contentEditText.setHint(TextUtil.getEditHint("请输入要反馈的内容"));
        validateCodeEditText = (EditText) findViewById(R.id.validateCodeEditText);
        validateCodeEditText.setHint(TextUtil.getEditHint("请输入验证码"));
        getValidateCodeButton = (Button) findViewById(R.id.getValidateCodeButton);
        // The activity itself is the click listener for both buttons; onClick tells them apart by
        // view id.
        getValidateCodeButton.setOnClickListener(this);
        findViewById(R.id.submitButton).setOnClickListener(this);
        // The Handler is created on the main thread here, so anything posted to it runs on the UI
        // thread.
        smsListener = new SmsContentUtil(this, new Handler(), SmsContentUtil.FEED_BACK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 提交按钮
            case R.id.submitButton:
                // Unlike getValidateCode, the number is not trimmed here, so a value of only
                // spaces passes the empty check and is sent as typed.
                String mobile = mobileEditText.getText().toString();
                if (mobile.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputMobile, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String content = contentEditText.getText().toString();
                    if (content.isEmpty()) {
                        Toast.makeText(this, "请输入要反馈的内容", Toast.LENGTH_SHORT).show();
                    } else {
                        UserApiImpl.getInstance().feedback(mobile, content,
                                new RequestCallback(this) {

                                    @Override
                                    public void onFailure(Exception e) {
                                        Toast.makeText(FeedbackActivity.this, e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(Object obj) {
                                        // All three fields are cleared on success, including the
                                        // verification code, so the form is ready for a new entry.
                                        mobileEditText.setText("");
                                        contentEditText.setText("");
                                        validateCodeEditText.setText("");
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submitSuccess,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                });
                    }
                }
                break;
            case R.id.getValidateCodeButton:
                getValidateCode();
                break;
        }
    }

    /**
     * 重写onBackPressed方法，实现手机返回按钮触发的事件
     */
    @Override
    public void onBackPressed() {
        backActivity(SettingsActivity.class);
    }

    /**
     * 重写onOptionsItemSelected方法，实现标题上的返回按钮触发的事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(SettingsActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the observer stops receiving SMS changes
        // once the activity is no longer in the foreground.
        getContentResolver().unregisterContentObserver(smsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
                smsListener);
    }

    /**
     * 获取验证码
     */
    private void getValidateCode() {
        String mobile = mobileEditText.getText().toString().trim();
        if (mobile.isEmpty()) {
            Toast.makeText(this, R.string.pleaseInputMobile, Toast.LENGTH_SHORT).show();
            return;
        }
        // The countdown starts before the request is sent, so the button enters its timer state
        // even if the request later fails.
        new MSMSendTimer(getValidateCodeButton).start();
        // The progressDialog inherited from the base activity is hidden in both callbacks, so it
        // never stays up after a reply.
        progressDialog.show();
        UserApiImpl.getInstance().getValidateCode(mobile, new RequestCallback(this) {

            @Override
            public void onFailure(Exception e) {
                progressDialog.hide();
                Toast.makeText(FeedbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onSuccess(Object obj) {
                progressDialog.hide();
                Toast.makeText(FeedbackActivity.this, R.string.validateCodeSend,
                        Toast.LENGTH_LONG).show();
            }

        });
    }

}
