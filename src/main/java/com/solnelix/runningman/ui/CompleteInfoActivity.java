/*
 * Drives a form screen where a logged-in user enters real name, gender, ID number, ID card photos
 * and an avatar, plus company name, licence number and licence photo for company accounts, and
 * then submits them. Text values are edited in RenameActivity and images come from the camera or
 * the gallery; the results come back through onActivityResult and are routed by request code. Each
 * finished value is stored in the shared info map under the key the server expects, and photos are
 * uploaded first so that only the returned hash goes into info. The confirm button checks info for
 * the required keys, sends it with patchInfo and moves on to RegisterResultActivity. onClick must
 * set currentImagePath and the current request codes before the picker dialog opens, because the
 * camera output path and the result branch both depend on them.
 */
package com.solnelix.runningman.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.SystemApiImpl;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Gender;
import com.solnelix.runningman.service.pojo.PayStatus;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.util.DataCleanManager;
import com.solnelix.runningman.util.ImageUtil;
import com.solnelix.runningman.util.SystemUtil;
import com.solnelix.runningman.widget.CircularImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is also passed to setOnClickListener and overrides onClick, so the superclass must
 * supply the OnClickListener side; one instance serves as both click and long-click listener for
 * every row.
 */
public class CompleteInfoActivity extends RequireLoginActivity implements View.OnLongClickListener{
    /**
     * Request codes for the four RenameActivity text edits. All request codes here must stay
     * distinct, because onActivityResult chooses its branch only by request code.
     */
    private static final int NAME_UPDATE_REQUEST_CODE = 1001;
    private static final int ID_CARD_NO_UPDATE_REQUEST_CODE = 1002;
    private static final int COMPANY_NAME_UPDATE_REQUEST_CODE = 1003;
    private static final int BUSINESS_LICENSE_NO_UPDATE_REQUEST_CODE = 1004;

    /**
     * One camera and album pair per image slot; onClick copies the pair for the tapped slot into
     * currentCameraRequestCode and currentAlbumRequestCode.
     */
    private static final int AVATAR_UPDATE_CAMERA_REQUEST_CODE = 901;
    private static final int AVATAR_UPDATE_ALBUM_REQUEST_CODE = 902;
    private static final int ID_CARD_FRONT_UPDATE_CAMERA_REQUEST_CODE = 903;
    private static final int ID_CARD_FRONT_UPDATE_ALBUM_REQUEST_CODE = 904;
    private static final int ID_CARD_BACK_UPDATE_CAMERA_REQUEST_CODE = 905;
    private static final int ID_CARD_BACK_UPDATE_ALBUM_REQUEST_CODE = 906;
    private static final int BUSINESS_LICENSE_UPDATE_CAMERA_REQUEST_CODE = 907;
    private static final int BUSINESS_LICENSE_UPDATE_ALBUM_REQUEST_CODE = 908;

    /**
     * Passed to the crop screen as a request code, not used as a result code; its value must not
     * clash with the 9xx and 100x codes above.
     */
    public final int CROP_IMAGE_RESULT_CODE = 3;


    /**
     * File names resolved by SystemUtil.getFileCachePath; the camera writes its photo to that file
     * and onDestroy deletes all four.
     */
    public static final String AVATAR_PATH = "AVATAR.jpg";
    public static final String ID_CARD_FRONT_PATH = "ID_CARD_FRONT.jpg";
    public static final String ID_CARD_BACK_PATH = "ID_CARD_BACK.jpg";
    public static final String BUSINESS_LICENSE_PATH = "BUSINESS_LICENSE.jpg";

    /**
     * Built on the first call to showImageDialog and reused for every image slot; hidden after a
     * choice and dismissed only in onDestroy.
     */
    private Dialog imageDialog;

    /**
     * Set by onClick for the slot being edited and read later by startCapture, startAlbum and the
     * camera branches of onActivityResult, so a camera result rebuilds the same file path that
     * startCapture gave as output.
     */
    private int currentCameraRequestCode;
    private int currentAlbumRequestCode;
    private String currentImagePath;

