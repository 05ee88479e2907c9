/*
 * Common base for the app's activities. onCreate turns on the action bar's up button, registers
 * the activity with the App object and builds the shared progress dialog; onDestroy unregisters it
 * and dismisses the dialog. Subclasses must call super.onCreate before touching app or
 * progressDialog, since both are assigned there. Navigation helpers start another activity with
 * slide animations (forward enters from the right, back from the left) and log the activity list.
 * There is also a double-press exit, dialing a phone number and forced portrait orientation on
 * each resume.
 */
package com.solnelix.runningman.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solnelix.runningman.App;
import com.solnelix.runningman.R;
import com.solnelix.runningman.widget.CustomProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected static final int EDIT_TEXT_RESULT_CODE = 101;
    protected static final String EDIT_TEXT_VALUE_KEY = "editTextValue";
    protected CustomProgressDialog progressDialog = null;
    protected ActionBar actionBar;
    public App app;
    /**
     * Static, so it is shared by every activity in the process; it stays true for two seconds
     * after the first exit press.
     */
    private static boolean isExit = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("rm", "Activity ID:" + this.getClass().getName() + "[" + this.hashCode() + "]");
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The cast requires the manifest's Application class to be App.
        app = (App) this.getApplication();
        app.addActivity(this);
        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Relies on app having been set in onCreate.
        app.removeActivity(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        // 不随重力感应改变屏幕方向
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    /**
     * Empty default, so subclasses can register this as a click listener and override only what
     * they need.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 正向跳转Activity
     *
     * @param tarActivity 目标Activity
     */
    public void forwardActivity(Class<?> tarActivity) {
        Intent intent = new Intent();
        intent.setClass(this, tarActivity);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        app.printActivities();
    }

    /**
     * 正向跳转Activity
     *
     * @param tarActivity    目标Activity
     * @param finishActivity 是否结束自身Activity，为true时结束自身Activitiy
     */
    public void forwardActivity(Class<?> tarActivity, boolean finishActivity) {
        Intent intent = new Intent();
        intent.setClass(this, tarActivity);
        // finish only schedules destruction, so the target activity still starts on the next line.
        if (finishActivity) {
            this.finish();
        }
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        app.printActivities();
    }

    /**
     * 反向跳转Activity
     *
     * @param tarActivity 目标Activity
     */
    public void backActivity(Class<?> tarActivity) {
        Intent intent = new Intent();
        intent.setClass(this, tarActivity);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        app.printActivities();
    }

    /**
     * 反向跳转Activity
     *
     * @param tarActivity    目标Activity
     * @param finishActivity 是否结束自身Activity，为true时结束自身Activitiy
     */
    public void backActivity(Class<?> tarActivity, boolean finishActivity) {
        Intent intent = new Intent();
        intent.setClass(this, tarActivity);
        if (finishActivity) {
            this.finish();
        }
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        app.printActivities();
    }

    /**
     * 关闭当前Activity，反向过场动画
     */
    protected void back() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * 通过两次点击回退退出
     */
    protected void exitByTwoClick() {
        // Example: a press at 0 ms shows the toast and arms the flag; a second press before 2000
        // ms finishes all activities, while one after the timer has reset the flag only shows the
        // toast again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, R.string.exitTips, Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            app.finishActivities();
        }
    }

    /**
     * 客服拨打电话
     *
     * @param tel 客服电话
     */
    protected void ringUp(String tel) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Uri uri = Uri.parse(String.format("tel:%s", tel));
        Intent serviceTelIntent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(serviceTelIntent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
