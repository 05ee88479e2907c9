/*
 * Settings screen for cache, version updates, about and feedback. On create it reads package size
 * stats by reflection and shows the external cache size, shows a dot when a stored flag marks a
 * new version, and shows the installed versionName. Cleaning asks for confirmation and then wipes
 * the internal and external caches, databases and files. The update check sends the installed
 * version; a response with no version means up to date. Otherwise a dialog either installs an
 * existing "RunningMan-<version>.apk" from the file cache or downloads it there with
 * DownloadManager. The receiver, registered only while resumed, installs when a download
 * completes. versionInfo is the state shared between the check's dialog and that receiver, and
 * every install first passes a package name and signature check.
 */
package com.solnelix.runningman.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.SystemApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.VersionInfo;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.DataCleanManager;
import com.solnelix.runningman.util.SystemUtil;
import com.solnelix.runningman.widget.FontIconView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 设置界面
 *
 * Settings screen: cache size and cleaning, version check with APK download and install, about and
 * feedback.
 */
public class SettingsActivity extends BaseActivity {
    private TextView cacheSizeTextView;
    private FontIconView versionDotView;

    private TextView versionTextView;
    // 下载
    private DownloadManager downloadManager;
    private VersionInfo versionInfo;
    private DownloadCompleteReceiver downloadCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // 下载属性初始化
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Created here but registered only between onResume and onPause.
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        // UI
        versionTextView = (TextView)findViewById(R.id.versionTextView);
        versionDotView = (FontIconView)findViewById(R.id.versionDotView);
        cacheSizeTextView = (TextView)findViewById(R.id.cacheSizeTextView);
        findViewById(R.id.cleanCacheLayout).setOnClickListener(this);
        findViewById(R.id.checkUpdateLayout).setOnClickListener(this);
        findViewById(R.id.aboutMeTextView).setOnClickListener(this);
        findViewById(R.id.feedbackTextView).setOnClickListener(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size arrives later through PackageStatsObserver; until then the label keeps
                // its layout default.
                getCacheSize();
                versionDotView.setVisibility(SPStorage.getNewVersion(SettingsActivity.this) ? View.VISIBLE : View.INVISIBLE);
                versionTextView.setText(getVersion());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cleanCacheLayout:
                Log.i("rm", "清空缓存");
                cleanCache();
                break;
            case R.id.checkUpdateLayout:
                checkVersion();
                break;
            case R.id.aboutMeTextView:
                forwardActivity(AboutActivity.class);
                break;
            case R.id.feedbackTextView:
                forwardActivity(FeedbackActivity.class);
                break;

        }
    }

    // 清理缓存
    private void cleanCache(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        alert.setCancelable(false);
        alert.setMessage("您确定要清除缓存吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.show();
                try{
                    // The four steps run on the UI thread inside this click. If one throws, the
                    // later steps are skipped and the failure toast replaces the "0M" update.
                    DataCleanManager.cleanInternalCache(SettingsActivity.this);
                    DataCleanManager.cleanExternalCache(SettingsActivity.this);
                    DataCleanManager.cleanDatabases(SettingsActivity.this);
                    DataCleanManager.cleanFiles(SettingsActivity.this);
                    // The label is set to "0M" only when every clean step went through.
                    cacheSizeTextView.setText("0M");
                    Toast.makeText(SettingsActivity.this, "成功清理", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.i("rm", "清除缓存发生异常");
                    Toast.makeText(SettingsActivity.this, "清理缓存失败", Toast.LENGTH_SHORT).show();
                }
                // Reached on both the success and failure paths, so the progress dialog is always
                // hidden.
                progressDialog.hide();
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 隐藏对话框
            }
        });
        alert.show();
    }

    private void checkVersion(){
        progressDialog.show();
        // Sends the installed versionName and the platform string "android". If getVersion failed,
        // this sends an empty string.
        SystemApiImpl.getInstance().checkVersion(getVersion(), "android", new RequestCallback(this) {
            @Override
            public void onFailure(Exception exception) {
                progressDialog.hide();
                Toast.makeText(SettingsActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object result) {
                progressDialog.hide();
                // Each check replaces versionInfo, which DownloadCompleteReceiver later reads to
                // find the APK path.
                versionInfo = new VersionInfo();
                versionInfo.load((JSONObject)result);
                // A null version means no newer build. The dot is hidden and the stored flag
                // cleared, so the dot stays hidden on the next visit.
                if(versionInfo.getPackageInfo().getVersion() == null) {
                    versionDotView.setVisibility(View.INVISIBLE);
                    SPStorage.setNewVersion(SettingsActivity.this, false);
                    Toast.makeText(SettingsActivity.this, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
                    alert.setCancelable(false);
                    alert.setTitle("软件更新");
                    alert.setMessage("检测到新版本，立即更新吗？");
                    alert.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // 隐藏对话框
                            // The version becomes part of a file name, so it may not contain '/',
                            // '\\' or NUL; for example "1.2/x" is rejected with a toast.
                            if(!isPlainFileNamePart(versionInfo.getPackageInfo().getVersion())) {
                                Toast.makeText(SettingsActivity.this, "版本信息有误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // An existing file under that name is installed without downloading
                            // again; installApk still checks its signature.
                            if(isDownloaded(versionInfo.getPackageInfo().getVersion())) {
                                installApk(Uri.fromFile(new File(getApkPath(versionInfo.getPackageInfo().getVersion()))));
                            } else {
                                // The new-version flag is cleared before the download is queued,
                                // so the dot stays hidden on the next visit even if the download
                                // fails.
                                SPStorage.setNewVersion(SettingsActivity.this, false);
                                downloadApk(versionInfo.getPackageInfo().getPackageUrl(), versionInfo.getPackageInfo().getVersion());
                            }
                        }
                    });
                    alert.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // 隐藏对话框
                        }
                    });
                    alert.show();
                }

            }
        });

    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup throws.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 下载
    private void downloadApk(String url, String version) {
        // 下载请求
        DownloadManager.Request down=new DownloadManager.Request(
                Uri.parse(getSharedPreferences("runningman", Context.MODE_PRIVATE).getString("download_path",url)));
        // 设置下载的网络类型
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI); //设置由数据网络或无线网络下载
        // 设置是否显示在"下载"界面
        down.setVisibleInDownloadsUi(true);
        // Same path as getApkPath and isDownloaded, so a finished download is found on the next
        // check.
        down.setDestinationUri(Uri.fromFile(new File(getApkPath(version))));
        try{
            // An IllegalArgumentException from enqueue is reported as the download manager being
            // off; nothing is queued.
            downloadManager.enqueue(down);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "请开启下载管理器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; completions that happen while paused are not
        // received.
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onBackPressed() {
        // Back and home both go to UserCenterActivity through backActivity.
        backActivity(UserCenterActivity.class, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(UserCenterActivity.class, true);
        }
        return super.onOptionsItemSelected(item);
    }

    // 下载完成监听
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 尚未检查过版本时忽略其他下载的完成广播
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && versionInfo != null
                    && isPlainFileNamePart(versionInfo.getPackageInfo().getVersion())) {
                installApk(Uri.fromFile(new File(getApkPath(versionInfo.getPackageInfo().getVersion()))));
            }
        }
    }


    private boolean isDownloaded(String version){
        // Only the file's existence is checked, not whether it is complete; installApk's archive
        // parse rejects a file it cannot read.
        String path = SystemUtil.getFileCachePath(this, "RunningMan-" + version + ".apk");
        return (new File(path)).exists();
    }

    private String getApkPath(String version) {
        return SystemUtil.getFileCachePath(this, "RunningMan-" + version + ".apk");
    }

    private boolean isPlainFileNamePart(String name) {
        // Null fails first; otherwise any slash, backslash or NUL character rejects the name.
        return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    // 安装包须与当前应用包名和签名一致
    private boolean isSignedAsThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null for a missing or unparsable file, which leads to
            // false below.
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Arrays.equals compares element by element, so the archive needs the same signatures
            // in the same order as the installed app.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            // Any exception, including a failed lookup of the installed package, refuses the
            // install.
            return false;
        }
    }

    private void installApk(Uri uri) {
        // Uris come from Uri.fromFile, so the path is the local APK file; on any failed check the
        // install intent is not started.
        if (uri.getPath() == null || !isSignedAsThisApp(uri.getPath())) {
            Toast.makeText(this, "安装包签名不符", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The installer is launched as a new task.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(installIntent);
    }


    // 获取cache大小
    private void getCacheSize(){
        PackageManager pm = getPackageManager();
        Method method = null;
        try{
            // getPackageSizeInfo is looked up by reflection; if lookup or invocation fails, it is
            // only logged and the label is left unchanged.
            method = PackageManager.class.getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            // Stats are requested for the literal package name "com.solnelix.runningman", not for
            // getPackageName().
            method.invoke(pm, "com.solnelix.runningman", new PackageStatsObserver());
        } catch (Exception e){
            Log.i("rm", "获取缓存大小失败");
        }

    }

    private String formatFileSize(long cacheSize) {
        // Turns a byte count into a short, locale-aware string with a size unit.
        return Formatter.formatFileSize(this, cacheSize);
    }

    private class PackageStatsObserver extends IPackageStatsObserver.Stub {
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            // Only the external cache size is shown. The callback comes from a binder thread, so
            // the TextView is set on the UI thread.
            final String cache = formatFileSize(pStats.externalCacheSize);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cacheSizeTextView.setText(cache);
                }
            });
        }
    }


}
