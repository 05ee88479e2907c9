package com.solnelix.runningman.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.MSMSendTimer;
import com.solnelix.runningman.util.SmsContentUtil;

/**
 * 重置密码界面
 *
 * Reset password screen: requests an SMS code, reads incoming SMS through a content observer, then
 * submits mobile, new password and code.
 */
public class ResetPasswordActivity extends BaseActivity {
    private EditText mobileEditText;
    public EditText passwordEditText;
    public EditText validateCodeEditText;
    public Button getValidateCodeButton;
    // 短信内容解析
    private SmsContentUtil smsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        mobileEditText = (EditText)findViewById(R.id.mobileEditText);
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        validateCodeEditText = (EditText)findViewById(R.id.validateCodeEditText);

        getValidateCodeButton = (Button)findViewById(R.id.getValidateCodeButton);
        getValidateCodeButton.setOnClickListener(this);
        // 创建短信监听器
        smsListener = new SmsContentUtil(this, new Handler(), SmsContentUtil.RESET_PASSWORD);

        // onCreate already runs on the UI thread, so this runnable runs at once; the cursor is
        // placed after the stored mobile number.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String mobile = SPStorage.getMobile(ResetPasswordActivity.this);
                mobileEditText.setText(mobile);
                mobileEditText.setSelection(mobile.length()); // 将光标移至文字末尾
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.getValidateCodeButton:
                // The number is trimmed here, so whitespace-only input counts as empty. The OK
                // path sends the text untrimmed.
                String mobile = mobileEditText.getText().toString().trim();
                if(mobile.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputMobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The countdown starts before the request and keeps running even if the request
                // fails.
                new MSMSendTimer(getValidateCodeButton).start();

                progressDialog.show();
                UserApiImpl.getInstance().getValidateCode(mobile, new RequestCallback(this) {
                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.hide();
                        Toast.makeText(ResetPasswordActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        progressDialog.hide();
                        Toast.makeText(ResetPasswordActivity.this, R.string.validateCodeSend, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.okButton ) {
            // Checks stop at the first empty field, and each one returns true without calling
            // super. For example, an empty code with an empty password shows only the code prompt.
            final String mobile = mobileEditText.getText().toString();
            final String password = passwordEditText.getText().toString();
            final String validateCode = validateCodeEditText.getText().toString();
            if (mobile.isEmpty()) {
                Toast.makeText(this, R.string.pleaseInputMobile, Toast.LENGTH_SHORT).show();
                return true;
            }
            if(validateCode.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return true;
            }
            if(password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                return true;
            }

            progressDialog.show();
            UserApiImpl.getInstance().resetPassword(mobile, password, validateCode, new RequestCallback(this) {
                @Override
                public void onFailure(Exception e) {
                    progressDialog.hide();
                    Toast.makeText(ResetPasswordActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.i("rm", "重置密码失败");
                }

                @Override
                public void onSuccess(Object result) {
                    progressDialog.hide();
                    Log.i("rm", "重置密码成功");
                    // The token is emptied in the user context, not in SPStorage, before the
                    // screen returns to login.
                    app.getUserContext().setToken("");
                    backActivity(LoginActivity.class, true);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            });
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }

        // The OK and home branches both still fall through to the base handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so each resume registers the observer once.
        getContentResolver().unregisterContentObserver(smsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(
                Uri.parse("content://sms"), true, smsListener);
    }
}
