/*
 * Exercises the remaining courier screens under Robolectric against the harness's in-process
 * server: paged lists, withdrawal, user centre, promotion, settings and updates, feedback, the web
 * pages and the back-twice exit. Tests seed or change the server's JSON under its lock, act on a
 * screen, then poll with idleUntil until asynchronous requests have updated the views or the data.
 * list and row unwrap the pull-to-refresh adapter and inflate one row to read a text view. entry
 * finds records by id and fails with an AssertionError that names what it could not find.
 */
package com.solnelix.runningman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnelix.runningman.service.pojo.StatementInfo;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.AboutActivity;
import com.solnelix.runningman.ui.AgreementActivity;
import com.solnelix.runningman.ui.FeedbackActivity;
import com.solnelix.runningman.ui.LoginActivity;
import com.solnelix.runningman.ui.LoginAndRegisterActivity;
import com.solnelix.runningman.ui.MessageActivity;
import com.solnelix.runningman.ui.OrderActivity;
import com.solnelix.runningman.ui.PromotionActivity;
import com.solnelix.runningman.ui.SettingsActivity;
import com.solnelix.runningman.ui.StatementActivity;
import com.solnelix.runningman.ui.UserCenterActivity;
import com.solnelix.runningman.ui.UserInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import server.DeliveryServer;

