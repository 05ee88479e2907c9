package com.solnelix.runningman.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.UserApiImpl;

/**
 * 关于我们，显示服务器上的网页
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The agreement screen shows its page in the same layout.
        setContentView(R.layout.activity_about);
        WebView pageWebView = (WebView) findViewById(R.id.pageWebView);
        pageWebView.loadUrl(getPageUrl());
    }

    /**
     * 要显示的网页地址
     */
    protected String getPageUrl() {
        return UserApiImpl.getInstance().aboutMe();
    }

    /**
     * Opened from more than one screen, so back returns to whichever opened it.
     */
    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            back();
        }
        return super.onOptionsItemSelected(item);
    }
}
