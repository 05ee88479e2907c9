/*
 * Shows the user's invitation code and a QR code image, and lets them copy the code or share it.
 * onCreate wires the views and asks SystemApiImpl for promotion data with the user's token. A
 * successful response fills the share URL, share text and QR code URL fields, sets the texts,
 * loads the image and enables both buttons. The two button clicks then read those fields: copying
 * puts the displayed code on the clipboard, and sharing builds a OnekeyShare dialog from the
 * stored text and URL plus a snapshot of the displayed QR image. ShareSDK is stopped on create,
 * before each share and on destroy.
 */
package com.solnelix.runningman.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.SystemApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.util.ImageUtil;
import com.solnelix.runningman.util.SystemUtil;

import org.json.JSONObject;

public class PromotionActivity extends RequireLoginActivity {
    private TextView invitationCodeTextView, shareDescriptionTextView, qCodeDescriptionTextView;
    private Button copyInvitationCodeButton, shareQCodeButton;
    private ImageView codeImageView;
    /**
     * Filled only by a successful promotion response; until then they are null.
     */
    private String qCodeUrl, shareUrl, shareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        ShareSDK.stopSDK(this);
        invitationCodeTextView = (TextView) findViewById(R.id.invitationCodeTextView);
        shareDescriptionTextView = (TextView) findViewById(R.id.shareDescriptionTextView);
        copyInvitationCodeButton = (Button) findViewById(R.id.copyInvitationCodeButton);
        // The activity itself is the click listener, and onClick tells the two buttons apart by
        // id.
        copyInvitationCodeButton.setOnClickListener(this);
        shareQCodeButton = (Button) findViewById(R.id.shareQCodeButton);
        shareQCodeButton.setOnClickListener(this);
        codeImageView = (ImageView) findViewById(R.id.codeImageView);
        qCodeDescriptionTextView = (TextView) findViewById(R.id.qCodeDescriptionTextView);
        // Runs at once because onCreate is on the UI thread. The response callbacks then update
        // the views directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemApiImpl.getInstance().promotion(app.getUserContext().getToken(), new RequestCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        Toast.makeText(PromotionActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        JSONObject res = (JSONObject) result;
                        // Any missing key stops the remaining assignments and leaves both buttons
                        // in whatever enabled state the layout gave them; the user is told.
                        try {
                            shareUrl = res.getString("url");
                            shareText = res.getString("text");
                            qCodeUrl = res.getString("qrcode_url");
                            shareDescriptionTextView.setText(shareText);
                            invitationCodeTextView.setText(res.getString("code"));
                            qCodeDescriptionTextView.setText(res.getString("qrcode_text"));
                            // ImageLoader loads the QR image asynchronously, so it may not be
                            // shown yet when the buttons become enabled.
                            ImageLoader.getInstance().displayImage(qCodeUrl, codeImageView);
                            copyInvitationCodeButton.setEnabled(true);
                            shareQCodeButton.setEnabled(true);
                        } catch (Exception e) {
                            Log.i("rm", "解析推广api返回的结果异常:" + e.getMessage());
                            Toast.makeText(PromotionActivity.this, "获取推广信息失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copyInvitationCodeButton:
                // Copies whatever text the code view currently shows, so before a successful
                // response it copies the layout's initial text.
                ClipData mClipData = ClipData.newPlainText("Label", invitationCodeTextView.getText());
                ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                copy.setPrimaryClip(mClipData);
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                break;
            case R.id.shareQCodeButton:
                showShare();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the Up button both return to UserCenterActivity through backActivity.
        backActivity(UserCenterActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(UserCenterActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
    }

    private void showShare() {
        ShareSDK.stopSDK(this);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.share));
        oks.setText(shareText);
        // The image is attached only when external storage is mounted; otherwise the share carries
        // only text and URLs.
        if (SystemUtil.hasSDCardMounted()) {
            String path = SystemUtil.getFileCachePath(this, "running_man_code.png");
            codeImageView.setDrawingCacheEnabled(true);
            // The drawing cache is copied into a new bitmap before the cache is disabled, because
            // disabling it releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(codeImageView.getDrawingCache());
            codeImageView.setDrawingCacheEnabled(false);
            // The snapshot is written to a fixed cache file name, so each share overwrites the
            // previous image file.
            ImageUtil.saveBitmap(bitmap, path);
            oks.setImagePath(path);
        }
        oks.setComment(shareText);
        oks.setSite(getString(R.string.app_name));
        // The same share URL serves as the link, the site link and the title link.
        oks.setUrl(shareUrl);
        oks.setSiteUrl(shareUrl);
        oks.setTitleUrl(shareUrl);
        oks.show(this);
    }
}
