/*
 * Drives the courier profile screens under Robolectric against the harness's in-process server,
 * then reads that server's stored JSON to check what arrived. Each test reaches a screen directly
 * or through fromAuditScreen, then acts through pick, crop and rename. These helpers play the
 * camera or album, the crop screen and the text editor: each takes the activity the screen started
 * for result and feeds its answer back with receiveResult. toastAfter and idleUntil wait for
 * asynchronous work, so assertions run only after uploads and server writes have finished. Reads
 * of the server's data hold its lock.
 */
package com.solnelix.runningman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.ClipImageActivity;
import com.solnelix.runningman.ui.ImagePagerActivity;
import com.solnelix.runningman.ui.MainActivity;
import com.solnelix.runningman.ui.RegisterResultActivity;
import com.solnelix.runningman.ui.RenameActivity;
import com.solnelix.runningman.ui.ResetPasswordActivity;
import com.solnelix.runningman.ui.SplashActivity;
import com.solnelix.runningman.ui.UserInfoActivity;
import com.solnelix.runningman.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

/** Profile completion, picture crop and viewer, text editing, deposit payment and user info. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppHarness {

    // Job 9 (personal account; the company fields are in completeInfoRefusesWhatIsMissing).
    @Test
    public void completeInfoSendsTheProfileForAudit() throws Exception {
        // Courier 13800000001 is taken from the audit screen to the completion screen, and the
        // fields are then filled in screen order before submitting.
        Activity info = launch(fromAuditScreen("13800000001"));
        // The avatar comes from the album; crop then runs the clip screen the picker started and
        // returns the uploaded hash, which is matched against the stored avatar below.
        pick(info, R.id.avatarLayout, photo("a.jpg", 1), false);
        String avatar = crop(info);
        rename(info, R.id.nameLayout, "周杰");
        // Gender is picked from a dialog; the male choice shows 男 and is stored as 1, as the
        // server check below expects.
        click(info, R.id.genderLayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.maleChoiceLayout).performClick();
        rename(info, R.id.idCardLayout, "310101199909091234");
        // The front ID photo comes from the camera and the back from the album, so both picker
        // paths run; each upload reports success with a toast.
        assertEquals("上传身份证正面成功", toastAfter(() -> pick(info, R.id.idCardFrontLayout, photo("f.jpg", 1), true)));
        assertEquals("上传身份证反面成功", toastAfter(() -> pick(info, R.id.idCardBackLayout, photo("b.jpg", 1), false)));
        assertEquals("男", text(info, R.id.genderTextView));

        // Submitting opens the register result screen; only after that is the server record read.
        assertEquals(RegisterResultActivity.class.getName(), startedAfter(info, R.id.confirmButton));
        JSONObject c = courier("13800000001");
        // Expects status 1 after submit, gender 1 for male, and an avatar equal to the hash crop
        // returned; joining the fields into one string shows every mismatch in a single failure
        // message.
        assertEquals("1 周杰 1 310101199909091234 " + avatar, c.getInt("status") + " " + c.getString("name") + " "
                + c.getInt("gender") + " " + c.getString("idcard") + " " + c.getString("avatar"));
        // The ID photo fields hold upload hashes; server.file returns the stored bytes for a hash,
        // so non-null means the upload arrived.
        assertNotNull(server.file(c.getString("idcard_p")));
        assertNotNull(server.file(c.getString("idcard_o")));
    }

    // Job 10: a camera photo lying on its side is shown upright, and the square crop is uploaded.
    @Test
    public void cropShowsThePhotoUprightAndUploadsTheSquare() throws Exception {
        login("13800000004", "123456");
        // photo builds a 40x20 picture tagged with a 90-degree rotation, so an upright display
        // must be 20 wide and 40 tall.
        File photo = photo("side.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        ClipImageActivity clip = launch(new Intent(app(), ClipImageActivity.class).putExtra(ClipImageActivity.KEY, photo.getPath()));
        // The first child of the clip layout holds the decoded picture; its drawable size shows
        // whether the EXIF rotation was applied.
        Drawable shown = ((ImageView) ((ViewGroup) clip.findViewById(R.id.clipImageLayout)).getChildAt(0)).getDrawable();
        assertEquals("20x40", shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());

        // OK crops and uploads asynchronously, so the test waits for the screen to finish before
        // it reads the result.
        shadowOf(clip).clickMenuItem(R.id.okButton);
        idleUntil(clip::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        Intent result = shadowOf(clip).getResultIntent();
        // The result carries both the uploaded hash and a local path; the bytes the server stored
        // must equal the file at that path.
        byte[] sent = server.file(result.getStringExtra(ClipImageActivity.RESULT_HASH_KEY));
        assertArrayEquals(sent, Files.readAllBytes(new File(result.getStringExtra(ClipImageActivity.RESULT_PATH_KEY)).toPath()));
        Bitmap square = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertTrue(square.getWidth() > 0 && square.getWidth() == square.getHeight());
        // The photo's red left half stands upright on top, its blue right half below.
        int top = square.getPixel(square.getWidth() / 2, square.getHeight() / 4);
        int bottom = square.getPixel(square.getWidth() / 2, square.getHeight() * 3 / 4);
        // JPEG compression blurs colours, so the check uses ranges (above 200, below 60) rather
        // than exact pure red and blue.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60 && Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    // Job 11
    @Test
    public void imagePagerMarksThePageWithDots() throws Exception {
        // Three distinct files give three pages and three dots, with the first page current at
        // start.
        String[] photos = {photo("1.jpg", 1).getPath(), photo("2.jpg", 1).getPath(), photo("3.jpg", 1).getPath()};
        ActivityController<ImagePagerActivity> controller = Robolectric.buildActivity(ImagePagerActivity.class,
                new Intent(app(), ImagePagerActivity.class).putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, photos)).setup();
        ViewPager pager = controller.get().findViewById(R.id.imageViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("●○○", dots(controller.get()));
        ImageView page = (ImageView) pager.getChildAt(0);
        // Waits until the first page's picture has been set before paging.
        idleUntil(() -> page.getDrawable() != null);

        pager.setCurrentItem(2);
        assertEquals("○○●", dots(controller.get()));
        // Recreating the activity keeps the current page: after the rebuild, the dots still mark
        // the third page.
        controller.recreate();
        assertEquals("○○●", dots(controller.get()));
    }

    // Job 12
    @Test
    public void renameAnswersTheEditedText() throws Exception {
        // The description extra makes the description line visible, and type 2 is paired by the
        // assertions below with a number-only input type.
        RenameActivity rename = launch(new Intent(app(), RenameActivity.class).putExtra("title", "银行卡号")
                .putExtra("content", "6222").putExtra("description", "请填写本人的储蓄卡").putExtra("type", 2));
        EditText edit = rename.findViewById(R.id.contentEditText);
        assertEquals("银行卡号", rename.getSupportActionBar().getTitle());
        assertEquals("6222", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertEquals(View.VISIBLE, rename.findViewById(R.id.descriptionTextView).getVisibility());
        assertEquals("请填写本人的储蓄卡", text(rename, R.id.descriptionTextView));
        edit.setText("6222020000000001");
        shadowOf(rename).clickMenuItem(R.id.okButton);
        assertTrue(rename.isFinishing());
        // The edited text comes back with result code 101 under editTextValue; rename relays both
        // unchanged to the calling screen.
        assertEquals(101, shadowOf(rename).getResultCode());
        assertEquals("6222020000000001", shadowOf(rename).getResultIntent().getStringExtra("editTextValue"));
    }

    // Job 13
    @Test
    public void depositGoesOnToMainOnlyWhenPaid() throws Exception {
        // Courier 13800000003 is taken from the audit screen to the deposit screen, which shows
        // the 500 deposit.
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class, fromAuditScreen("13800000003")).setup();
        assertEquals("¥500.00", text(pay.get(), R.id.payMoneyTextView));
        click(pay.get(), R.id.weixinpayCheckedFontIconLayout);
        assertEquals("☑", text(pay.get(), R.id.weixinpayCheckedFontIconView));
        // Pressing pay starts an activity whose intent is fed back through newIntent; unchanged,
        // that answer gives the cancel notice and starts nothing, though an unpaid order is
        // already on the server.
        assertEquals("操作已经取消", toastAfter(() -> pay.newIntent(startedIntentAfter(pay.get(), R.id.confirmPayButton))));
        assertNull(shadowOf(app()).getNextStartedActivity());
        JSONObject order = payments().getJSONObject(0);
        // The first payment record holds the wxpay type, the amount 500.0 and paid false.
        assertEquals("wxpay 500.0 false", order.getString("pay_type") + " " + order.getDouble("amount") + " " + order.getBoolean("paid"));

        // The second press gets its answer rewritten to ERR_OK, and that answer opens the main
        // screen.
        pay.newIntent(wechatAnswers(startedIntentAfter(pay.get(), R.id.confirmPayButton), BaseResp.ErrCode.ERR_OK));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // Job 22
    @Test
    public void userInfoEditsReachTheServer() throws Exception {
        // Marking the app as not on its first run makes the splash screen go straight to the main
        // screen for the logged-in courier.
        login("13800000004", "123456");
        SPStorage.setIsNotFirstIn(app());
        launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        UserInfoActivity screen = launch(UserInfoActivity.class);
        // The screen shows name, gender and bank data loaded for courier 13800000004.
        assertEquals("张伟 男 招商银行 6225880000000004", text(screen, R.id.nameTextView) + " " + text(screen, R.id.genderTextView)
                + " " + text(screen, R.id.bankTypeTextView) + " " + text(screen, R.id.bankNoTextView));

        click(screen, R.id.bankTypeLayout);
        ListView banks = ShadowDialog.getLatestDialog().findViewById(R.id.banksLayout);
        // The bank dialog lists six banks; picking the first stores 中国工商银行 on the server and shows
        // the notice below.
        assertEquals(6, banks.getCount());
        assertEquals("银行账号信息会在审核通过后才生效", toastAfter(() -> banks.performItemClick(null, 0, 0)));
        assertEquals("中国工商银行", field("13800000004", "bank_type"));
        // Bank name and number are edited through rename; the server writes are asynchronous, so
        // the test polls each stored field.
        rename(screen, R.id.bankNameLayout, "工商银行浦东支行");
        idleUntil(() -> field("13800000004", "bank_name").equals("工商银行浦东支行"));
        rename(screen, R.id.bankNoLayout, "6222020000000001");
        idleUntil(() -> field("13800000004", "bank_id").equals("6222020000000001"));

        // A new avatar goes through album and crop, and the stored avatar must become the hash
        // crop returns.
        pick(screen, R.id.avatarLayout, photo("new.jpg", 1), false);
        String avatar = crop(screen);
        idleUntil(() -> field("13800000004", "avatar").equals(avatar));

        assertEquals(ResetPasswordActivity.class.getName(), startedAfter(screen, R.id.editPasswordLayout));
    }

    // Each empty field stops the submit with its own notice, in screen order; a company also needs its licence.
    @Test
    public void completeInfoRefusesWhatIsMissing() throws Exception {
        // Courier 13800000007 is a company account; each submit press gives the notice for the
        // first empty field, so filling fields one at a time walks through the checks in order.
        Activity info = launch(fromAuditScreen("13800000007"));
        assertEquals("头像未设置或还未上传完毕", toastAfter(() -> click(info, R.id.confirmButton)));
        pick(info, R.id.avatarLayout, photo("a.jpg", 1), false);
        crop(info);
        assertEquals("请输入姓名", toastAfter(() -> click(info, R.id.confirmButton)));
        rename(info, R.id.nameLayout, "赵强");
        assertEquals("请选择性别", toastAfter(() -> click(info, R.id.confirmButton)));
        click(info, R.id.genderLayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.femaleChoiceLayout).performClick();
        assertEquals("请输入身份证号码", toastAfter(() -> click(info, R.id.confirmButton)));
        rename(info, R.id.idCardLayout, "310101199001017777");
        assertEquals("身份证正面照未设置或还未上传完毕", toastAfter(() -> click(info, R.id.confirmButton)));
        File front = photo("f.jpg", 1), back = photo("b.jpg", 1);
        // This toast is waited for but not checked, so the upload finishes before the next submit.
        toastAfter(() -> pick(info, R.id.idCardFrontLayout, front, false));
        assertEquals("身份证反面照未设置或还未上传完毕", toastAfter(() -> click(info, R.id.confirmButton)));
        toastAfter(() -> pick(info, R.id.idCardBackLayout, back, false));
        assertEquals("营业执照未设置或还未上传完毕", toastAfter(() -> click(info, R.id.confirmButton)));
        assertEquals("上传营业执照成功", toastAfter(() -> pick(info, R.id.businessLicenseLayout, photo("l.jpg", 1), true)));
        // Once the licence picture is uploaded, the licence number is the next missing field.
        assertEquals("请输入营业执照号码", toastAfter(() -> click(info, R.id.confirmButton)));

        // A long press on an ID photo shows the picked pictures full screen.
        shadowOf(app()).clearNextStartedActivities();
        // The viewer started by the long press gets the picked paths; after the clear above,
        // nextStarted returns that viewer.
        info.findViewById(R.id.idCardFrontImageView).performLongClick();
        String[] shown = nextStarted().getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGE_URLS);
        // A set with containsAll accepts any order and any extra paths, as long as both ID photos
        // are present.
        assertTrue(new HashSet<>(Arrays.asList(shown)).containsAll(Arrays.asList(front.getPath(), back.getPath())));

        rename(info, R.id.businessLicenseNoLayout, "91310000MA1K000007");
        rename(info, R.id.companyNameLayout, "快送物流股份有限公司");
        // With the licence number and company name filled in, submitting succeeds.
        assertEquals(RegisterResultActivity.class.getName(), startedAfter(info, R.id.confirmButton));
        JSONObject c = courier("13800000007");
        // Gender 2 matches the female choice made above.
        assertEquals("1 2 快送物流股份有限公司 91310000MA1K000007", c.getInt("status") + " " + c.getInt("gender") + " "
                + c.getString("company_name") + " " + c.getString("business_license_id"));
        assertNotNull(server.file(c.getString("business_license")));
    }

    // Pictures that cannot be read: no upload, the crop screen closes without an answer.
    @Test
    public void unreadablePicturesAreRefused() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: undecodable data gives no bitmap
        File broken = new File(app().getExternalCacheDir(), "broken.jpg");
        // Text bytes under a .jpg name give a file that decodes to no bitmap.
        Files.write(broken.toPath(), "not a picture".getBytes());
        Activity info = launch(fromAuditScreen("13800000001"));
        // The stored-file count is taken before any pick; it must stay the same, since no refused
        // picture is uploaded.
        int files = server.data().getJSONObject("files").length();

        // A camera answer whose file is undecodable gets the data notice; an album answer whose
        // URI points at no file gets the path notice.
        assertEquals("文件数据异常", toastAfter(() -> pick(info, R.id.idCardFrontLayout, broken, true)));
        assertEquals("文件路径异常", toastAfter(() -> pick(info, R.id.idCardBackLayout, null, false)));
        assertEquals("文件路径异常", toastAfter(() -> pick(info, R.id.avatarLayout, null, false)));
        shadowOf(app()).clearNextStartedActivities();
        // With no ID picture accepted, a long press on the front image opens no viewer.
        info.findViewById(R.id.idCardFrontImageView).performLongClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(files, server.data().getJSONObject("files").length());

        // Given an undecodable file, the crop screen finishes at once with RESULT_CANCELED.
        ClipImageActivity clip = launch(new Intent(app(), ClipImageActivity.class).putExtra(ClipImageActivity.KEY, broken.getPath()));
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clip).getResultCode());

        // User info: an album answer without a file path reaches the crop screen with none.
        UserInfoActivity screen = launch(UserInfoActivity.class);
        // crop skips pressing OK on a clip screen that is already finishing and passes its
        // canceled result back; user info answers that with the 用户取消 toast.
        pick(screen, R.id.avatarLayout, null, false);
        assertEquals("用户取消", toastAfter(() -> crop(screen)));
        assertEquals(files, server.data().getJSONObject("files").length());
    }

    // Unpaid and refused deposit payments keep the courier on the pay screen with the reason.
    @Test
    public void depositPaymentFailuresAreShown() throws Exception {
        // Same courier as the deposit test; at first no payment method is selected, so paying is
        // refused.
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class, fromAuditScreen("13800000003")).setup();
        WXPayEntryActivity screen = pay.get();
        assertEquals("请选择支付方式", toastAfter(() -> click(screen, R.id.confirmPayButton)));
        click(screen, R.id.alipayCheckedFontIconLayout);
        // The two check icons exclude each other: choosing the alipay row shows ☑ there and ☐ on
        // the wechat row.
        assertEquals("☑☐", text(screen, R.id.alipayCheckedFontIconView) + text(screen, R.id.weixinpayCheckedFontIconView));
        // While the client is missing, the press stops before any order reaches the server.
        assertEquals("请安装支付宝客户端", toastAfter(() -> click(screen, R.id.confirmPayButton)));
        assertEquals(0, payments().length());

        // Registering a package with this name in the shadow package manager passes the client
        // check; the payment then fails, but an alipay order has been recorded.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(app().getPackageManager()).installPackage(alipay);
        assertEquals("支付失败", toastAfter(() -> click(screen, R.id.confirmPayButton)));
        assertEquals("alipay", payments().getJSONObject(0).getString("pay_type"));

        click(screen, R.id.weixinpayCheckedFontIconLayout);
        // A wechat answer of ERR_COMM gives the failure notice and leaves the screen open.
        assertEquals("支付失败", toastAfter(() -> pay.newIntent(wechatAnswers(startedIntentAfter(screen, R.id.confirmPayButton), BaseResp.ErrCode.ERR_COMM))));

        // Setting credit to 500 under the server lock marks the deposit as paid; the next press is
        // refused with a notice, no third order is recorded and nothing starts.
        synchronized (server) {
            courier("13800000003").put("credit", 500);
        }
        assertEquals("保证金已缴纳，无需支付", toastAfter(() -> click(screen, R.id.confirmPayButton)));
        assertEquals(2, payments().length());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- helpers ----

    private interface Step {
        /**
         * Like Runnable but allowed to throw checked exceptions, so lambdas passed to toastAfter
         * can call the throwing helpers.
         */
        void run() throws Exception;
    }

    /** Logs in and presses "next" on the audit result screen; the screen it opens. */
    private Intent fromAuditScreen(String mobile) throws Exception {
        // login returns the audit screen's intent, which is launched here; clearing the started
        // list first makes nextStarted return the screen that the next button opens.
        Activity audit = launch(login(mobile, "123456"));
        shadowOf(app()).clearNextStartedActivities();
        click(audit, R.id.nextButton);
        return nextStarted();
    }

    /** A real 40x20 JPEG, left half red and right half blue, with the EXIF orientation a camera writes. */
    private File photo(String name, int orientation) throws Exception {
        // Pixels with x below 20 are red and the rest blue, so the two halves can still be told
        // apart after rotation.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++)
                image.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
        File file = new File(app().getExternalCacheDir(), "photo-" + name);
        // ImageIO writes the JPEG; ExifInterface then adds the orientation tag and saves it back
        // into the same file.
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Opens the picture dialog from a row and answers as the camera (writing the photo) or the album
     *  (null: an album answer with no file behind it). */
    private void pick(Activity screen, int row, File photo, boolean camera) throws Exception {
        // Clicking the row opens a chooser dialog, and its camera or album row starts an activity
        // for result.
        click(screen, row);
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.takePictureLayout : R.id.selectPhotoLayout).performClick();
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        if (camera) {
            // For the camera, the screen names an output file in EXTRA_OUTPUT; copying the photo
            // there plays the camera's write, and the answer carries no intent.
            Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // A null photo is answered with a content URI that has no file behind it, which is how the
        // refused-path cases are produced.
        Uri picked = photo == null ? Uri.parse("content://media/external/images/media/404") : Uri.fromFile(photo);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
    }

    /** Runs the crop screen the caller started, presses OK, hands its answer back; the uploaded hash. */
    private String crop(Activity screen) throws Exception {
        // Requires that the caller's latest activity started for result is the clip screen; the
        // assertion checks this.
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ClipImageActivity.class.getName(), asked.intent.getComponent().getClassName());
        ClipImageActivity clip = launch(asked.intent);
        // A clip screen that finished on launch is not pressed; its result code and null intent
        // are passed back as they are, so crop returns null.
        if (!clip.isFinishing()) {
            shadowOf(clip).clickMenuItem(R.id.okButton);
            idleUntil(clip::isFinishing);
        }
        Intent result = shadowOf(clip).getResultIntent();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(clip).getResultCode(), result);
        return result == null ? null : result.getStringExtra(ClipImageActivity.RESULT_HASH_KEY);
    }

    /** Edits a value through RenameActivity from a row and hands the answer back. */
    private void rename(Activity screen, int row, String value) throws Exception {
        click(screen, row);
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        RenameActivity rename = launch(asked.intent);
        type(rename, R.id.contentEditText, value);
        shadowOf(rename).clickMenuItem(R.id.okButton);
        // The editor's result code and intent are forwarded unchanged to the screen that asked.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
    }

    /** The text of the first toast shown after the step, waited for. */
    private String toastAfter(Step step) throws Exception {
        // Counting toasts before the step makes the wait end on a new toast, even if its text
        // repeats an earlier one; once the count grows, the latest toast's text is returned.
        int shown = ShadowToast.shownToastCount();
        step.run();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent startedIntentAfter(Activity screen, int id) {
        // Clearing before the click makes nextStarted return the activity that this click starts.
        shadowOf(app()).clearNextStartedActivities();
        click(screen, id);
        return nextStarted();
    }

    /** The pay stand-in always answers unpaid; a test alone rewrites its answer as WeChat would give it. */
    private static Intent wechatAnswers(Intent answer, int errCode) {
        // This is the extra key under which the SDK's response carries its error code, so
        // newIntent delivers the rewritten code to the pay screen as the result.
        return answer.putExtra("_wxapi_baseresp_errcode", errCode);
    }

    private String startedAfter(Activity screen, int id) {
        return startedIntentAfter(screen, id).getComponent().getClassName();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The page dots: ● white (this page), ○ gray. */
    private static String dots(Activity pager) {
        // A dot counts as current when its text colour is exactly white; any other colour reads as
        // ○.
        LinearLayout dots = pager.findViewById(R.id.dotLayout);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dots.getChildCount(); i++)
            s.append(((TextView) dots.getChildAt(i)).getCurrentTextColor() == Color.WHITE ? '●' : '○');
        return s.toString();
    }

    /**
     * Walks the couriers array under the server lock; the loop has no end test, so an unknown
     * mobile ends in the JSONException that getJSONObject throws past the end.
     */
    private JSONObject courier(String mobile) throws Exception {
        synchronized (server) {
            JSONArray all = server.data().getJSONArray("couriers");
            for (int i = 0; ; i++)
                if (all.getJSONObject(i).getString("mobile").equals(mobile)) return all.getJSONObject(i);
        }
    }

    /**
     * Used inside idleUntil lambdas, which cannot throw checked exceptions, so failures become
     * AssertionError; an absent key reads as the empty string through optString.
     */
    private String field(String mobile, String key) {
        synchronized (server) {
            try {
                return courier(mobile).optString(key);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    private JSONArray payments() throws Exception {
        synchronized (server) {
            // Parsing the text builds a copy, so callers get a snapshot that later server writes
            // do not change.
            return new JSONArray(server.data().getJSONArray("payments").toString());
        }
    }
}
