/*
 * Static image helpers: guessing a MIME type from a file name, decoding a file into a Bitmap,
 * reading EXIF orientation as degrees, rotating a bitmap by an angle and writing a bitmap to a
 * file. The degree from readBitmapDegree is in the form rotateBitmap takes.
 */
package com.solnelix.runningman.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class ImageUtil {

    /**
     * 根据文件名获取MIME类型
     *
     * @param path 文件路径
     * @return MIME类型，如image/jpeg
     */
    public static String getMimeType(String path) {
        // The guess uses only the name's extension; an unknown extension gives null.
        return URLConnection.guessContentTypeFromName(path);
    }

    /**
     * 根据路径创建图片的Bitmap
     *
     * @param path 图片路径
     * @return Bitmap，文件不存在或无法解码时返回null
     */
    public static Bitmap createBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 读取图片的旋转角度
     *
     * @param path 图片路径
     * @return 0、90、180或270；没有路径或读不出时为0
     */
    public static int readBitmapDegree(String path) {
        // A null path returns 0 without any file access.
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            // Any orientation other than the three plain rotations maps to 0. That includes
            // normal, the flipped and transposed values, and a missing tag.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.i("rm", "读取图片旋转角度失败");
            return 0;
        }
    }

    /**
     * 旋转图片
     *
     * @param degree 角度
     * @param bitmap 原图
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Example: rotating a 400x300 bitmap by 90 yields a 300x400 one. The final true filters
        // the resampling.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存图片，.png文件存为PNG，其余存为JPEG
     *
     * @param bitmap 图片
     * @param path   文件路径
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        // Only a .png extension, compared in lower case, selects PNG. For example, "a.PNG" is
        // saved as PNG, while "a.jpg" and a name with no extension are saved as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
            bitmap.compress(format, 100, out);
            out.flush();
        } catch (IOException e) {
            // A failure is only logged; nothing is thrown back to the caller.
            Log.i("rm", "保存图片失败");
        } finally {
            if (out != null) {
                try {
                    // The stream is closed in finally, so it is released even after a write
                    // failure.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
