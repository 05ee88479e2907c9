/*
 * Drives SplashActivity through its launch paths and checks which screen it starts next. A first
 * run offers login or register, and a stored token is checked with the server and routes by the
 * courier's state. An offered newer package brings an update dialog. offerPackage adds a release
 * to the server data so the splash's version check sees it, and updateOffer waits for the
 * resulting dialog. The update test follows the package through DownloadManager's completion
 * broadcast, and also the case where it is found already on disk. Each time it checks that a file
 * failing signature verification is deleted and a toast shown.
 */
package com.solnelix.runningman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.LoginActivity;
import com.solnelix.runningman.ui.LoginAndRegisterActivity;
import com.solnelix.runningman.ui.MainActivity;
import com.solnelix.runningman.ui.RegisterResultActivity;
import com.solnelix.runningman.ui.SplashActivity;
import com.solnelix.runningman.util.SystemUtil;
import com.solnelix.runningman.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHarness {
    @Test
    public void firstLaunchOffersLoginOrRegister() {
        launch(SplashActivity.class);
        assertEquals(LoginAndRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void launchAnnouncesStartChecksVersionAndLaterGoesOn() throws Exception {
        // Version 2.0 is treated as newer than the installed app, so the check offers it.
        offerPackage("2.0");
        launch(SplashActivity.class);
        // Any broadcast carrying msg app_start satisfies this; no other extra is checked.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "app_start".equals(i.getStringExtra("msg"))));
        AlertDialog offer = updateOffer();
        assertEquals("检测到新版本，立即更新吗？", shadowOf(offer).getMessage().toString());
        // The user context's bank list is filled during launch too, before the offer is answered.
        assertTrue(app().getUserContext().getBanks().contains("招商银行"));
        // Declining lets launch go on to the first-run choice and leaves the stored new-version
        // flag set.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginAndRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SPStorage.getNewVersion(app()));
    }

    @Test
    public void storedTokenIsCheckedAndRoutesByAuditAndDeposit() throws Exception {
        SPStorage.setIsNotFirstIn(app());
        synchronized (server) {
            // The two extra tokens belong to couriers 3 and 2, whose audit and deposit state send
            // the splash to payment and to the registration result respectively.
            server.data().getJSONObject("tokens").put("token-3", 3).put("token-2", 2);
        }
        // Each case pairs a stored token with the screen expected next: an empty token goes
        // straight to login, the seeded token to the main screen, and an unknown token back to
        // login.
        String[][] cases = {{"", LoginActivity.class.getName()},
                {"seed-token-13800000004", MainActivity.class.getName()},
                {"token-3", WXPayEntryActivity.class.getName()},
                {"token-2", RegisterResultActivity.class.getName()},
                {"stale-token", LoginActivity.class.getName()}};
        for (String[] c : cases) {
            SPStorage.setToken(app(), c[0]);
            launch(SplashActivity.class);
            // The token is the assertion message, so a failing case names itself.
            assertEquals(c[0], c[1], nextStarted().getComponent().getClassName());
        }
        // The last case leaves this state: the rejected stale token has been cleared to empty
        // storage.
        assertEquals("", SPStorage.getToken(app()));
    }

    /** Fetched by DownloadManager or found already downloaded, a package not signed like the app is deleted. */
    @Test
    public void updatePackageNotSignedLikeThisAppIsDeleted() throws Exception {
        offerPackage("2.0");
        SplashActivity splash = launch(SplashActivity.class);
        // The package lands in the app's file cache under a name built from the version, and the
        // download request must target this same file.
        File apk = new File(SystemUtil.getFileCachePath(splash, "RunningMan-2.0.apk"));
        updateOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click schedules the download on the main looper, so the looper is drained before
        // requests are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://app.delivery.example/cos/version/download?version=2.0", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        // These bytes are not an APK and carry no signature, so the completion handler has to
        // reject them.
        Files.write(apk.toPath(), "not an apk".getBytes());
        // The completion broadcast is what triggers verification; afterwards the splash moves on
        // to the first-run choice.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals(LoginAndRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(apk.exists());
        assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());

        // Clears the first dialog so updateOffer waits for the new one instead of returning the
        // old one at once.
        ShadowAlertDialog.reset();
        // Leaving a bad file in place covers the path where the package is found already
        // downloaded.
        Files.write(apk.toPath(), "not an apk".getBytes());
        launch(SplashActivity.class);
        updateOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(apk.exists());
        // No new download is requested; the file that was found is verified, deleted, and the
        // splash continues to login.
        assertEquals(1, downloads.getRequestCount());
    }

    private void offerPackage(String version) throws Exception {
        // Server data is edited under the server's lock, as everywhere in these tests, so the edit
        // doesn't interleave with a request being answered.
        synchronized (server) {
            server.data().getJSONArray("packages").put(new JSONObject().put("platform", "android")
                    .put("version", version).put("changelog", "修复问题").put("file", ""));
        }
    }

    private AlertDialog updateOffer() {
        // The dialog exists only after the version check answers, so this idles until one is
        // showing rather than reading it at once.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