    /**
     * Local paths of the photos shown in the previews, keyed idCardFront, idCardBack and
     * businessLicense. A new pick for the same slot overwrites its entry, so the map holds at most
     * three paths; the avatar is never added.
     */
    private Map<String, String> imagePaths = new HashMap<String, String>();

    private CircularImageView avatarImageView;

    private TextView nameTextView;
    private TextView genderTextView;
    private TextView idCardTextView;
    private ImageView idCardFrontImageView;
    private ImageView idCardBackImageView;
    private LinearLayout companyInfoLayout;
    private TextView companyNameTextView;
    private TextView businessLicenseNoTexView;
    private ImageView businessLicenseImageView;

    /**
     * Created again on each tap of the gender row; its two choice rows route back into onClick.
     */
    private Dialog genderDialog;

    /**
     * Body that patchInfo sends on confirm. Keys are added one by one as edits and uploads finish.
     * Confirm checks only that a key is present, so an empty string returned from a text edit
     * still counts as set.
     */
    private Map<String, Object> info = new HashMap<String, Object>();

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.idCardFrontImageView:
            case R.id.idCardBackImageView:
            case R.id.businessLicenseImageView:

                // A long press on any of the three document previews opens the pager with every
                // stored path, not only the pressed one. The order comes from HashMap iteration
                // rather than pick order. When no photo has been picked yet, nothing happens.
                if(imagePaths.size()>0) {
                    Intent intent = new Intent();
                    intent.setClass(this, ImagePagerActivity.class);
                    intent.putExtra("image_urls", imagePaths.values().toArray(new String[0]));
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                break;
        }
        // Returning true consumes the long press for every view, so the click listener on the same
        // preview does not also fire when the finger lifts.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_info);

        // Only the personal rows are wired here; the company rows are added below for company
        // accounts.
        avatarImageView = (CircularImageView) findViewById(R.id.avatarImageView);

        nameTextView = (TextView) findViewById(R.id.nameTextView);
        genderTextView = (TextView) findViewById(R.id.genderTextView);
        idCardTextView = (TextView) findViewById(R.id.idCardTextView);
        idCardFrontImageView = (ImageView) findViewById(R.id.idCardFrontImageView);
        idCardBackImageView = (ImageView) findViewById(R.id.idCardBackImageView);
        companyInfoLayout = (LinearLayout)findViewById(R.id.companyInfoLayout);

        // The activity handles every click itself, and onClick tells the rows apart by view id.
        findViewById(R.id.avatarLayout).setOnClickListener(this);

        findViewById(R.id.nameLayout).setOnClickListener(this);
        findViewById(R.id.genderLayout).setOnClickListener(this);

        findViewById(R.id.idCardLayout).setOnClickListener(this);
        findViewById(R.id.idCardFrontLayout).setOnClickListener(this);
        findViewById(R.id.idCardBackLayout).setOnClickListener(this);
        // Each preview gets both listeners: a tap picks the photo again and a long press opens the
        // viewer.
        findViewById(R.id.idCardFrontImageView).setOnClickListener(this);
        findViewById(R.id.idCardFrontImageView).setOnLongClickListener(this);
        findViewById(R.id.idCardBackImageView).setOnClickListener(this);
        findViewById(R.id.idCardBackImageView).setOnLongClickListener(this);

        findViewById(R.id.confirmButton).setOnClickListener(this);

        // onCreate already runs on the UI thread, so runOnUiThread runs this at once instead of
        // posting it, and the company views exist before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserType userType = app.getUserContext().getType();

