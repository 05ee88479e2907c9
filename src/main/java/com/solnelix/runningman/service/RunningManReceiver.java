package com.solnelix.runningman.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.solnelix.runningman.App;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.storage.SPStorage;

/**
 * The app's own listener on the RUNNING_MAN action, registered by App: start_work stores the
 * at-work state and reports the courier's location while at work, stop_work stores off-work and
 * stops the reports, login_user_info_update reloads the user context and then announces
 * login_user_info_update_complete. Other messages are for the screens.
 */
public class RunningManReceiver extends BroadcastReceiver implements LocationListener {
    public static final String ACTION = "com.solnelix.runningman.intent.action.RUNNING_MAN";
    //只收持有此签名级权限的发送方(本应用)的广播
    public static final String PERMISSION = "com.solnelix.runningman.permission.RUNNING_MAN";

    //两次位置上报之间的最小时间间隔(毫秒)，版本检查接口返回的interval(秒)会替换它
    private static long reportInterval = 60 * 1000;

    private App app;
    private long nextReportTime;

    /**
     * 设置位置上报的时间间隔
     *
     * @param interval 时间间隔(秒)，为空时保持原值
     */
    public static void setInterval(Integer interval) {
        if (interval != null) {
            reportInterval = interval * 1000L;
        }
    }

    /**
     * 发送广播
     *
     * @param context 上下文
     * @param msg     消息名
     * @param reason  原因，为空时不附带
     */
    public static void broadcast(Context context, String msg, String reason) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("msg", msg);
        if (reason != null) {
            intent.putExtra("reason", reason);
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        app = (App) context.getApplicationContext();
        String msgName = intent.getStringExtra("msg");
        Log.i("rm", "RunningManReceiver收到消息:" + msgName);
        switch (msgName) {
            case "start_work":
                SPStorage.setWorkStatus(context, true);
                startReport();
                break;
            case "stop_work":
                SPStorage.setWorkStatus(context, false);
                getLocationManager().removeUpdates(this);
                break;
            case "login_user_info_update":
                app.getUserContext().update(new LogCallback("更新用户信息") {
                    @Override
                    public void onSuccess(Object result) {
                        broadcast(app, "login_user_info_update_complete", null);
                    }
                });
                break;
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens on GPS and network, like MainActivity's location check; fixes that come sooner than
     * reportInterval after the last report are dropped.
     */
    private void startReport() {
        LocationManager locationManager = getLocationManager();
        locationManager.removeUpdates(this);
        nextReportTime = 0;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, reportInterval, 0, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = SystemClock.elapsedRealtime();
        if (now < nextReportTime) {
            return;
        }
        nextReportTime = now + reportInterval;
        UserApiImpl.getInstance().position(app.getUserContext().getToken(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), new LogCallback("上报位置"));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * A callback whose outcome is only logged.
     */
    static class LogCallback extends RequestCallback {
        private final String action;

        LogCallback(String action) {
            this.action = action;
        }

        @Override
        public void onFailure(Exception e) {
            Log.i("rm", action + "失败:" + e.getMessage());
        }

        @Override
        public void onSuccess(Object result) {
            Log.i("rm", action + "成功");
        }
    }
}
