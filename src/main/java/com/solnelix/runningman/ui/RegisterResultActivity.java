/*
 * Shows a logged-in user the result of their registration audit and sends them on from it. On
 * create and on each new intent, updateUI asks the user context to refresh from the server, and on
 * success updateUIData sets the icon, colour, message and title from the status. A receiver
 * registered in onCreate and unregistered in onDestroy redraws from the status already held when a
 * "login_user_info_update_complete" message arrives. The next button refreshes again and then
 * routes by status: complete info, wait, main screen, payment, or a disabled notice. Logout
 * empties the stored token and returns to the login screen.
 */
package com.solnelix.runningman.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.PayStatus;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.widget.FontIconView;
import com.solnelix.runningman.wxapi.WXPayEntryActivity;

/**
 * 注册与审核结果页
 *
 * Screen showing the result of registration and audit, refreshed from the user context on create,
 * on a new intent and on the "login_user_info_update_complete" broadcast.
 */
public class RegisterResultActivity extends RequireLoginActivity {
    private TextView titleTextView;
    private TextView contentTextView;
    private FontIconView statusFontIconView;
    private RegisterResultReceiver registerResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_result);
        // 不再有返回键
        actionBar.setDisplayHomeAsUpEnabled(false);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        contentTextView = (TextView)findViewById(R.id.contentTextView);
        statusFontIconView = (FontIconView)findViewById(R.id.statusFontIconView);
        findViewById(R.id.nextButton).setOnClickListener(this);
        // 接收信息
        registerResultReceiver = new RegisterResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
        // Passing RunningManReceiver.PERMISSION means only senders holding that permission can
        // deliver to this receiver. With a null scheduler, onReceive runs on the main thread, so
        // it may touch views directly. The matching unregisterReceiver is in onDestroy.
        registerReceiver(registerResultReceiver, intentFilter, RunningManReceiver.PERMISSION, null);
        // First server refresh; the views keep their layout defaults until it succeeds.
        updateUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch that reuses this instance does not call onCreate, so the status is refreshed
        // here as well.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.logoutButton ) {
            // Only the stored token is emptied here; the user context's own token is left as it
            // is.
            SPStorage.setToken(this, "");
            backActivity(LoginActivity.class, true);
        }
        // Every item, logout included, still goes on to the base handler.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.nextButton) {
            progressDialog.show();
            // The status is refetched before routing, so the choice follows the server's current
            // state rather than what is on screen.
            app.getUserContext().update(new RequestCallback() {
                @Override
                public void onFailure(Exception e) {
                    progressDialog.hide();
                    Toast.makeText(RegisterResultActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(Object result) {
                    progressDialog.hide();
                    if(app.getUserContext().getStatus() == PayStatus.NO_AUDIT) {
                        forwardActivity(CompleteInfoActivity.class);
                    } else if (app.getUserContext().getStatus() == PayStatus.AUDITING) {
                        Toast.makeText(RegisterResultActivity.this, "请等待审核通过", Toast.LENGTH_SHORT).show();
                    } else if (app.getUserContext().getStatus() == PayStatus.PASSED_NO_PAY) {
                        // PASSED_NO_PAY with a credit of exactly 0 skips payment and goes to
                        // MainActivity; any other value goes to WXPayEntryActivity.
                        if(app.getUserContext().getNeedPayCredit() == 0) {
                            // 无需支付
                            forwardActivity(MainActivity.class, true);
                        } else {
                            forwardActivity(WXPayEntryActivity.class, true);
                        }
                    } else if (app.getUserContext().getStatus() == PayStatus.AUDIT_NO_PASS) {
                        // 重新填写
                        forwardActivity(CompleteInfoActivity.class);
                    } else {
                        // 账号被禁用等
                        Toast.makeText(RegisterResultActivity.this, "账号已被禁用", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(registerResultReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not use the default finish and is handed to exitByTwoClick.
        exitByTwoClick();
    }

    public void updateUI() {
        // Called from onCreate and onNewIntent, both on the UI thread, so the runnable runs at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.getUserContext().update(new RequestCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(RegisterResultActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        updateUIData();
                    }
                });
            }
        });
    }

    public void updateUIData(){
        // Only AUDIT_NO_PASS, USER_DISABLE and AUDITING change the icon and message. For any other
        // status, such as NO_AUDIT, those views keep their previous content and only the title
        // changes.
        PayStatus status = app.getUserContext().getStatus();
        if(status == PayStatus.AUDIT_NO_PASS) {
            statusFontIconView.setTextColor(0xFFFF0000);
            statusFontIconView.setText(R.string.icon_wrong);
            contentTextView.setText("您的资料未审核通过，请重新完善资料。");
        } else if (status == PayStatus.USER_DISABLE) {
            statusFontIconView.setTextColor(0xFFFF0000);
            statusFontIconView.setText(R.string.icon_wrong);
            contentTextView.setText("您的账号已被禁用。");
        } else if (status == PayStatus.AUDITING) {
            statusFontIconView.setTextColor(0xFF00FF00);
            statusFontIconView.setText(R.string.icon_correct);
            contentTextView.setText("您的资料正在审核中，请耐心等待。");
        }
        // The title comes from the status name in every case, after the branch above.
        titleTextView.setText(status.getName());
    }

    public class RegisterResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch handles only "login_user_info_update_complete"; any other message is
            // logged and ignored. This path redraws without a server call, because the broadcast
            // signals that the user info has already been updated.
            String msgName = intent.getStringExtra("msg");
            Log.i("rm", "注册结果页收到消息：" + msgName);
            switch (msgName){
                case "login_user_info_update_complete":
                    // update ui
                    updateUIData();
                    break;
            }
        }
    }
}
