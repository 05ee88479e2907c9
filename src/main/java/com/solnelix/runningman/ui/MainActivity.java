/*
 * Shows the logged-in courier's profile, the work on/off switch and the list of in-progress
 * orders, and keeps them current from three sources: the server, refetched on every resume and on
 * pull-down; a broadcast receiver on the app's RUNNING_MAN action; and the work switch itself.
 * Toggling the switch first requires GPS or network location; it then asks the server to start or
 * pause work. On success it plays a sound and broadcasts start_work or stop_work; on failure it
 * reverts the switch, with the reportSwitchChange field keeping that revert from sending a second
 * request. Order results are parsed by the inner MainCallback, which feeds the adapter.
 */
package com.solnelix.runningman.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.api.impl.OrderApiImpl;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Order;
import com.solnelix.runningman.service.pojo.WorkStatus;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.FontIconDrawable;
import com.solnelix.runningman.util.TextUtil;
import com.solnelix.runningman.view.OrderListViewAdapter;
import com.solnelix.runningman.widget.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 主页面
 */
public class MainActivity extends RequireLoginActivity implements AdapterView.OnItemClickListener
        , CompoundButton.OnCheckedChangeListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private TextView nameTextView;
    private TextView amountTextView;
    private TextView creditTextView;
    private CircularImageView avatarImage;
    private PullToRefreshListView taskListView;
    private OrderListViewAdapter adapter;
    private SwitchCompat workStatusSwitch;
    private TextView workStatusTextView;
    private TextView emptyView;
    /**
     * One-shot guard against reacting to our own programmatic switch change: when false, the next
     * onCheckedChanged while location is on only resets it to true and returns without contacting
     * the server.
     */
    private boolean reportSwitchChange = true;

    //提示音播完即释放
    private MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach this screen for
     * its whole lifetime, not just while visible.
     */
    private MainReceiver mainReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FontIconDrawable aboutMe = FontIconDrawable.inflate(this, R.xml.icon_about);
        aboutMe.setTextSize(getResources().getDimension(R.dimen.forwardIconSize));
        aboutMe.setTextColor(ContextCompat.getColor(this, R.color.forwardIconColor));
        // The action bar's home button shows an "about" font icon; onOptionsItemSelected maps
        // android.R.id.home to AboutActivity.
        actionBar.setHomeAsUpIndicator(aboutMe);

        //注册广播
        mainReceiver = new MainReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
        // Both this screen and the work-switch handler use this same action string, so the
        // stop_work this activity broadcasts also arrives back at its own receiver.
        registerReceiver(mainReceiver, intentFilter, RunningManReceiver.PERMISSION, null);

        nameTextView = (TextView) findViewById(R.id.nameTextView);
        amountTextView = (TextView) findViewById(R.id.amountTextView);
        creditTextView = (TextView) findViewById(R.id.creditTextView);
        avatarImage = (CircularImageView) findViewById(R.id.avatarImageView);

        workStatusSwitch = (SwitchCompat) findViewById(R.id.workStatusSwitch);
        workStatusSwitch.setOnCheckedChangeListener(this);
        workStatusTextView = (TextView) findViewById(R.id.workStatusTextView);

        // Clicks on the statement row go to the onClick override below.
        findViewById(R.id.statementLayout).setOnClickListener(this);

        adapter = new OrderListViewAdapter(this);

        taskListView = (PullToRefreshListView) findViewById(R.id.taskListView);
        taskListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        taskListView.setOnItemClickListener(this);
        taskListView.setOnRefreshListener(this);
        taskListView.setAdapter(adapter);

        // The empty-state view is added beside the list in its parent, but it is only attached as
        // the list's empty view when a fetch returns no orders.
        emptyView = TextUtil.getEmptyView(this, "暂时没有任何任务");
        ((ViewGroup) taskListView.getParent()).addView(emptyView);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // GPS is checked on every start, so returning from the location settings screen
        // re-evaluates it; with location still off the switch is forced off and the prompt shown
        // again.
        if (!isGpsOpen()) {
            workStatusSwitch.setChecked(false);
            checkGpsDialog();
        }
    }

    /**
     * The confirm button opens the system location settings for result; nothing here handles that
     * result, so the effect is seen through onStart's recheck.
     */
    public void checkGpsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("我们需要使用您的GPS, 点击确定请打开手机的GPS");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public boolean isGpsOpen() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Counts location as available if either the GPS or the network provider is enabled, so
        // network-only location is enough to go to work.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume already runs on the UI thread, so this Runnable executes immediately rather
        // than being deferred.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
                // Always requests page 1 of in-progress orders; MainCallback replaces the list
                // rather than appending, so repeated resumes do not duplicate rows.
                OrderApiImpl.getInstance().inProgress(app.getUserContext().getToken(), 1, new MainCallback(MainActivity.this));
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast is delivered to a destroyed
        // activity.
        unregisterReceiver(mainReceiver);
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down performs the same page-1 refresh as onResume; MainCallback ends the refresh
        // animation on both success and failure.
        OrderApiImpl.getInstance().inProgress(app.getUserContext().getToken(), 1, new MainCallback(this));
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        FontIconDrawable icon = FontIconDrawable.inflate(this, R.xml.icon_user);
        icon.setTextSize(getResources().getDimension(R.dimen.aboutMeIconSize));
        icon.setTextColor(ContextCompat.getColor(this, R.color.forwardIconColor));
        menu.findItem(R.id.forwardButton).setIcon(icon);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.forwardButton) {
            forwardActivity(UserCenterActivity.class);
        } else if (id == android.R.id.home) {
            forwardActivity(AboutActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        //处理点击事件
        switch (v.getId()) {

            case R.id.statementLayout: {
                forwardActivity(StatementActivity.class);
            }
            break;

            default:
                break;

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent();
        // Subtracts one because the pull-to-refresh header occupies the inner list's first row;
        // tapping position 1 opens order 0. The order's meta is passed as the extra.
        intent.putExtra("order", adapter.getOrders().get(position - 1).getMeta());
        intent.setClass(this, OrderDetailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the home screen; leaving is delegated to the base class's
        // two-press exit.
        exitByTwoClick();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

        // Without location the toggle is refused: the prompt is shown and the switch put back to
        // the opposite of the requested state, so no work request is sent.
        if (!isGpsOpen()) {
            checkGpsDialog();
            workStatusSwitch.setChecked(!isChecked);
        } else {
            //处理点击事件
            if (!reportSwitchChange) {
                reportSwitchChange = true;
                return;
            }
            // The requested state is sent to the server before anything local changes; START when
            // turned on, PAUSE when turned off.
            UserApiImpl.getInstance().run(app.getUserContext().getToken(), isChecked ? WorkStatus.START : WorkStatus.PAUSE, new RequestCallback(this) {

                @Override
                public void onFailure(Exception e) {

                    // Set before reverting so the re-entrant onCheckedChanged caused by the next
                    // line skips the server call; e.g. a failed START sets reportSwitchChange false,
                    // unchecks the switch, and the re-entry resets it to true and returns.
                    MainActivity.this.reportSwitchChange = false;
                    workStatusSwitch.setChecked(!isChecked);
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onSuccess(Object object) {
                    // Reset here as well so a later user toggle is never swallowed by a stale
                    // guard.
                    MainActivity.this.reportSwitchChange = true;
                    if (isChecked) {
                        MediaPlayer player = MediaPlayer.create(MainActivity.this, R.raw.on);
                        player.setOnCompletionListener(releaseOnCompletion);
                        player.start();
                        workStatusTextView.setText("上班");

                        //开始工作
                        Intent intent = new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN");
                        intent.putExtra("msg", "start_work");
                        sendBroadcast(intent);
                        Log.i("rm", "跑男开始工作");
                    } else {
                        MediaPlayer player = MediaPlayer.create(MainActivity.this, R.raw.off);
                        player.setOnCompletionListener(releaseOnCompletion);
                        player.start();
                        workStatusTextView.setText("下班");

                        //停止工作
                        Intent intent = new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN");
                        intent.putExtra("msg", "stop_work");
                        sendBroadcast(intent);
                        Log.i("rm", "跑男停止工作");
                    }
                    Toast.makeText(MainActivity.this, isChecked ? "开始工作" : "结束工作", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Refreshes the header from the cached user in the user context and is also called when the
     * receiver hears that the user info has been updated.
     */
    public void updateUI() {
        nameTextView.setText(app.getUserContext().getUser().getName());
        ImageLoader.getInstance().displayImage(app.getUserContext().getUser().getAvatar(), avatarImage);
        creditTextView.setText(getResources().getString(R.string.moneyUnit, app.getUserContext().getUser().getCredit()));
        amountTextView.setText(getResources().getString(R.string.moneyUnit, app.getUserContext().getUser().getAmount()));
        LinearLayout scoreLayout = (LinearLayout) findViewById(R.id.scoreLayout);
        // Cleared first so repeated calls don't stack stars; a score of 3 leaves exactly three
        // star views.
        scoreLayout.removeAllViews();
        int score = app.getUserContext().getUser().getScore();
        for (int i = 0; i < score; i++) {
            scoreLayout.addView(TextUtil.getStarView(this));
        }
        // Restores the switch from stored work state; if that differs from the current switch
        // state, onCheckedChanged runs and sends a matching start or pause request.
        workStatusSwitch.setChecked(SPStorage.isAtWork(MainActivity.this));

    }

    /**
     * Handles in-progress order results for the home list, always replacing its contents with the
     * parsed page.
     */
    public class MainCallback extends RequestCallback {

        public MainCallback(Context context) {
            super(context);
        }

        @Override
        public void onFailure(Exception e) {

            taskListView.onRefreshComplete();
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("rm", "" + e.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
            // The response is expected to be a JSON array of order objects; an entry that fails
            // Order.load is logged and skipped, so one bad entry doesn't drop the whole list.
            JSONArray res = (JSONArray) object;
            List<Order> orders = new ArrayList<>();
            for (int i = 0; i < res.length(); i++) {
                Order order = new Order();
                try {
                    if (order.load(res.getJSONObject(i))) {
                        orders.add(order);
                    }
                } catch (Exception e) {
                    Log.i("rm", "解析订单数据异常:" + e.getMessage());
                }
            }

            adapter.setOrders(orders);
            // The empty view is attached only when no orders parsed, including when every entry
            // failed to load.
            if (orders.size() == 0) {
                taskListView.setEmptyView(emptyView);
            }

            taskListView.onRefreshComplete();

        }
    }

    public class MainReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the msg extra: order_change refetches the list, stop_work turns the
            // switch off and shows any reason, and the user info update refreshes the header;
            // other values, including start_work, are ignored.
            String msgName = intent.getStringExtra("msg");
            Log.i("rm", MainActivity.this.getClass().getName() + "收到消息:" + msgName);
            switch (msgName) {
                case "order_change": {//订单改变
                    OrderApiImpl.getInstance().inProgress(app.getUserContext().getToken(), 1, new MainCallback(MainActivity.this));
                }
                break;

                case "stop_work": {//停止工作
                    // If the switch was on, this unchecking goes through onCheckedChanged and,
                    // with location on, sends a PAUSE request to the server.
                    workStatusSwitch.setChecked(false);
                    if (intent.getStringExtra("reason") != null) {
                        Toast.makeText(MainActivity.this, intent.getStringExtra("reason"), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case "login_user_info_update_complete": {//用户信息跟新
                    updateUI();
                }
                break;
            }

        }
    }

}
