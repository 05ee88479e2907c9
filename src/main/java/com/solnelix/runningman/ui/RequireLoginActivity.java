/*
 * Base for screens that need a login. After the base setup, a null or empty token in the user
 * context starts LoginActivity with "isReturn" set and a left-to-right transition. This activity
 * is not finished, so a subclass's onCreate goes on running after the redirect.
 */
package com.solnelix.runningman.ui;

import android.content.Intent;
import android.os.Bundle;

import com.solnelix.runningman.R;

/**
 * 必须先登录的界面
 */
public class RequireLoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 判断是否已经登录
        String token = app.getUserContext().getToken();
        if(token == null || token.isEmpty()) {
            // 没有登录
            Intent intent = new Intent();
            // 设置过场动画标识
            intent.putExtra("isReturn", true);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            // activity跳转
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }
}
