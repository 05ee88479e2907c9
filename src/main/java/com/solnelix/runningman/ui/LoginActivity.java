/*
 * Signs a user in with a phone number and password. On success it loads the server response into
 * the application's user context, starts push messaging and stores the session token. The submit
 * button starts disabled, and a TextWatcher on both fields enables it once each has non-blank
 * text; the phone field is prefilled from SPStorage. After login, an isReturn extra of true simply
 * closes this screen. Otherwise the user goes to MainActivity or RegisterResultActivity depending
 * on pay status.
 */
package com.solnelix.runningman.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.BaiduPushMessageReceiver;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.PayStatus;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.TextUtil;
import com.solnelix.runningman.widget.FontIconEditText;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    private EditText mobileEditText;
    private EditText passwordEditText;
    private Button loginSubmitButton;

    /**
     * Set in login at submit time; they hold the values actually sent, after the phone number is
     * normalised.
     */
    private String mobile;
    private String password;
    /**
     * Kept from onCreate so the success callback can read the isReturn extra later.
     */
    private Intent intent;

    /**
     * 获取登录页面UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载登录页面UI
        setContentView(R.layout.activity_login);
        intent = getIntent();

        mobileEditText = (FontIconEditText) findViewById(R.id.mobileEditText);
        mobileEditText.setHint(TextUtil.getEditHint("手机号码"));
        mobileEditText.addTextChangedListener(textWatcher);
        passwordEditText = (FontIconEditText) findViewById(R.id.passwordEditText);
        passwordEditText.setHint(TextUtil.getEditHint("登录密码"));
        passwordEditText.addTextChangedListener(textWatcher);
        loginSubmitButton = (Button) findViewById(R.id.loginSubmitButton);
        // Starts disabled; textWatcher enables it once both fields hold text.
        loginSubmitButton.setEnabled(false);
        loginSubmitButton.setOnClickListener(this);
        findViewById(R.id.loginForgetPasswordTextView).setOnClickListener(this);

        // 加载注册页面的手机号码
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String mobile = SPStorage.getMobile(LoginActivity.this);
                mobileEditText.setText(mobile);
                // Moves the cursor to the end of the prefilled number; this needs
                // SPStorage.getMobile to return a non-null string.
                mobileEditText.setSelection(mobile.length());
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 登录按钮
            case R.id.loginSubmitButton:
                login();
                break;
            case R.id.loginForgetPasswordTextView:
                forwardActivity(ResetPasswordActivity.class);
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String mobile = mobileEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString().trim();
            // Both trimmed values must be non-empty, so a field of only spaces does not count;
            // this watcher only ever enables the button.
            if ((mobile.length() > 0) && (password.length() > 0)) {
                loginSubmitButton.setEnabled(true);
            }
        }

    };

    /**
     * 登录
     */
    private void login() {
        // Removes spaces anywhere in the number, so "12 34" becomes "1234"; the password is taken
        // exactly as typed, untrimmed.
        mobile = mobileEditText.getText().toString().trim().replace(" ", "");
        password = passwordEditText.getText().toString();
        if (mobile.isEmpty()) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        UserApiImpl.getInstance().login(mobile, password, new RequestCallback(this) {

            @Override
            public void onFailure(Exception e) {
                progressDialog.hide();
                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Object obj) {
                progressDialog.hide();
                // The user context must be loaded from the response first, because the token and
                // pay status read below come from it.
                app.getUserContext().load((JSONObject) obj);
                BaiduPushMessageReceiver.startPush(LoginActivity.this);
                SPStorage.setToken(LoginActivity.this, app.getUserContext().getToken());
                // When the caller set isReturn, the activity just finishes with a left-to-right
                // slide back to that caller instead of opening a new screen.
                if (intent.getBooleanExtra("isReturn", false)) {
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                } else {
                    // Only a PASSED_NO_PAY status with a needPayCredit of exactly 0 goes to
                    // MainActivity. Any other status, or a non-zero credit, goes to
                    // RegisterResultActivity.
                    if ((app.getUserContext().getStatus() == PayStatus.PASSED_NO_PAY) && (app.getUserContext().getNeedPayCredit() == 0)) {
                        forwardActivity(MainActivity.class, true);
                    } else {
                        forwardActivity(RegisterResultActivity.class, true);
                    }
                }
            }
        });
    }

    /**
     * 重写onBackPressed方法，实现手机返回按钮触发的事件
     */
    @Override
    public void onBackPressed() {
        backActivity(LoginAndRegisterActivity.class);
    }

    /**
     * 重写onOptionsItemSelected方法，实现标题上的返回按钮触发的事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(LoginAndRegisterActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

}
