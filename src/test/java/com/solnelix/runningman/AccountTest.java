/*
 * Drives the account screens under Robolectric against the test server from AppHarness: the login
 * or sign-up choice, login and its routing, personal and company sign-up with SMS codes, password
 * reset and the audit result screen. Each test launches screens, sets fields and clicks, then
 * waits through idleUntil or nextStarted for a toast or a started intent. It then checks the
 * server's JSON data and the stored token. SmsInbox is a content provider registered under the sms
 * authority, so inserted messages reach the screens that watch the inbox.
 */
package com.solnelix.runningman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnelix.runningman.service.pojo.PayStatus;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.AgreementActivity;
import com.solnelix.runningman.ui.CompleteInfoActivity;
import com.solnelix.runningman.ui.FeedbackActivity;
import com.solnelix.runningman.ui.LoginActivity;
import com.solnelix.runningman.ui.LoginAndRegisterActivity;
import com.solnelix.runningman.ui.MainActivity;
import com.solnelix.runningman.ui.RegisterActivity;
import com.solnelix.runningman.ui.RegisterResultActivity;
import com.solnelix.runningman.ui.ResetPasswordActivity;
import com.solnelix.runningman.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppHarness starts a fresh server from the seed before each test, so seeded facts such as the
 * eight couriers hold at the start of every test.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

    @Test
    public void choiceLeadsToLoginOrRegister() {
        // Login starts LoginActivity and finishes the choice screen. A fresh instance is launched
        // for the register path because the first one is already finishing.
        LoginAndRegisterActivity choice = launch(LoginAndRegisterActivity.class);
        click(choice, R.id.loginButton);
        assertGoesTo(LoginActivity.class, nextStarted());
        assertTrue(choice.isFinishing());
        click(launch(LoginAndRegisterActivity.class), R.id.registerButton);
        assertGoesTo(RegisterActivity.class, nextStarted());
    }

    @Test
    public void loginEnabledOnceFilledStoresTokenAndGoesToMain() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        Button submit = (Button) login.findViewById(R.id.loginSubmitButton);
        // Submit starts disabled and stays disabled until both the mobile and the password fields
        // hold text.
        assertFalse(submit.isEnabled());
        // The mobile is typed with spaces, and the token check below shows it still logs in as
        // courier 4.
        type(login, R.id.mobileEditText, "138 0000 0004");
        assertFalse(submit.isEnabled());
        type(login, R.id.passwordEditText, "123456");
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertGoesTo(MainActivity.class, nextStarted());
        // The server's tokens object maps each token to a courier id, so the token stored in
        // preferences must resolve to 4.
        assertEquals(4, server.data().getJSONObject("tokens").getInt(SPStorage.getToken(app())));
        assertEquals("张伟", app().getUserContext().getUser().getName());
    }

    @Test
    public void loginRoutesByAuditStatusAndDeposit() {
        // Seeded couriers 1, 3 and 6 land on the audit result screen and courier 8 on the main
        // screen. The login helper returns whichever intent the app starts next.
        assertGoesTo(RegisterResultActivity.class, login("13800000001", "123456"));
        assertGoesTo(RegisterResultActivity.class, login("13800000003", "123456"));
        assertGoesTo(RegisterResultActivity.class, login("13800000006", "123456"));
        assertGoesTo(MainActivity.class, login("13800000008", "123456"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = launch(LoginActivity.class);
        // Both fields are filled first and then blanked one at a time, so each refusal is tested
        // on a cleared field. A mobile of only spaces counts as empty.
        type(login, R.id.mobileEditText, "13800000004");
        type(login, R.id.passwordEditText, "654321");
        type(login, R.id.mobileEditText, "  ");
        refuses(login.findViewById(R.id.loginSubmitButton), "请输入手机号码");
        type(login, R.id.mobileEditText, "13800000004");
        type(login, R.id.passwordEditText, "");
        refuses(login.findViewById(R.id.loginSubmitButton), "请输入登录密码");
        type(login, R.id.passwordEditText, "654321");
        // With a password the server rejects, the app shows the error toast returned for the
        // request.
        click(login, R.id.loginSubmitButton);
        awaitToast("手机号或密码错误");
        // A failed login starts no screen and leaves the stored token as the empty string.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("", SPStorage.getToken(app()));
    }

    @Test
    public void loginAskedForByAScreenJustCloses() throws Exception {
        // Opened without a session, the result screen asks for login with the isReturn extra set
        // to true.
        launch(RegisterResultActivity.class);
        Intent ask = nextStarted();
        assertTrue(ask.getBooleanExtra("isReturn", false));
        // launch(Intent) loads the activity class named in the intent and passes the intent along,
        // so LoginActivity sees the extra.
        LoginActivity login = launch(ask);
        type(login, R.id.mobileEditText, "13800000004");
        type(login, R.id.passwordEditText, "123456");
        click(login, R.id.loginSubmitButton);
        // With isReturn, the login screen finishes itself instead of starting another screen. The
        // token it stores matches the one in the app's user context.
        idleUntil(login::isFinishing);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(SPStorage.getToken(app()), app().getUserContext().getToken());
    }

    @Test
    public void personalSignUpWithSmsCodeLogsInAndShowsAuditResult() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class);
        reg.mobileEditText.setText("13900000001");
        // on() searches from the field's root view, so the button is found in the same window as
        // the mobile field.
        Button getCode = (Button) on(reg.mobileEditText, R.id.getValidateCodeButton);
        getCode.performClick();
        // After the code is sent, the button stays disabled and shows a countdown label ending in
        // the seconds suffix.
        awaitToast("验证码已发送，请注意查收");
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith("s后获取"));
        // Advancing the main looper's clock by 61 seconds ends the countdown, which restores the
        // label and the enabled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
        // lastCaptcha reads the code the server recorded for this mobile, so the form gets exactly
        // what was sent.
        reg.validateCodeEditText.setText(server.lastCaptcha("13900000001"));
        reg.passwordEditText.setText("secret");
        // Clicking the agreement box starts AgreementActivity. The successful submit that follows
        // shows the click also ticks the box.
        on(reg.mobileEditText, R.id.userAgreementCheckBox).performClick();
        assertGoesTo(AgreementActivity.class, nextStarted());
        on(reg.mobileEditText, R.id.registerButton).performClick();
        assertGoesTo(RegisterResultActivity.class, nextStarted());
        JSONObject courier = courier("13900000001");
        assertEquals("secret", courier.getString("password"));
        assertEquals(1, courier.getInt("type"));
        // The token the app now holds maps on the server to the new courier's id, so a successful
        // sign-up also logs in.
        assertEquals(courier.getInt("id"), server.data().getJSONObject("tokens").getInt(app().getUserContext().getToken()));
        // A new account starts at PayStatus.NO_AUDIT, and its mobile is kept in preferences.
        assertEquals(PayStatus.NO_AUDIT, app().getUserContext().getStatus());
        assertEquals("13900000001", SPStorage.getMobile(app()));
    }

    @Test
    public void companySignUpSendsCompanyAndContactName() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class);
        // The company tab sets isUserRegister to false, which switches the submit path to the
        // company form.
        click(reg, R.id.companyRegisterTabButton);
        assertFalse(reg.isUserRegister);
        reg.companyNameEditText.setText("飞快配送有限公司");
        reg.nameEditText.setText("周杰");
        reg.companyMobileEditText.setText("13900000002");
        on(reg.companyMobileEditText, R.id.getCompanyValidateCodeButton).performClick();
        awaitToast("验证码已发送，请注意查收");
        reg.companyValidateCodeEditText.setText(server.lastCaptcha("13900000002"));
        reg.companyPasswordEditText.setText("secret");
        ((CheckBox) on(reg.companyMobileEditText, R.id.companyAgreementCheckBox)).setChecked(true);
        on(reg.companyMobileEditText, R.id.companyRegisterButton).performClick();
        assertGoesTo(RegisterResultActivity.class, nextStarted());
        JSONObject courier = courier("13900000002");
        // Type 2 marks a company sign-up, where the personal sign-up above stored 1.
        assertEquals(2, courier.getInt("type"));
        assertEquals("飞快配送有限公司", courier.getString("company_name"));
        assertEquals("周杰", courier.getString("name"));
        assertEquals(UserType.COMPANY, app().getUserContext().getType());
    }

    @Test
    public void signUpFormsRefuseEmptyFieldsInOrder() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class);
        // The same submit view is retried as each field is filled, so the order of the toasts is
        // the order of the form's checks.
        View submit = on(reg.mobileEditText, R.id.registerButton);
        refuses(on(reg.mobileEditText, R.id.getValidateCodeButton), "请输入手机号码");
        refuses(submit, "请输入手机号码");
        reg.mobileEditText.setText("13900000001");
        refuses(submit, "请输入短信验证码");
        reg.validateCodeEditText.setText("1234");
        refuses(submit, "请输入登录密码");
        reg.passwordEditText.setText("secret");
        refuses(submit, "请先阅读并同意用户协议");

        click(reg, R.id.companyRegisterTabButton);
        submit = on(reg.companyMobileEditText, R.id.companyRegisterButton);
        // The company code button checks the company mobile. The company submit checks company
        // name, contact name, mobile, code, password and finally the agreement.
        refuses(on(reg.companyMobileEditText, R.id.getCompanyValidateCodeButton), "请输入手机号码");
        refuses(submit, "请输入企业名称");
        reg.companyNameEditText.setText("飞快配送有限公司");
        refuses(submit, "请输入联系人姓名");
        reg.nameEditText.setText("周杰");
        refuses(submit, "请输入联系人手机号码");
        reg.companyMobileEditText.setText("13900000002");
        refuses(submit, "请输入短信验证码");
        reg.companyValidateCodeEditText.setText("1234");
        refuses(submit, "请输入登录密码");
        reg.companyPasswordEditText.setText("secret");
        refuses(submit, "请先阅读并同意用户协议");
        // Refused forms never reach the server: the seed's eight couriers remain and no captcha is
        // stored.
        assertEquals(8, server.data().getJSONArray("couriers").length());
        assertEquals(0, server.data().getJSONObject("captchas").length());
    }

    @Test
    public void signUpRefusesWrongCodeAndTakenMobile() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class);
        reg.mobileEditText.setText("13900000001");
        on(reg.mobileEditText, R.id.getValidateCodeButton).performClick();
        awaitToast("验证码已发送，请注意查收");
        // Picks a code that is sure to differ from the one the server recorded.
        reg.validateCodeEditText.setText(server.lastCaptcha("13900000001").equals("0000") ? "1111" : "0000");
        reg.passwordEditText.setText("secret");
        ((CheckBox) on(reg.mobileEditText, R.id.userAgreementCheckBox)).setChecked(true);
        on(reg.mobileEditText, R.id.registerButton).performClick();
        awaitToast("验证码错误或已过期");
        // A seeded mobile is refused as already registered. Neither attempt adds a courier or
        // changes the existing courier's password.
        reg.mobileEditText.setText("13800000001");
        on(reg.mobileEditText, R.id.registerButton).performClick();
        awaitToast("该手机号已注册");
        assertEquals(8, server.data().getJSONArray("couriers").length());
        assertEquals("123456", courier("13800000001").getString("password"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void smsCodeFromInboxFillsTheOpenForm() {
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        RegisterActivity reg = launch(RegisterActivity.class);
        // The open form takes the digits of the newest unread message into its code field.
        receiveSms("您的验证码是4821，5分钟内有效。");
        assertEquals("4821", reg.validateCodeEditText.getText().toString());
        // On the company tab only the company code field takes the next code, and the personal
        // field keeps the earlier one.
        click(reg, R.id.companyRegisterTabButton);
        receiveSms("您的验证码是0375，5分钟内有效。");
        assertEquals("0375", reg.companyValidateCodeEditText.getText().toString());
        assertEquals("4821", reg.validateCodeEditText.getText().toString());

        // Every message stays unread, so the inbox query lists the newest first and each newly
        // launched screen fills its own code field from the message just sent.
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class);
        receiveSms("验证码6140");
        assertEquals("6140", reset.validateCodeEditText.getText().toString());
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        receiveSms("验证码7302");
        assertEquals("7302", feedback.validateCodeEditText.getText().toString());
    }

    /** A screen covered by a dialog and shown again watches the inbox once, not once more. */
    @Test
    public void smsWatchIsHeldOnceAcrossPauseAndResume() {
        Uri inbox = Uri.parse("content://sms");
        for (Class<? extends Activity> screen : Arrays.asList(RegisterActivity.class, ResetPasswordActivity.class, FeedbackActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // After a pause and resume exactly one observer must remain on the inbox URI. The
            // assertion message names the screen that failed.
            controller.pause().resume();
            assertEquals(screen.getSimpleName(), 1, shadowOf(app().getContentResolver()).getContentObservers(inbox).size());
            // The screen is torn down before the loop moves on, so the next screen's observer
            // count is checked on its own.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void resetPasswordWithSmsCodeChangesItOnServer() throws Exception {
        // The reset screen pre-fills its mobile field from the mobile stored in preferences.
        SPStorage.setMobile(app(), "13800000004");
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class);
        assertEquals("13800000004", text(reset, R.id.mobileEditText));
        reset.getValidateCodeButton.performClick();
        awaitToast("验证码已发送，请注意查收");
        assertFalse(reset.getValidateCodeButton.isEnabled());
        reset.validateCodeEditText.setText(server.lastCaptcha("13800000004"));
        reset.passwordEditText.setText("newpass");
        // OK is a menu item, so it is clicked through the activity's shadow rather than a view.
        shadowOf(reset).clickMenuItem(R.id.okButton);
        assertGoesTo(LoginActivity.class, nextStarted());
        assertEquals("newpass", courier("13800000004").getString("password"));
        // A successful reset shows login and leaves the app's token empty.
        assertEquals("", app().getUserContext().getToken());
    }

    @Test
    public void resetRefusesEmptyFields() {
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class);
        // A refused code request leaves the button enabled, because no countdown starts.
        refuses(reset.getValidateCodeButton, "请输入手机号码");
        assertTrue(reset.getValidateCodeButton.isEnabled());
        // The OK checks come in order: mobile, then code, then password.
        refusesOk(reset, "请输入手机号码");
        type(reset, R.id.mobileEditText, "13800000004");
        refusesOk(reset, "请输入验证码");
        reset.validateCodeEditText.setText("1234");
        refusesOk(reset, "请输入密码");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void auditResultShowsStatusWaitsAndLogsOut() throws Exception {
        // The login helper's intent is launched directly, so the result screen opens for courier
        // 2.
        RegisterResultActivity result = launch(login("13800000002", "123456"));
        // The title is filled in only after the profile loads, so the test polls for it.
        idleUntil(() -> "审核中".equals(text(result, R.id.titleTextView)));
        assertEquals("您的资料正在审核中，请耐心等待。", text(result, R.id.contentTextView));
        // While the account is under audit, next shows a wait toast and starts no screen.
        click(result, R.id.nextButton);
        awaitToast("请等待审核通过");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The logout menu item clears the stored token and returns to login.
        shadowOf(result).clickMenuItem(R.id.logoutButton);
        assertGoesTo(LoginActivity.class, nextStarted());
        assertEquals("", SPStorage.getToken(app()));
    }

    /** Each status: "next" reloads it from the server and routes; the redrawn screen names it. */
    @Test
    public void auditResultNextGoesByStatusAndDeposit() throws Exception {
        RegisterResultActivity result = launch(login("13800000001", "123456"));
        idleUntil(() -> "未审核".equals(text(result, R.id.titleTextView)));
        // Each row holds the courier's status, its credit, then either the screen next must start
        // or the toast it must show, then the title the redrawn screen must show. Status 2 goes to
        // WXPayEntryActivity with credit 0 and to MainActivity with credit 500.
        Object[][] cases = {{0, 0, CompleteInfoActivity.class, "未审核"}, {1, 0, "请等待审核通过", "审核中"},
                {3, 0, CompleteInfoActivity.class, "审核未通过"}, {4, 0, "账号已被禁用", "账号已禁用"},
                {2, 0, WXPayEntryActivity.class, "审核通过"}, {2, 500, MainActivity.class, "审核通过"}};
        for (Object[] c : cases) {
            synchronized (server) {
                // Next reloads the courier from the server, so editing the seeded record changes
                // what that request returns.
                courier("13800000001").put("status", c[0]).put("credit", c[1]);
            }
            click(result, R.id.nextButton);
            if (c[2] instanceof Class) {
                assertGoesTo((Class<?>) c[2], nextStarted());
            } else {
                awaitToast((String) c[2]);
            }
            // The update-complete message on the app's action redraws the screen from the reloaded
            // status. Idling the looper delivers it before the title is read.
            app().sendBroadcast(new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN")
                    .putExtra("msg", "login_user_info_update_complete"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], text(result, R.id.titleTextView));
        }
        assertEquals("您的账号已被禁用。", text(result, R.id.contentTextView));
    }

    /** The SMS inbox: unread messages newest first; each insert notifies the provider's watchers. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Rows in insertion order as body, read flag and date, matching the cursor's three
         * columns.
         */
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"body", "read", "date"});
            // Walks backwards so the newest rows come first, and keeps only rows whose read flag
            // equals the boxed 0 stored from ContentValues.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i)[1].equals(0)) cursor.addRow(rows.get(i));
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{values.getAsString("body"), values.getAsInteger("read"), values.getAsLong("date")});
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void receiveSms(String body) {
        ContentValues sms = new ContentValues();
        sms.put("body", body);
        // A read flag of 0 keeps the message in the query's results.
        sms.put("read", 0);
        sms.put("date", System.currentTimeMillis());
        app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // Idles so the observer callback and the code fill run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear search of the server's couriers array by mobile. It fails the test if no courier
     * matches.
     */
    private JSONObject courier(String mobile) throws Exception {
        JSONArray couriers = server.data().getJSONArray("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            if (couriers.getJSONObject(i).getString("mobile").equals(mobile)) return couriers.getJSONObject(i);
        }
        throw new AssertionError("no courier " + mobile);
    }

    private static View on(View field, int id) {
        return field.getRootView().findViewById(id);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Compares fully qualified class names, because the started intent names its target component.
     */
    private static void assertGoesTo(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Polls for up to ten seconds through idleUntil, since the toast follows a network request.
     */
    private void awaitToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void refuses(View submit, String toast) {
        // Reset first, so a toast left from an earlier step cannot satisfy the check.
        ShadowToast.reset();
        submit.performClick();
        // One idle pass is enough here, because these refusals are shown without waiting on a
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Same check through the OK menu item, without idling.
     */
    private void refusesOk(ResetPasswordActivity reset, String toast) {
        ShadowToast.reset();
        shadowOf(reset).clickMenuItem(R.id.okButton);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