/** Messages, statement, user centre, promotion, settings, feedback, about pages and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppHarness {

    // ---------- 19 messages ----------

    @Test
    public void messagesArePagedAndTheNewMarkerIsCleared() throws Exception {
        // The new-message flag is set before opening, so the assertions show that the screen
        // clears it and stores the newest id, 15.
        login("13800000004", "123456");
        SPStorage.setNewMessage(app(), true);
        MessageActivity screen = launch(MessageActivity.class);
        BaseAdapter list = list(screen, R.id.messageListView);
        idleUntil(() -> list.getCount() == 10);
        assertFalse(SPStorage.getNewMessage(app()));
        assertEquals(15, SPStorage.getNewMessageId(app()));
        // The first page of ten starts with the newest message, id 15.
        assertEquals(entry("messages", 15).getString("content"), row(list, 0, R.id.contentTextView));
        // Pulling up fetches the next page; the list grows to 14 and ends with message 1 at row
        // 13.
        screen.onPullUpToRefresh(null);
        idleUntil(() -> list.getCount() == 14);
        assertEquals(entry("messages", 1).getString("content"), row(list, 13, R.id.contentTextView));
    }

    @Test
    public void pullDownInsertsOnlyTheNewerMessagesAtTheTop() throws Exception {
        login("13800000004", "123456");
        MessageActivity screen = launch(MessageActivity.class);
        BaseAdapter list = list(screen, R.id.messageListView);
        idleUntil(() -> list.getCount() == 10);
        // Message 16 is added for courier 4 under the lock; send_time is in seconds.
        synchronized (server) {
            server.data().getJSONArray("messages").put(new JSONObject().put("id", 16).put("courier", 4)
                    .put("content", "新订单已派发").put("send_time", System.currentTimeMillis() / 1000));
        }
        screen.onPullDownToRefresh(null);
        // The wait ends on any change, then exactly 11 is required: the new message goes on top
        // and the ten already shown stay below it.
        idleUntil(() -> list.getCount() != 10);
        assertEquals(11, list.getCount());
        assertEquals("新订单已派发", row(list, 0, R.id.contentTextView));
        assertEquals(entry("messages", 15).getString("content"), row(list, 1, R.id.contentTextView));
    }

    // ---------- 20 statement ----------

    @Test
    public void statementIsPagedAndWithdrawAllEmptiesTheBalance() throws Exception {
        login("13800000004", "123456");
        StatementActivity screen = launch(StatementActivity.class);
        BaseAdapter list = list(screen, R.id.transactionFlowingListView);
        // The first ten lines, the name and the 99.00 balance all come from the first load.
        idleUntil(() -> list.getCount() == 10);
        assertEquals("张伟", text(screen, R.id.nameTextView));
        assertEquals("¥99.00", text(screen, R.id.amountTextView));
        screen.onPullUpToRefresh(null);
        idleUntil(() -> list.getCount() == 14);

        // Withdrawing asks for confirmation; confirm presses the positive button and idles the
        // looper so its listener runs.
        click(screen, R.id.withdrawButton);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        idleUntil(() -> "提现申请成功".equals(ShadowToast.getTextOfLatestToast()));
        // After success the list reloads to one page of ten with the -99.00 提现 line first, and the
        // balance is zero on screen and on the server.
        idleUntil(() -> list.getCount() == 10);
        assertEquals("提现", row(list, 0, R.id.titleTextView));
        assertEquals("-99.00", row(list, 0, R.id.amountTextView));
        assertEquals("¥0.00", text(screen, R.id.amountTextView));
        assertEquals(0.0, courier(4).getDouble("amount"), 0);
    }

    @Test
    public void withdrawIsRefusedWithoutBankOrBalanceOrBeyondTheServerBalance() throws Exception {
        login("13800000004", "123456");
        StatementActivity screen = launch(StatementActivity.class);
        int lines = server.data().getJSONArray("statements").length();
        synchronized (server) {
            // The server balance drops to 50 while the screen still holds 99, so the request is
            // refused and neither the balance nor the statement count changes.
            courier(4).put("amount", 50.0);
        }
        click(screen, R.id.withdrawButton);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        idleUntil(() -> "提现金额超过账户余额".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50.0, courier(4).getDouble("amount"), 0);
        assertEquals(lines, server.data().getJSONArray("statements").length());

        // The dialog from the refused request is kept; the local refusals below must show a toast
        // without opening another dialog.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        synchronized (server) {
            courier(4).put("bank_id", "");
        }
        // reloadProfile asks the user context to reload and waits until it holds the emptied bank
        // number.
        reloadProfile(() -> app().getUserContext().getBank().getBankId().isEmpty());
        click(screen, R.id.withdrawButton);
        assertEquals("请到个人信息页完善提现银行账号信息", ShadowToast.getTextOfLatestToast());

        synchronized (server) {
            courier(4).put("bank_id", "6225880000000004").put("amount", 0);
        }
        reloadProfile(() -> app().getUserContext().getUser().getAmount() == 0);
        click(screen, R.id.withdrawButton);
        assertEquals("您没有余额可提现", ShadowToast.getTextOfLatestToast());
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statementInfoKeepsWhatItReadBeforeAGap() throws Exception {
        // Both loads return false here; the second detail entry lacks balance and ctime, so only
        // the first entry is kept, and the amount string 12.50 is read as 12.5.
        StatementInfo info = new StatementInfo();
        assertFalse(info.load(new JSONObject("{amount:'12.50',detail:[{type:3,title:'奖励',amount:2,balance:12.5,"
                + "ctime:100},{type:1,title:'配送费',amount:5}]}")));
        assertEquals(12.5, info.getAmount(), 0);
        assertEquals(1, info.getStatements().size());
        assertEquals("奖励", info.getStatements().get(0).getTitle());
        info = new StatementInfo();
        // With no detail array the amount is still read and the list stays empty.
        assertFalse(info.load(new JSONObject("{amount:'7'}")));
        assertEquals(7.0, info.getAmount(), 0);
        assertTrue(info.getStatements().isEmpty());
    }

    // ---------- 21 user centre ----------

    @Test
    public void userCentreShowsTheCompanyCourierAndLogsOut() throws Exception {
        login("13800000008", "123456");
        // Waits for login to store a push channel on the server, so that logout clearing it can be
        // seen at the end.
        idleUntil(() -> !courier(8).optString("push_channel").isEmpty());
        UserCenterActivity centre = launch(UserCenterActivity.class);
        assertEquals("孙丽", text(centre, R.id.nameTextView));
        assertEquals("13800000008", text(centre, R.id.mobileTextView));
        assertEquals("¥500.00", text(centre, R.id.creditTextView));
        assertEquals("¥50.00", text(centre, R.id.amountTextView));
        assertEquals("速达配送有限公司", text(centre, R.id.companyNameTextView));
        View dot = centre.findViewById(R.id.messageDotView);
        // The message dot becomes visible asynchronously; after the messages screen has been
        // opened in the loop below, it is hidden.
        idleUntil(() -> dot.getVisibility() == View.VISIBLE);

        click(centre, R.id.serviceTelLayout);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-5678", dial.getDataString());
        // Links and expected screens are paired by index.
        int[] links = {R.id.statementLayout, R.id.orderLayout, R.id.userInfoLayout, R.id.promotionLayout, R.id.messageLayout};
        Class<?>[] screens = {StatementActivity.class, OrderActivity.class, UserInfoActivity.class,
                PromotionActivity.class, MessageActivity.class};
        for (int i = 0; i < links.length; i++) {
            click(centre, links[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        assertEquals(View.INVISIBLE, dot.getVisibility());
        shadowOf(centre).clickMenuItem(R.id.forwardButton);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(centre, R.id.exitButton);
        // Logout clears the token, finishes the centre and opens login; the server's push channel
        // is cleared asynchronously afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutLayout).performClick();
        assertEquals("", SPStorage.getToken(app()));
        assertTrue(centre.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleUntil(() -> courier(8).optString("push_channel").isEmpty());
    }

    @Test
    public void personalCentreHasNoCompanyBlockAndExitClosesEverything() throws Exception {
        login("13800000004", "123456");
        Activity other = launch(AboutActivity.class);
        UserCenterActivity centre = launch(UserCenterActivity.class);
        // A personal courier's company block has no child views.
        assertEquals(0, ((android.view.ViewGroup) centre.findViewById(R.id.companyInfoLayout)).getChildCount());
        click(centre, R.id.exitButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Exit, unlike logout, finishes both open activities and closes the dialog, keeps the
        // token and starts no screen, even after the looper idles.
        dialog.findViewById(R.id.exitLayout).performClick();
        assertTrue(centre.isFinishing() && other.isFinishing());
        assertFalse(dialog.isShowing());
        assertFalse(SPStorage.getToken(app()).isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---------- 23 promotion ----------

    @Test
    public void promotionShowsTheCodeCopiesAndShares() throws Exception {
        login("13800000004", "123456");
        PromotionActivity screen = launch(PromotionActivity.class);
        // Waits for the share button to become enabled before reading the loaded code and texts.
        idleUntil(() -> screen.findViewById(R.id.shareQCodeButton).isEnabled());
        assertEquals("RM00004", text(screen, R.id.invitationCodeTextView));
        assertEquals(server.data().getJSONObject("platform").getString("qrcode_text"),
                text(screen, R.id.qCodeDescriptionTextView));
        click(screen, R.id.copyInvitationCodeButton);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals("RM00004", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.shareQCodeButton);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the share description followed by the invite link for the code.
        assertTrue(shared, shared.startsWith(text(screen, R.id.shareDescriptionTextView))
                && shared.endsWith("/promotion/invite?code=RM00004"));
    }

    // ---------- 24 settings ----------

    @Test
    public void settingsShowsAndCleansTheCacheAndDownloadsANewerVersion() throws Exception {
        PackageManager pm = app().getPackageManager();
        PackageStats stats = new PackageStats(app().getPackageName());
        // 3 MB (3 << 20 bytes) of external cache is registered in the package's stats for the
        // screen's size query; the expected text uses the same Formatter.
        stats.externalCacheSize = 3L << 20;
        shadowOf(pm).addPackage(pm.getPackageInfo(app().getPackageName(), 0), stats);
        // One file in the cache dir and one in the files dir; cleaning deletes both and the size
        // then reads 0M.
        File cached = new File(app().getCacheDir(), "img.jpg"), stored = new File(app().getFilesDir(), "a.txt");
        assertTrue(cached.createNewFile() && stored.createNewFile());
        SPStorage.setNewVersion(app(), true);
        SettingsActivity screen = launch(SettingsActivity.class);
        idleUntil(() -> Formatter.formatFileSize(app(), 3L << 20).equals(text(screen, R.id.cacheSizeTextView)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.versionDotView).getVisibility());

        click(screen, R.id.cleanCacheLayout);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(cached.exists() || stored.exists());
        assertEquals("0M", text(screen, R.id.cacheSizeTextView));

        // A server package of version 2.0 makes the check offer the update dialog; confirming
        // enqueues a download of version/download for that version, saved as RunningMan-2.0.apk,
        // and clears the new-version flag.
        addPackage("2.0");
        click(screen, R.id.checkUpdateLayout);
        AlertDialog offer = offered();
        confirm(offer);
        DownloadManager.Request request = shadowOf(app().getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(url("version/download?version=2.0"), shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/RunningMan-2.0.apk"));
        assertFalse(SPStorage.getNewVersion(app()));

        click(screen, R.id.aboutMeTextView);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(screen, R.id.feedbackTextView);
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateChecksSayLatestOrRefuseAForeignDownloadedPackage() throws Exception {
        SettingsActivity screen = launch(SettingsActivity.class);
        click(screen, R.id.checkUpdateLayout);
        // With no newer package on the server, the check reports the latest-version notice.
        idleUntil(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        addPackage("2.1");
        // A file already at the download name is checked instead of downloaded; its bytes give no
        // package info, so it is refused, with no install and no download enqueued.
        File apk = new File(app().getCacheDir(), "RunningMan-2.1.apk");
        java.nio.file.Files.write(apk.toPath(), "not an apk".getBytes());
        click(screen, R.id.checkUpdateLayout);
        confirm(offered());
        assertEquals("安装包签名不符", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, shadowOf(app().getSystemService(DownloadManager.class)).getRequestCount());

        // Robolectric reads no APK: the archive is described as this app, signed alike.
        PackageManager pm = app().getPackageManager();
        PackageInfo self = pm.getPackageInfo(app().getPackageName(), 0);
        // The installed app and the archive are given the same signature, so the check passes and
        // the install intent points at the cached file with the package-archive MIME type.
        self.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(pm).installPackage(self);
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), self);
        click(screen, R.id.checkUpdateLayout);
        confirm(offered());
        Intent install = nextStarted();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    // ---------- 25 feedback ----------

    @Test
    public void feedbackIsSentAndACodeRequested() throws Exception {
        FeedbackActivity screen = launch(FeedbackActivity.class);
        type(screen, R.id.mobileEditText, "13900000009");
        click(screen, R.id.getValidateCodeButton);
        // Asking for a code stores a captcha for the mobile on the server and disables the button.
        idleUntil(() -> server.lastCaptcha("13900000009") != null);
        assertFalse(screen.findViewById(R.id.getValidateCodeButton).isEnabled());
        type(screen, R.id.contentEditText, "地址定位不准");
        click(screen, R.id.submitButton);
        idleUntil(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = server.data().getJSONArray("feedback").getJSONObject(0);
        assertEquals("13900000009", sent.getString("mobile"));
        assertEquals("地址定位不准", sent.getString("content"));
        // After success the content field is emptied.
        assertEquals("", text(screen, R.id.contentEditText));
    }

    @Test
    public void feedbackRefusesEmptyFields() throws Exception {
        FeedbackActivity screen = launch(FeedbackActivity.class);
        click(screen, R.id.submitButton);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.mobileEditText, "13900000009");
        click(screen, R.id.submitButton);
        assertEquals("请输入要反馈的内容", ShadowToast.getTextOfLatestToast());
        // A mobile of blanks counts as empty for the code request; resetting the toasts makes sure
        // the notice read next is a new one.
        type(screen, R.id.mobileEditText, "  ");
        ShadowToast.reset();
        click(screen, R.id.getValidateCodeButton);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give any stray request time to land before checking that neither
        // feedback nor a captcha was stored.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, server.data().getJSONArray("feedback").length());
        assertEquals(0, server.data().getJSONObject("captchas").length());
    }

    // ---------- 26 about and agreement ----------

    @Test
    public void aboutAndAgreementLoadTheServersPages() throws Exception {
        for (Class<? extends Activity> page : Arrays.asList(AboutActivity.class, AgreementActivity.class)) {
            Activity screen = launch(page);
            Uri url = Uri.parse(shadowOf((WebView) screen.findViewById(R.id.pageWebView)).getLastLoadedUrl());
            // Both pages load article/special, and the type parameter must name an article on the
            // server.
            assertEquals(url("article/special"), url.buildUpon().clearQuery().build().toString());
            assertTrue(server.data().getJSONObject("articles").has(url.getQueryParameter("type")));
        }
    }

    // ---------- 30 leaving ----------

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        Activity other = launch(AboutActivity.class);
        LoginAndRegisterActivity choice = launch(LoginAndRegisterActivity.class);
        // The first back press only warns; the second, inside the window, finishes both
        // activities.
        choice.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(choice.isFinishing() || other.isFinishing());
        choice.onBackPressed();
        assertTrue(choice.isFinishing() && other.isFinishing());
        Thread.sleep(2100); // the two-press window is static: let it close for later tests
    }

    // ---------- helpers ----------

    private static String url(String path) {
        return DeliveryServer.BASE + "/" + path;
    }

    private void addPackage(String version) throws Exception {
        synchronized (server) {
            // A package entry for android with this version; the update check on the settings
            // screen reads it from the server.
            server.data().getJSONArray("packages").put(new JSONObject().put("platform", "android")
                    .put("version", version).put("changelog", "修复问题").put("file", ""));
        }
    }

    private AlertDialog offered() {
        // Waits for a showing alert dialog titled 软件更新, which appears only after the check's
        // request returns.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "软件更新".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's positive button; its listener runs from the main looper. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void reloadProfile(java.util.function.BooleanSupplier loaded) {
        // update(null) asks the user context to refresh from the server; the supplied condition
        // tells when the new data has arrived.
        app().getUserContext().update(null);
        idleUntil(loaded);
    }

    private JSONObject courier(int id) {
        return entry("couriers", id);
    }

    private JSONObject entry(String name, int id) {
        synchronized (server) {
            // optJSONArray returns null for an absent name; an id that is not found ends in the
            // AssertionError below.
            JSONArray all = server.data().optJSONArray(name);
            for (int i = 0; i < all.length(); i++) {
                if (all.optJSONObject(i).optInt("id") == id) return all.optJSONObject(i);
            }
        }
        throw new AssertionError(name + " " + id);
    }

    private static BaseAdapter list(Activity screen, int id) {
        ListAdapter adapter = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView().getAdapter();
        // The pull-to-refresh list may wrap the adapter in a HeaderViewListAdapter for its header
        // views; the inner adapter is used so counts and positions leave headers out.
        return (BaseAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    private static String row(BaseAdapter list, int position, int id) {
        // Builds the row view fresh, with no recycled view and no parent, and reads one text view
        // from it.
        return ((TextView) list.getView(position, null, null).findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
