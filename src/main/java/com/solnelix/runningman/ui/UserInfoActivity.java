/*
 * Shows and edits the logged-in user's profile: personal data, ID images, bank details and, for
 * company accounts, company data. Each edit follows one route: choose a bank type from a list
 * dialog, edit the bank name or number in `RenameActivity`, or crop a camera or album photo in
 * `ClipImageActivity`. The edited value is put into the shared `info` map, and then `saveInfo`
 * sends that map to the server. After a successful save the map is cleared, the user context is
 * refreshed and a broadcast tells other screens to redraw. The camera writes to a cache file that
 * is deleted when the screen is destroyed.
 */
package com.solnelix.runningman.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Bank;
import com.solnelix.runningman.service.pojo.Company;
import com.solnelix.runningman.service.pojo.User;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.util.DataCleanManager;
import com.solnelix.runningman.util.ImageUtil;
import com.solnelix.runningman.util.SystemUtil;
import com.solnelix.runningman.view.BankListViewAdapter;
import com.solnelix.runningman.widget.CircularImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends RequireLoginActivity
{
    /**
     * Holds the pending changes, keyed by server field name. The keys are "avatar", "bank_type",
     * "bank_name" and "bank_id". The map is cleared only after a successful save, so after a
     * failure the keys remain and are sent again with the next edit.
     */
    private Map<String, Object> info = new HashMap<> ();

    /**
     * These request codes tell the results apart in `onActivityResult`.
     */
    private static final int AVATAR_UPDATE_CAMERA_REQUEST_CODE = 901;
    private static final int AVATAR_UPDATE_ALBUM_REQUEST_CODE  = 902;
    private static final int BANK_NAME_UPDATE_REQUEST_CODE     = 1005;
    private static final int BANK_NO_UPDATE_REQUEST_CODE       = 1006;


    private TextView nameTextView;
    private TextView genderTextView;
    private TextView idCardNoTextView;
    private TextView companyNameTextView;
    private TextView businessLicenseNoTextView;
    private TextView bankTypeTextView;
    private TextView bankNameTextView;
    private TextView bankNoTextView;

    private CircularImageView avatarImageView;
    private ImageView         idCardFrontImageView;
    private ImageView         idCardBackImageView;
    private ImageView         businessLicenseImageView;

    private Dialog imageDialog;
    private Dialog bankDialog;
    /**
     * The camera writes its photo to this cache file, and the crop step reads it. `onDestroy`
     * deletes it.
     */
    private String avatarPath;

    /**
     * Passed to `ClipImageActivity` as the request code and matched in `onActivityResult`
     * alongside the constants above.
     */
    public final int CROP_RESULT_CODE = 3;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_info);

        nameTextView = (TextView) findViewById (R.id.nameTextView);
        genderTextView = (TextView) findViewById (R.id.genderTextView);
        idCardNoTextView = (TextView) findViewById (R.id.idCardNoTextView);
        avatarImageView = (CircularImageView) findViewById (R.id.avatarImageView);
        idCardFrontImageView = (ImageView) findViewById (R.id.idCardFrontImageView);
        idCardBackImageView = (ImageView) findViewById (R.id.idCardBackImageView);
        bankTypeTextView = (TextView) findViewById (R.id.bankTypeTextView);
        bankNameTextView = (TextView) findViewById (R.id.bankNameTextView);
        bankNoTextView = (TextView) findViewById (R.id.bankNoTextView);

        findViewById (R.id.avatarLayout).setOnClickListener (this);
        findViewById (R.id.bankTypeLayout).setOnClickListener (this);
        findViewById (R.id.bankNameLayout).setOnClickListener (this);
        findViewById (R.id.bankNoLayout).setOnClickListener (this);
        findViewById (R.id.editPasswordLayout).setOnClickListener (this);

        // The company views are created only for company accounts. The fill step below uses the
        // same check before touching them.
        if (app.getUserContext ().getType () == UserType.COMPANY)
        {
            View vi = LayoutInflater.from (this).inflate (R.layout.company_info, null);
            companyNameTextView = (TextView) vi.findViewById (R.id.companyNameTextView);
            businessLicenseNoTextView = (TextView) vi.findViewById (R.id.businessLicenseNoTextView);
            businessLicenseImageView = (ImageView) vi.findViewById (R.id.businessLicenseImageView);
            ((LinearLayout) findViewById (R.id.companyInfoLayout)).addView (vi);
        }

        avatarPath = SystemUtil.getFileCachePath (this, "AVATAR.jpg");
        // `onCreate` already runs on the UI thread, so the action runs immediately and fills the
        // views from the user context.
        runOnUiThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                User user = app.getUserContext ().getUser ();
                nameTextView.setText (user.getName ());
                genderTextView.setText (user.getGender ().getName ());
                idCardNoTextView.setText (user.getIdCardNo ());
                ImageLoader imageLoader = ImageLoader.getInstance ();
                imageLoader.displayImage (user.getAvatar (), avatarImageView);
                imageLoader.displayImage (user.getIdCardFront (), idCardFrontImageView);
                imageLoader.displayImage (user.getIdCardBack (), idCardBackImageView);

                if (app.getUserContext ().getType () == UserType.COMPANY)
                {
                    Company company = app.getUserContext ().getCompany ();
                    companyNameTextView.setText (company.getName ());
                    businessLicenseNoTextView.setText (company.getBusinessLicenseId ());
                    ImageLoader.getInstance ().displayImage (company.getBusinessLicense (), businessLicenseImageView);
                }

                // The bank fields show the values held in the user context. Edits made here change
                // only the text views until the context is refreshed after a save.
                Bank bank = app.getUserContext ().getBank ();
                bankTypeTextView.setText (bank.getBankType ());
                bankNameTextView.setText (bank.getBankName ());
                bankNoTextView.setText (bank.getBankId ());
            }
        });
    }

    @Override
    public void onClick (View v)
    {
        switch (v.getId ())
        {
            case R.id.avatarLayout:
                showImageDialog ();
                break;
            case R.id.bankTypeLayout:
                // The bank dialog is built once and reused. Its adapter is fed the bank list held
                // when the dialog is first opened.
                if (bankDialog == null)
                {
                    bankDialog = new Dialog (this, R.style.PopupDialog);
                    bankDialog.setContentView (R.layout.dialog_bank_choice);
                    bankDialog.setCanceledOnTouchOutside (true);
                    ListView banksList = (ListView) bankDialog.findViewById (R.id.banksLayout);
                    banksList.setAdapter (new BankListViewAdapter (this, app.getUserContext ().getBanks ()));
                    banksList.setOnItemClickListener (new AdapterView.OnItemClickListener ()
                    {
                        @Override
                        public void onItemClick (AdapterView<?> adapterView, View view, int position, long id)
                        {
                            bankDialog.hide ();
                            // The chosen type is the selected item's `toString()` value. It is
                            // saved at once, so each pick is its own request.
                            String bankType = adapterView.getAdapter ().getItem (position).toString ();
                            info.put ("bank_type", bankType);
                            bankTypeTextView.setText (bankType);
                            saveInfo ();
                        }
                    });
                }
                bankDialog.show ();
                // The dialog height is set to 70% of the display height after `show()`. For
                // example, a 1920-pixel-tall display gives (int)(1920 × 0.7) = 1344 pixels.
                Point size = new Point ();
                getWindowManager ().getDefaultDisplay ().getSize (size);
                WindowManager.LayoutParams p = bankDialog.getWindow ().getAttributes ();
                p.height = (int)(size.y * 0.7);
                bankDialog.getWindow ().setAttributes (p);
                break;
            case R.id.bankNameLayout:
                // `RenameActivity` receives a title and the current text. `onActivityResult`
                // expects the edited text back in the "editTextValue" extra.
                Intent intent = new Intent ();
                intent.putExtra ("title", "银行名称");
                intent.putExtra ("content", bankNameTextView.getText ().toString ());
                intent.setClass (this, RenameActivity.class);
                startActivityForResult (intent, BANK_NAME_UPDATE_REQUEST_CODE);
                overridePendingTransition (R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.bankNoLayout:
                intent = new Intent ();
                intent.putExtra ("title", "银行卡号");
                intent.putExtra ("type", 2);
                intent.putExtra ("content", bankNoTextView.getText ().toString ());
                intent.setClass (this, RenameActivity.class);
                startActivityForResult (intent, BANK_NO_UPDATE_REQUEST_CODE);
                overridePendingTransition (R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.editPasswordLayout:
                forwardActivity (ResetPasswordActivity.class);
                break;
            // These two ids belong to views inside `imageDialog`, whose click listeners point back
            // to this method.
            case R.id.takePictureLayout:
                startCapture ();
                break;
            case R.id.selectPhotoLayout:
                startAlbum ();
                break;
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // `RESULT_OK` and `EDIT_TEXT_RESULT_CODE` are both accepted as success for every request.
        // Any other result shows a cancellation toast, whatever the request code.
        if (resultCode == RESULT_OK || resultCode == EDIT_TEXT_RESULT_CODE)
        {
            switch (requestCode)
            {
                case AVATAR_UPDATE_CAMERA_REQUEST_CODE: // 用户使用相机拍照完成后开始剪切图片
                    // The camera has already written to `avatarPath` through `EXTRA_OUTPUT`, so
                    // the crop step reads that file directly.
                    startCropImageActivity (avatarPath);
                    break;
                case AVATAR_UPDATE_ALBUM_REQUEST_CODE:
                    // The album returns a content URI, which `SystemUtil.getPath` turns into a
                    // file path for the crop step.
                    String albumPath = SystemUtil.getPath (this, data.getData ());
                    startCropImageActivity (albumPath);
                    break;
                case CROP_RESULT_CODE:
                    // The crop result supplies two extras. "hash" becomes the avatar value sent to
                    // the server, and "path" is the local file used to preview the new avatar.
                    info.put ("avatar", data.getStringExtra ("hash"));
                    String cropAvatarPath = data.getStringExtra ("path");
                    avatarImageView.setImageBitmap (ImageUtil.createBitmap (cropAvatarPath));
                    saveInfo ();
                    break;
                case BANK_NAME_UPDATE_REQUEST_CODE:
                    String bankName = data.getStringExtra ("editTextValue");
                    info.put ("bank_name", bankName);
                    bankNameTextView.setText (bankName);
                    saveInfo ();
                    break;
                case BANK_NO_UPDATE_REQUEST_CODE:
                    String bankNo = data.getStringExtra ("editTextValue");
                    info.put ("bank_id", bankNo);
                    bankNoTextView.setText (bankNo);
                    saveInfo ();
                    break;
            }
        }
        else
        {
            Toast.makeText (this, "用户取消", Toast.LENGTH_SHORT).show ();
        }
    }

    @Override
    protected void onDestroy ()
    {
        // Both dialogs are dismissed if they were ever created, and the camera cache file is
        // removed.
        super.onDestroy ();
        if (imageDialog != null)
        {
            imageDialog.dismiss ();
        }
        if (bankDialog != null)
        {
            bankDialog.dismiss ();
        }
        DataCleanManager.deleteFile (avatarPath);
    }

    private void startCropImageActivity (String path)
    {
        ClipImageActivity.startActivity (this, path, CROP_RESULT_CODE);
    }

    private void saveInfo ()
    {
        // The progress dialog stays up until one of the two callbacks hides it.
        progressDialog.show ();
        UserApiImpl.getInstance ().modifyInfo (app.getUserContext ().getToken (), info, new RequestCallback (this)
        {
            @Override
            public void onFailure (Exception exception)
            {
                progressDialog.hide ();
                Toast.makeText (UserInfoActivity.this, exception.getMessage (), Toast.LENGTH_SHORT).show ();
            }

            @Override
            public void onSuccess (Object result)
            {
                progressDialog.hide ();
                Toast.makeText (UserInfoActivity.this, "保存信息成功", Toast.LENGTH_SHORT).show ();
                // This check must run before `info` is cleared, because it relies on the keys of
                // the save that just succeeded to decide whether to show the bank review notice.
                if (info.containsKey ("bank_type") || info.containsKey ("bank_name") || info.containsKey ("bank_id"))
                {
                    Toast.makeText (UserInfoActivity.this, "银行账号信息会在审核通过后才生效", Toast.LENGTH_SHORT).show ();
                }
                info.clear ();
                // 更新UserContext
                app.getUserContext ().update (new RequestCallback (UserInfoActivity.this)
                {
                    @Override
                    public void onFailure (Exception e)
                    {
                        Log.i ("rm", "保存信息后更新UserContext失败");
                    }

                    @Override
                    public void onSuccess (Object o)
                    {
                        Intent intent = new Intent ("com.solnelix.runningman.intent.action.RUNNING_MAN");
                        intent.putExtra ("msg", "login_user_info_update");
                        sendBroadcast (intent);
                        Log.i ("rm", "保存信息后更新UserContext成功");
                    }
                });
            }
        });
    }

    private void showImageDialog ()
    {
        // Built lazily and reused, so its listeners are attached only once.
        if (imageDialog == null)
        {
            imageDialog = new Dialog (this, R.style.PopupDialog);
            imageDialog.setContentView (R.layout.dialog_get_image);
            imageDialog.setCanceledOnTouchOutside (true);
            imageDialog.findViewById (R.id.takePictureLayout).setOnClickListener (this);
            imageDialog.findViewById (R.id.selectPhotoLayout).setOnClickListener (this);
        }
        imageDialog.show ();
    }

    private void startAlbum ()
    {
        // Both picture routes close the chooser first, because `hide()` keeps it for reuse.
        if (imageDialog != null)
        {
            imageDialog.hide ();
        }

        try
        {
            // The generic content chooser is tried first. If no activity handles it, the code
            // falls back to `ACTION_PICK` on external images. Both routes report back under the
            // same request code.
            Intent intent = new Intent (Intent.ACTION_GET_CONTENT, null);
            intent.setType ("image/*");
            startActivityForResult (intent, AVATAR_UPDATE_ALBUM_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace ();
            try
            {
                Intent intent = new Intent (Intent.ACTION_PICK, null);
                intent.setDataAndType (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult (intent, AVATAR_UPDATE_ALBUM_REQUEST_CODE);
            }
            catch (Exception e2)
            {
                e2.printStackTrace ();
                Toast.makeText (this, "无法打开相册", Toast.LENGTH_SHORT).show ();
            }
        }
    }

    private void startCapture ()
    {
        if (imageDialog != null)
        {
            imageDialog.hide ();
        }

        Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is written to the file at `avatarPath` via a file URI, not returned in the
        // result intent.
        intent.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile (new File (avatarPath)));
        startActivityForResult (intent, AVATAR_UPDATE_CAMERA_REQUEST_CODE);
    }

    @Override
    public void onBackPressed ()
    {
        // Back and home both finish this screen with the reverse slide animation, mirroring the
        // one used to open `RenameActivity`.
        finish ();
        overridePendingTransition (R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId () == android.R.id.home)
        {
            finish ();
            overridePendingTransition (R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onOptionsItemSelected (item);
    }
}