                // Only company accounts get the company rows. For other types companyNameTextView,
                // businessLicenseNoTexView and businessLicenseImageView stay null, and their view
                // ids never reach onClick.
                if (userType==UserType.COMPANY) {
                    View vi = LayoutInflater.from(CompleteInfoActivity.this).inflate(R.layout.company_info_complete, null);
                    companyInfoLayout.addView(vi);

                    companyNameTextView = (TextView) vi.findViewById(R.id.companyNameTextView);
                    businessLicenseNoTexView = (TextView) vi.findViewById(R.id.businessLicenseNoTexView);
                    businessLicenseImageView = (ImageView) vi.findViewById(R.id.businessLicenseImageView);

                    vi.findViewById(R.id.companyNameLayout).setOnClickListener(CompleteInfoActivity.this);
                    vi.findViewById(R.id.businessLicenseNoLayout).setOnClickListener(CompleteInfoActivity.this);
                    vi.findViewById(R.id.businessLicenseLayout).setOnClickListener(CompleteInfoActivity.this);
                    vi.findViewById(R.id.businessLicenseImageView).setOnClickListener(CompleteInfoActivity.this);
                    vi.findViewById(R.id.businessLicenseImageView).setOnLongClickListener(CompleteInfoActivity.this);
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes back to RegisterResultActivity; the item is still passed to
        // super, and super's return value is used.
        if (item.getItemId() == android.R.id.home) {
            backActivity(RegisterResultActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default finish is replaced by backActivity to
        // RegisterResultActivity.
        backActivity(RegisterResultActivity.class);
    }

    /**
     * One handler for the form rows, both popup dialogs and the confirm button, chosen by view id.
     * Image rows only record the slot and open the picker dialog. Text rows open RenameActivity
     * with the current label so it starts prefilled. Gender choices write straight into info.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.avatarLayout:
                // The avatar uses the same picker dialog, but its result goes through the crop
                // screen instead of being uploaded here.
                currentImagePath = AVATAR_PATH;
                currentAlbumRequestCode = AVATAR_UPDATE_ALBUM_REQUEST_CODE;
                currentCameraRequestCode = AVATAR_UPDATE_CAMERA_REQUEST_CODE;
                showImageDialog();

                break;
            case R.id.nameLayout:
                Intent nameIntent = new Intent();
                // RenameActivity gets a title, the current text and, for the name only, an empty
                // description; the edited value comes back as editTextValue.
                nameIntent.putExtra("title", "真实姓名");
                nameIntent.putExtra("content", nameTextView.getText().toString());
                nameIntent.putExtra("description", "");

                nameIntent.setClass(this, RenameActivity.class);
                startActivityForResult(nameIntent, NAME_UPDATE_REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.genderLayout:
                // A new dialog is built on each tap and simply replaces the previous reference.
                genderDialog = new Dialog(this, R.style.PopupDialog);
                genderDialog.setContentView(R.layout.dialog_sex_choice);
                genderDialog.setCanceledOnTouchOutside(true);
                genderDialog.findViewById(R.id.femaleChoiceLayout).setOnClickListener(
                        CompleteInfoActivity.this);
                genderDialog.findViewById(R.id.maleChoiceLayout).setOnClickListener(
                        CompleteInfoActivity.this);
                genderDialog.show();
                break;
            case R.id.idCardLayout:
                Intent idCardIntent = new Intent();
                idCardIntent.putExtra("title", "身份证号码");
                idCardIntent.putExtra("content", idCardTextView.getText().toString());

                idCardIntent.setClass(this, RenameActivity.class);
                startActivityForResult(idCardIntent, ID_CARD_NO_UPDATE_REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.idCardFrontLayout:
            case R.id.idCardFrontImageView:
                currentImagePath = ID_CARD_FRONT_PATH;
                currentAlbumRequestCode = ID_CARD_FRONT_UPDATE_ALBUM_REQUEST_CODE;
                currentCameraRequestCode = ID_CARD_FRONT_UPDATE_CAMERA_REQUEST_CODE;
                showImageDialog();
                break;
            case R.id.idCardBackLayout:
            case R.id.idCardBackImageView:
                currentImagePath = ID_CARD_BACK_PATH;
                currentAlbumRequestCode = ID_CARD_BACK_UPDATE_ALBUM_REQUEST_CODE;
                currentCameraRequestCode = ID_CARD_BACK_UPDATE_CAMERA_REQUEST_CODE;
                showImageDialog();
                break;
            case R.id.confirmButton:
                // Checks run in a fixed order and stop at the first missing key. Each break leaves
                // the switch but not the method, so the gender-dialog check at the end still runs.
                // Photo keys appear only after their upload has succeeded, so a photo that is
                // still uploading fails this check.
                if(!info.containsKey("avatar")) {
                    Toast.makeText(this, "头像未设置或还未上传完毕", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!info.containsKey("name")) {
                    Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!info.containsKey("gender")) {
                    Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!info.containsKey("idcard")) {
                    Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!info.containsKey("idcard_p")) {
                    Toast.makeText(this,"身份证正面照未设置或还未上传完毕", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!info.containsKey("idcard_o")) {
                    Toast.makeText(this, "身份证反面照未设置或还未上传完毕", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The licence image and licence number are required only for company accounts; for
                // other accounts the request goes out without them.
                if(app.getUserContext().getType()==UserType.COMPANY) {
                    if(!info.containsKey("business_license")) {
                        Toast.makeText(this, "营业执照未设置或还未上传完毕", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if(!info.containsKey("business_license_id")) {
                        Toast.makeText(this, "请输入营业执照号码", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // info is sent as it stands, so any optional key that was set, such as
                // company_name, goes with it.
                progressDialog.show();
                UserApiImpl.getInstance().patchInfo(app.getUserContext().getToken(), info, new RequestCallback(this) {
                    @Override
                    public void onSuccess(Object result) {
                        progressDialog.hide();
                        // The local status is set to AUDITING before the context is refreshed from
                        // the server. The refresh is asynchronous and its outcome is only logged.
                        app.getUserContext().setStatus(PayStatus.AUDITING);
                        app.getUserContext().update(new RequestCallback(CompleteInfoActivity.this) {
                            @Override
                            public void onSuccess(Object result) {
                                Log.i("rm", "保存信息后更新UserContext成功");
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                Log.i("rm", "保存信息后更新UserContext失败");
                            }
                        });
                        // Navigation does not wait for the refresh callback, so
                        // RegisterResultActivity can open before the refreshed context arrives.
                        forwardActivity(RegisterResultActivity.class, true);
                        Log.i("rm", "完善资料，保存用户信息成功");
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        progressDialog.hide();
                        // After a failure the user stays on the form with info unchanged, so
                        // confirm can be tapped again.
                        Toast.makeText(CompleteInfoActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();

                        Log.i("rm", "完善资料，保存用户信息失败");
                    }
                });
                break;

            case R.id.companyNameLayout:
                Intent companyNameIntent = new Intent();
                companyNameIntent.putExtra("title", "企业名称");
                // Reaching this row means the account is a company, because only then was the view
                // that holds companyNameTextView inflated.
                companyNameIntent.putExtra("content", companyNameTextView.getText().toString());

                companyNameIntent.setClass(this, RenameActivity.class);
                startActivityForResult(companyNameIntent, COMPANY_NAME_UPDATE_REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.businessLicenseNoLayout:
                Intent businessLicenseNoIntent = new Intent();
                businessLicenseNoIntent.putExtra("title", "营业执照号码");
                businessLicenseNoIntent.putExtra("content", businessLicenseNoTexView.getText().toString());

                businessLicenseNoIntent.setClass(this, RenameActivity.class);
                startActivityForResult(businessLicenseNoIntent, BUSINESS_LICENSE_NO_UPDATE_REQUEST_CODE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.businessLicenseLayout:
            case R.id.businessLicenseImageView:
                currentImagePath = BUSINESS_LICENSE_PATH;
                currentAlbumRequestCode = BUSINESS_LICENSE_UPDATE_ALBUM_REQUEST_CODE;
                currentCameraRequestCode = BUSINESS_LICENSE_UPDATE_CAMERA_REQUEST_CODE;
                showImageDialog();
                break;

            // Picker dialog rows act on whichever slot onClick recorded last.
            case R.id.takePictureLayout:
                startCapture();
                break;
            case R.id.selectPhotoLayout:
                startAlbum();
                break;
            case R.id.femaleChoiceLayout:
                if (genderDialog != null) {
                    genderDialog.dismiss();
                }
                // Gender is stored as the enum's id, and the label is set separately.
                info.put("gender", Gender.FEMALE.getId());
                genderTextView.setText("女");
                break;
            case R.id.maleChoiceLayout:
                if (genderDialog != null) {
                    genderDialog.dismiss();
                }
                info.put("gender", Gender.MALE.getId());
                genderTextView.setText("男");
                break;
            default:
                break;
        }

        // Any click other than the gender row closes an open gender dialog, including clicks in
        // the image dialog. A tap on the gender row itself keeps the newly created dialog open.
        if (genderDialog != null && viewId != R.id.genderLayout) {
            genderDialog.dismiss();
        }
    }

    /**
     * One entry point for every screen this activity starts. The request code picks the slot;
     * camera results read the file at the cache path, and album results turn data.getData() into a
     * file path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK or EDIT_TEXT_RESULT_CODE counts as a cancel and only
        // shows a toast, so no branch below runs and the info map is left as it was.
        if (resultCode != RESULT_OK && resultCode!=EDIT_TEXT_RESULT_CODE) {
            Toast.makeText(this, "用户取消", Toast.LENGTH_SHORT).show();
        } else {
            switch (requestCode) {
                // Result of the crop screen. The avatar hash is stored in info before the path is
                // checked, so confirm's avatar check passes whenever the crop screen returns OK or
                // EDIT_TEXT_RESULT_CODE.
                case CROP_IMAGE_RESULT_CODE:
                    info.put("avatar", data.getStringExtra("hash"));

                    String cropAvatarPath = data.getStringExtra("path");
                    if (cropAvatarPath == null) {
                        Toast.makeText(this, "文件路径异常", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The cropped file is decoded only for the local preview; the hash from the
                    // crop screen is the value sent to the server.
                    Bitmap cropBitmap = ImageUtil.createBitmap(cropAvatarPath);
                    if (cropBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                    }
                    avatarImageView.setImageBitmap(cropBitmap);
                    break;

                case AVATAR_UPDATE_CAMERA_REQUEST_CODE://头像-打开相机
                    // The camera wrote to the path given in startCapture, so the path is rebuilt
                    // from currentImagePath, which still holds AVATAR_PATH; the returned Intent is
                    // not read.
                    String avatarFromCameraPath = SystemUtil.getFileCachePath(this, currentImagePath);
                     startCropImageActivity(avatarFromCameraPath);
                    break;
                case AVATAR_UPDATE_ALBUM_REQUEST_CODE://头像-打开相册
                    // SystemUtil.getPath turns the picked content Uri into a file path. When it
                    // returns null, the crop screen is not opened.
                    String avatarFromAlbumPath = SystemUtil.getPath(this, data.getData());
                    if(avatarFromAlbumPath!=null) {
                        startCropImageActivity(avatarFromAlbumPath);
                    }else{
                        Toast.makeText(this, "文件路径异常", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ID_CARD_FRONT_UPDATE_CAMERA_REQUEST_CODE://身份证正面照-打开相机
                    // Example: tapping the front row sets currentImagePath to ID_CARD_FRONT_PATH,
                    // startCapture asks the camera to write to that cache file, and this line
                    // computes the same path to decode, preview and upload it.
                    String idCardFrontFromCameraPath = SystemUtil.getFileCachePath(this, currentImagePath);
                    Bitmap idCardFrontCameraBitmap = ImageUtil.createBitmap(idCardFrontFromCameraPath);
                    if (idCardFrontCameraBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The path is stored and previewed before the upload starts, so the long-press
                    // viewer shows this photo even if the upload later fails.
                    imagePaths.put("idCardFront", idCardFrontFromCameraPath);
                    idCardFrontImageView.setImageBitmap(idCardFrontCameraBitmap);
                    // The progress dialog stays up until one of the two callbacks hides it.
                    progressDialog.show();
                    // The upload always uses the fixed name idCardFront.jpg, whatever the source
                    // file is called. The reply is cast to a JSONObject and its hash field is
                    // read.
                    SystemApiImpl.getInstance()
                            .upload(app.getUserContext().getToken(),"idCardFront.jpg", idCardFrontFromCameraPath, new RequestCallback(this) {
                                @Override
                                public void onSuccess(Object result) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传身份证正面成功", Toast.LENGTH_SHORT).show();
                                    JSONObject res = (JSONObject) result;
                                    try {
                                        // Only this hash marks the front photo as done for
                                        // confirm. If the reply has no hash, the exception is
                                        // logged, and idcard_p stays absent or keeps an earlier
                                        // hash.
                                        info.put("idcard_p", res.getString("hash"));
                                    }catch(Exception e) {
                                        Log.i("rm", "解析身份证正面上传结果失败");
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传身份证正面失败", Toast.LENGTH_SHORT).show();
                                    // A failed upload leaves info untouched, so a hash from an
                                    // earlier successful upload for this slot is still sent on
                                    // confirm.
                                    Log.i("rm", "" + exception.getMessage());
                                }
                            });
                    break;
                case ID_CARD_FRONT_UPDATE_ALBUM_REQUEST_CODE://身份证正面照-打开相册
                    // Works like the camera branch, except that the path comes from the picked Uri
                    // and may be null.
                    String idCardFrontFromAlbumPath = SystemUtil.getPath(this, data.getData());
                    if(idCardFrontFromAlbumPath==null){
                        Toast.makeText(this, "文件路径异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Bitmap idCardFrontAlbumBitmap = ImageUtil.createBitmap(idCardFrontFromAlbumPath);
                    if (idCardFrontAlbumBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Replaces any earlier front path, whether it came from the camera or the
                    // album.
                    imagePaths.put("idCardFront", idCardFrontFromAlbumPath);
                    idCardFrontImageView.setImageBitmap(idCardFrontAlbumBitmap);
                    progressDialog.show();
                    SystemApiImpl.getInstance()
                            .upload(app.getUserContext().getToken(),"idCardFront.jpg", idCardFrontFromAlbumPath, new RequestCallback(this) {
                                @Override
                                public void onSuccess(Object result) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传身份证正面成功", Toast.LENGTH_SHORT).show();
                                    JSONObject res = (JSONObject) result;
                                    try {
                                        info.put("idcard_p", res.getString("hash"));
                                    }catch(Exception e) {
                                        Log.i("rm", "解析身份证正面上传结果失败");
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传身份证正面失败", Toast.LENGTH_SHORT).show();
                                    Log.i("rm", "" + exception.getMessage());
                                }
                            });
                    break;
                case ID_CARD_BACK_UPDATE_CAMERA_REQUEST_CODE://身份证反面照-打开相机
                    // Same flow as the front camera branch, but it writes the idCardBack path and
                    // the idcard_o hash.
                    String idCardBackFromCameraPath = SystemUtil.getFileCachePath(this, currentImagePath);
                    Bitmap idCardBackCameraBitmap = ImageUtil.createBitmap(idCardBackFromCameraPath);
                    if (idCardBackCameraBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    imagePaths.put("idCardBack", idCardBackFromCameraPath);
                    idCardBackImageView.setImageBitmap(idCardBackCameraBitmap);
                    progressDialog.show();
                    SystemApiImpl.getInstance()
                            .upload(app.getUserContext().getToken(),"idCardBack.jpg", idCardBackFromCameraPath, new RequestCallback(this) {
                                @Override
                                public void onSuccess(Object result) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传身份证反面成功", Toast.LENGTH_SHORT).show();
                                    JSONObject res = (JSONObject) result;
                                    try {
                                        info.put("idcard_o", res.getString("hash"));
                                    }catch(Exception e) {
                                        Log.i("rm", "解析身份证反面上传结果失败");
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传身份证反面失败", Toast.LENGTH_SHORT).show();
                                    Log.i("rm", "" + exception.getMessage());
                                }
                            });
                    break;
                case ID_CARD_BACK_UPDATE_ALBUM_REQUEST_CODE://身份证反面照-打开相册
                    // A null path shows a toast. A bitmap that cannot be decoded ends the branch
                    // with nothing stored and no message.
                    String idCardBackFromAlbumPath = SystemUtil.getPath(this, data.getData());
                    if(idCardBackFromAlbumPath==null){
                        Toast.makeText(this, "文件路径异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Bitmap idCardBackAlbumBitmap = ImageUtil.createBitmap(idCardBackFromAlbumPath);
                    if (idCardBackAlbumBitmap == null) {
                          break;
                    }
                        imagePaths.put("idCardBack", idCardBackFromAlbumPath);
                        idCardBackImageView.setImageBitmap(idCardBackAlbumBitmap);
                        progressDialog.show();
                        SystemApiImpl.getInstance()
                                .upload(app.getUserContext().getToken(), "idCardBack.jpg", idCardBackFromAlbumPath, new RequestCallback(this) {
                                    @Override
                                    public void onSuccess(Object result) {
                                        progressDialog.hide();
                                        Toast.makeText(CompleteInfoActivity.this,
                                                "上传身份证反面成功", Toast.LENGTH_SHORT).show();
                                        JSONObject res = (JSONObject) result;
                                        try {
                                            // Sets the same idcard_o key as the camera branch, so
                                            // the latest successful upload wins.
                                            info.put("idcard_o", res.getString("hash"));
                                        }catch(Exception e) {
                                            Log.i("rm", "解析身份证反面上传结果失败");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception exception) {
                                        progressDialog.hide();
                                        Toast.makeText(CompleteInfoActivity.this,
                                                "上传身份证反面失败", Toast.LENGTH_SHORT).show();
                                        Log.i("rm", "" + exception.getMessage());
                                    }
                                });
                    break;
                case BUSINESS_LICENSE_UPDATE_CAMERA_REQUEST_CODE://营业执照-打开相机
                    // Licence branches are reachable only for company accounts, because
                    // businessLicenseImageView and the licence rows exist only then.
                    String businessLicenseFromCameraPath = SystemUtil.getFileCachePath(this, currentImagePath);
                    Bitmap businessLicenseCameraBitmap = ImageUtil.createBitmap(businessLicenseFromCameraPath);
                    if (businessLicenseCameraBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    imagePaths.put("businessLicense", businessLicenseFromCameraPath);
                    businessLicenseImageView.setImageBitmap(businessLicenseCameraBitmap);
                    progressDialog.show();
                    SystemApiImpl.getInstance()
                            .upload(app.getUserContext().getToken(),"businessLicense.jpg", businessLicenseFromCameraPath, new RequestCallback(this) {
                                @Override
                                public void onSuccess(Object result) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传营业执照成功", Toast.LENGTH_SHORT).show();
                                    JSONObject res = (JSONObject) result;
                                    try {
                                        // Stored under business_license, the key that confirm
                                        // requires for company accounts.
                                        info.put("business_license", res.getString("hash"));
                                    }catch(Exception e) {
                                        Log.i("rm", "解析营业执照上传结果失败");
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传营业执照失败", Toast.LENGTH_SHORT).show();
                                    Log.i("rm", "" + exception.getMessage());
                                }
                            });

                    break;
                case BUSINESS_LICENSE_UPDATE_ALBUM_REQUEST_CODE://营业执照-打开相册
                     // Same as the licence camera branch, but it starts from the picked Uri.
                     String businessLicenseFromAlbumPath = SystemUtil.getPath(this, data.getData());
                     if(businessLicenseFromAlbumPath==null){
                         Toast.makeText(this, "文件路径异常", Toast.LENGTH_SHORT).show();
                         break;
                    }
                    Bitmap businessLicenseAlbumBitmap = ImageUtil.createBitmap(businessLicenseFromAlbumPath);
                    if (businessLicenseAlbumBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    imagePaths.put("businessLicense", businessLicenseFromAlbumPath);
                    businessLicenseImageView.setImageBitmap(businessLicenseAlbumBitmap);
                    progressDialog.show();
                    SystemApiImpl.getInstance()
                            .upload(app.getUserContext().getToken(),"businessLicense.jpg", businessLicenseFromAlbumPath, new RequestCallback(this) {
                                @Override
                                public void onSuccess(Object result) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传营业执照成功", Toast.LENGTH_SHORT).show();
                                    JSONObject res = (JSONObject) result;
                                    try {
                                        info.put("business_license", res.getString("hash"));
                                    }catch(Exception e) {
                                        Log.i("rm", "解析营业执照上传结果失败");
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    progressDialog.hide();
                                    Toast.makeText(CompleteInfoActivity.this,
                                            "上传营业执照失败", Toast.LENGTH_SHORT).show();
                                    Log.i("rm", "" + exception.getMessage());
                                }
                            });
                    break;

                case NAME_UPDATE_REQUEST_CODE:
                    // Text edits: editTextValue goes into info under the server key and into the
                    // row's label, so the next edit opens prefilled with it.
                    String nameNewValue = data.getStringExtra("editTextValue");
                    info.put("name", nameNewValue);
                    nameTextView.setText(nameNewValue);
                    break;
                case ID_CARD_NO_UPDATE_REQUEST_CODE:
                    String idCardNoNewValue = data.getStringExtra("editTextValue");
                    info.put("idcard", idCardNoNewValue);
                    idCardTextView.setText(idCardNoNewValue);
                    break;
                case COMPANY_NAME_UPDATE_REQUEST_CODE:
                    String companyNameNewValue = data.getStringExtra("editTextValue");
                    // company_name is stored and sent, but confirm does not require it.
                    info.put("company_name", companyNameNewValue);
                    companyNameTextView.setText(companyNameNewValue);
                    break;
                case BUSINESS_LICENSE_NO_UPDATE_REQUEST_CODE:
                    String businessLicenseNoNewValue = data.getStringExtra("editTextValue");
                    // Stored under business_license_id, which confirm requires for company
                    // accounts.
                    info.put("business_license_id", businessLicenseNoNewValue);
                    businessLicenseNoTexView.setText(businessLicenseNoNewValue);
                    break;
            }
        }
    }

    private void startCropImageActivity(String path) {
        // onActivityResult expects the crop result under CROP_IMAGE_RESULT_CODE, with hash and
        // path extras.
        ClipImageActivity.startActivity(this, path, CROP_IMAGE_RESULT_CODE);
    }

    private void showImageDialog() {
        // The dialog is built only on the first call, so its two rows are wired to onClick once;
        // later calls just show it again.
        if (imageDialog == null) {
            imageDialog = new Dialog(this, R.style.PopupDialog);
            imageDialog.setContentView(R.layout.dialog_get_image);
            imageDialog.setCanceledOnTouchOutside(true);
            imageDialog.findViewById(R.id.takePictureLayout).setOnClickListener(this);
            imageDialog.findViewById(R.id.selectPhotoLayout).setOnClickListener(this);
        }
        imageDialog.show();
    }

    private void startAlbum() {
        if (imageDialog != null) {
            // hide keeps the dialog instance for reuse by showImageDialog.
            imageDialog.hide();
        }

        try {
            // Asks for any image through ACTION_GET_CONTENT. If no app handles that, it falls back
            // to ACTION_PICK on external media images. If that also fails, the exception is only
            // printed and no result arrives.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            // currentAlbumRequestCode decides which album branch of onActivityResult receives the
            // pick; the fallback uses the same code.
            startActivityForResult(intent, currentAlbumRequestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, currentAlbumRequestCode);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    private void startCapture() {
        if (imageDialog != null) {
            imageDialog.hide();
        }
        // The camera app is asked to write a full-size photo to the cache file for
        // currentImagePath, and the matching result branch reads that file rather than the
        // returned Intent.
        String path = SystemUtil.getFileCachePath(this, currentImagePath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        startActivityForResult(intent, currentCameraRequestCode);
    }
    //清除图像缓存文件
    @Override
    protected void onDestroy() {
        // Cache files are removed under the same four names the camera used. Files picked from the
        // album are left where they are.
        super.onDestroy();
        // The reused picker dialog is dismissed here because startAlbum and startCapture only hide
        // it.
        if (imageDialog != null) {
            imageDialog.dismiss();
        }
        DataCleanManager.deleteFile(SystemUtil.getFileCachePath(this, AVATAR_PATH));
        DataCleanManager.deleteFile(SystemUtil.getFileCachePath(this, ID_CARD_FRONT_PATH));
        DataCleanManager.deleteFile(SystemUtil.getFileCachePath(this, ID_CARD_BACK_PATH));
        DataCleanManager.deleteFile(SystemUtil.getFileCachePath(this, BUSINESS_LICENSE_PATH));
    }
}
