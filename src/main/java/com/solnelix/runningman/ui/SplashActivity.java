/*
 * Runs the app's startup flow: it broadcasts an app_start message, asks the server for version
 * info, and then either offers an update or goes on to automatic login. A successful version
 * answer stores the banks and the receiver interval, then checks whether the package info carries
 * a version. When it does, a dialog lets the user install a cached APK, download one through
 * DownloadManager into the same cache path, or postpone. A download-complete receiver is
 * registered only while the activity is resumed, and it installs the file once the archive's
 * package name and signatures match this app. Every route into login routing goes through the
 * AUTO_LOGIN handler message.
 */
package com.solnelix.runningman.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.BaiduPushMessageReceiver;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.api.impl.SystemApiImpl;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.PayStatus;
import com.solnelix.runningman.service.pojo.VersionInfo;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.SystemUtil;
import com.solnelix.runningman.wxapi.WXPayEntryActivity;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	/**
	 * Message code that makes the handler call autoLogin. It is posted when no update is offered,
	 * when the user postpones, when enqueue fails, or when a rejected APK is deleted.
	 */
	private static final int AUTO_LOGIN = 11;

	/**
	 * Set only when the version check succeeds. The dialog buttons and the receiver read it, and
	 * the receiver skips work while it is still null.
	 */
	private VersionInfo versionInfo;
	private DownloadCompleteReceiver downloadCompleteReceiver;
	private DownloadManager downloadManager;

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, so
	 * autoLogin runs on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUTO_LOGIN:
				autoLogin();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The receiver is only created here. It is registered in onResume and unregistered in
		// onPause.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadCompleteReceiver = new DownloadCompleteReceiver();

		// Called from onCreate, which is already on the UI thread, so this Runnable runs at once
		// rather than being queued.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// StatementActivity's receiver listens on this same action. That receiver switches
				// on the "msg" extra and has no case for "app_start".
				Intent i = new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN");
				i.putExtra("msg", "app_start");
				sendBroadcast(i);

				checkVersion();
			}
		});

	}

	private void downloadApk(String url, String version) {
		SharedPreferences sp = getSharedPreferences("runningman",
				Context.MODE_PRIVATE);

		// a stored "download_path" takes precedence over the given url
		Request down = new Request(Uri.parse(sp.getString("download_path", url)));
		// Lets the download run over both mobile data and Wi-Fi.
		down.setAllowedNetworkTypes(Request.NETWORK_MOBILE
				| Request.NETWORK_WIFI);
		down.setVisibleInDownloadsUi(true);
		// The destination must match getApkPath(version), because both isDownloaded and the
		// completion receiver look for the file at that exact path.
		down.setDestinationUri(Uri.fromFile(new File(getApkPath(version))));
		// If enqueue throws IllegalArgumentException, a toast is shown and login routing
		// continues, so the splash screen does not stall.
		try {
			downloadManager.enqueue(down);
		} catch (IllegalArgumentException e) {
			Toast.makeText(this, "请开启下载管理器", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessage(AUTO_LOGIN);
		}
	}

	/**
	 * Builds the same path as getApkPath. For example, version "2.1" gives "RunningMan-2.1.apk" in
	 * SystemUtil's cache directory. Only existence is checked here; installApk verifies the
	 * contents.
	 */
	private boolean isDownloaded(String version) {
		String path = SystemUtil.getFileCachePath(this, "RunningMan-" + version
				+ ".apk");
		File file = new File(path);
		return file.exists();
	}

	private String getApkPath(String version) {
		return SystemUtil.getFileCachePath(this, "RunningMan-" + version
				+ ".apk");
	}

	private void installApk(Uri uri) {
		File apk = new File(uri.getPath());
		// On a failed check the file is deleted. The toast and AUTO_LOGIN follow only if the
		// delete succeeds; otherwise the method just returns.
		if (!isSignedLikeThisApp(apk.getPath())) {
			if (apk.delete()) {
				Toast.makeText(this, "安装包校验失败", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(AUTO_LOGIN);
			}
			return;
		}
		// Hands the file to the system package installer. FLAG_ACTIVITY_NEW_TASK starts it in its
		// own task.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Returns false when the archive cannot be parsed, carries no signatures, or names a different
	 * package. Otherwise Arrays.equals compares the signature arrays element by element, so their
	 * count and order must match this app's.
	 */
	private boolean isSignedLikeThisApp(String path) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return own.signatures != null
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the installed versionName, or an empty string if the lookup throws.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	private void checkVersion() {
		// Sends the current versionName and the platform string "android". On failure only a toast
		// appears and no AUTO_LOGIN is posted, so the screen stays on the splash.
		SystemApiImpl.getInstance().checkVersion(getVersion(), "android",
				new RequestCallback(this) {

					@Override
					public void onFailure(Exception exception) {
						Toast.makeText(SplashActivity.this, "网络请求失败，请重启APP",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(Object result) {
						versionInfo = new VersionInfo();
						versionInfo.load((JSONObject) result);
						// Banks and interval are applied before the update decision, so both the
						// login and the update paths have them.
						app.getUserContext().setBanks(versionInfo.getBanks());
						RunningManReceiver.setInterval(versionInfo.getInterval());

						// A null version in the returned package info means no update is offered.
						if (versionInfo.getPackageInfo().getVersion() == null) {
							mHandler.sendEmptyMessage(AUTO_LOGIN);
						} else {
							// The new-version flag is stored before the dialog is shown, whichever
							// button the user picks.
							SPStorage.setNewVersion(SplashActivity.this, true);
							AlertDialog.Builder alert = new AlertDialog.Builder(
									SplashActivity.this);
							// Because the dialog is not cancelable, the user must press one of its
							// two buttons, and each button leads to install, download, or login.
							alert.setCancelable(false);
							alert.setTitle("软件更新");
							alert.setMessage("检测到新版本，立即更新吗？");

							alert.setPositiveButton("更新",
									new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Reuses an APK already in the cache for this version
											// instead of downloading it again.
											if (isDownloaded(versionInfo
													.getPackageInfo()
													.getVersion())) {
												installApk(Uri
														.fromFile(new File(
																getApkPath(versionInfo
																		.getPackageInfo()
																		.getVersion()))));

											} else {
												downloadApk(
														versionInfo
																.getPackageInfo()
																.getPackageUrl(),
														versionInfo
																.getPackageInfo()
																.getVersion());
											}
										}
									});
							alert.setNegativeButton("稍后更新",
									new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											mHandler.sendEmptyMessage(AUTO_LOGIN);
										}
									});
							alert.show();
						}
					}
				});
	}

	/**
	 * Any completed download triggers install of the expected version's file, not only the one
	 * enqueued here; one finishing before the version check answered is ignored.
	 */
	public class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (versionInfo != null && intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				installApk(Uri
						.fromFile(new File(getApkPath(versionInfo
								.getPackageInfo().getVersion()))));
			}

		}
	}

	/**
	 * First run clears the first-in flag and opens LoginAndRegisterActivity. After that, an empty
	 * stored token opens LoginActivity. Otherwise the user info is fetched, and a failed fetch
	 * also falls back to LoginActivity.
	 */
	private void autoLogin() {
		if (SPStorage.isFirstIn(this)) {
			SPStorage.setIsNotFirstIn(this);
			forwardActivity(LoginAndRegisterActivity.class, true);
		} else {
			final String token = SPStorage.getToken(this);
			if (token.isEmpty()) {
				forwardActivity(LoginActivity.class, true);
			} else {
				UserApiImpl.getInstance().info(token, new RequestCallback(this) {
					@Override
					public void onFailure(Exception exception) {
						forwardActivity(LoginActivity.class, true);
					}

					@Override
					public void onSuccess(Object result) {
						// The token goes into the user context only after the server accepts it.
						app.getUserContext().setToken(token);
						app.getUserContext().processOtherInfo(
								(JSONObject) result);

						// Push is started only after the user info has loaded.
						BaiduPushMessageReceiver.startPush(SplashActivity.this);

						// Status PASSED_NO_PAY with zero credit owed opens MainActivity, and a
						// nonzero amount opens the WeChat pay entry. Any other status opens
						// RegisterResultActivity.
						if (app.getUserContext().getStatus() == PayStatus.PASSED_NO_PAY) {
							if (app.getUserContext().getNeedPayCredit() == 0) {
								forwardActivity(MainActivity.class, true);
							} else {
								forwardActivity(WXPayEntryActivity.class, true);
							}
						} else {
							forwardActivity(RegisterResultActivity.class, true);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Downloads that complete while the activity is paused are not seen by this receiver.
		unregisterReceiver(downloadCompleteReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onBackPressed() {
		// Back ends all of the app's activities through app.finishActivities instead of only this
		// one.
		app.finishActivities();
	}
}
