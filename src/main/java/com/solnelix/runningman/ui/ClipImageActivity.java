/*
 * Lets the user crop an image and upload the result. Callers start it through startActivity with
 * an image path extra and wait for a result. onCreate decodes the file, rotates it by its stored
 * degree and shows it in the clip view, or finishes at once if decoding fails. The OK menu item
 * clips the view, saves the crop to a cache file, uploads the bitmap with the session token, and
 * on success returns the server hash and the cache path with RESULT_OK. KEY and RESULT_PATH_KEY
 * are both "path", so the input and output extras share one name.
 */
package com.solnelix.runningman.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.image.ClipImageLayout;
import com.solnelix.runningman.service.api.impl.SystemApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.util.ImageUtil;
import com.solnelix.runningman.util.SystemUtil;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ClipImageActivity extends BaseActivity implements View.OnClickListener {
    //键值参数
    public static final String KEY = "path";
    //菜单
    private MenuItem okMenuItem;
    //图片裁剪控件
    private ClipImageLayout mClipImageLayout = null;
    //待裁剪图片文件路径
    public String avatarPath;
    //裁剪后图片文件路径
    public String cropAvatarPath;
    //返回过来的路径的键值
    public static final String RESULT_PATH_KEY = "path";
    //返回过来的哈希值的键值
    public static final String RESULT_HASH_KEY = "hash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_layout);
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
        // The file name is fixed, so each crop overwrites the one before it.
        cropAvatarPath = SystemUtil.getFileCachePath(this, "AVATAR.jpg");
        avatarPath = getIntent().getStringExtra(KEY);
        int degree = ImageUtil.readBitmapDegree(avatarPath);
        Bitmap bitmap = this.createBitmap(avatarPath);
        if (bitmap != null) {
            if (degree == 0) {
                mClipImageLayout.setImageBitmap(bitmap);
            } else {
                mClipImageLayout.setImageBitmap(ImageUtil.rotateBitmap(degree, bitmap));
            }
        } else {
            // No result is set, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        // Kept so the upload callback can re-enable the button later.
        okMenuItem = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.okButton) {
            // Disabling the item blocks repeat uploads until the callback turns it back on.
            okMenuItem.setEnabled(false);
            progressDialog.show();
            Bitmap bitmap = mClipImageLayout.clip();
            // Saved before upload so the path returned on success points at the same pixels that
            // were sent.
            ImageUtil.saveBitmap(bitmap, cropAvatarPath);
            SystemApiImpl.getInstance().upload(app.getUserContext().getToken(), "avatar.jpg", bitmap, uploadCallback);
        } else if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 上传图片回调函数
     */
    private RequestCallback uploadCallback = new RequestCallback(this) {

        @Override
        public void onFailure(Exception exception) {
            progressDialog.dismiss();
            okMenuItem.setEnabled(true);
            Toast.makeText(ClipImageActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Object object) {
            // The dialog is closed and the button re-enabled before parsing, so the screen is
            // usable again even if the reply is bad.
            progressDialog.dismiss();
            okMenuItem.setEnabled(true);
            JSONObject result = (JSONObject) object;
            try {

                Intent intent = new Intent();
                // A reply without "hash" throws into the catch below, which shows a toast and
                // leaves the activity open.
                intent.putExtra(RESULT_HASH_KEY, result.getString("hash"));
                intent.putExtra(RESULT_PATH_KEY, cropAvatarPath);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            } catch (Exception ex) {
                Log.i("rm", "解析头像上传结果失败");
                Toast.makeText(ClipImageActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 按下Back键处理
     */
    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller sees RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * 启动Activity
     *
     * @param activity 裁剪前的Activity
     * @param path     打开的图片路径
     * @param code     打开Activty代码
     */
    public static void startActivity(BaseActivity activity, String path, int code) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(KEY, path);
        activity.startActivityForResult(intent, code);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * 根据路径创建图片的Bitmap
     *
     * @param path 图片路径
     * @return Bitmap
     */
    private Bitmap createBitmap(String path) {
        Bitmap bm = null;
        if (path != null) {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution, so memory use grows with
            // the source image size.
            newOpts.inSampleSize = 1;
            newOpts.inJustDecodeBounds = false;
            newOpts.inDither = false;
            FileInputStream isBm = null;
            try {
                isBm = new FileInputStream(path);
                bm = BitmapFactory.decodeFileDescriptor(isBm.getFD(), null,
                        newOpts);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // The stream is closed in finally whether decoding worked or not.
                if (isBm != null) {
                    try {
                        isBm.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Null when the path is null, the file cannot be opened or the data cannot be decoded.
        return bm;
    }
}
