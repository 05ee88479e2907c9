package com.solnelix.runningman.ui;

import android.os.Bundle;
import android.view.View;

import com.solnelix.runningman.R;

/**
 * 首次启动时选择登录或注册
 */
public class LoginAndRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_and_register);
        // The first screen of a new install has nothing to go up to.
        actionBar.setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.registerButton).setOnClickListener(this);
    }

    /**
     * Login and register both come back here through backActivity, which starts a fresh choice
     * screen, so this one is finished when leaving.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton:
                forwardActivity(LoginActivity.class, true);
                break;
            case R.id.registerButton:
                forwardActivity(RegisterActivity.class, true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitByTwoClick();
    }
}
