/*
 * Storage and media helpers: choosing where a cache file goes, checking whether external storage
 * is mounted, and turning a gallery Uri into a file path. getPath returns file Uris directly. It
 * resolves media-document Uris to an image id and queries the images table, and it queries any
 * other content Uri as it stands; both queries go through queryData, which reads the data column
 * of the first row.
 */
package com.solnelix.runningman.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class SystemUtil {

    /**
     * 获取缓存文件路径，SD卡已挂载时在外部缓存目录，否则在内部缓存目录
     *
     * @param context 上下文
     * @param name    文件名
     * @return 文件路径
     */
    public static String getFileCachePath(Context context, String name) {
        // Falls back to the internal cache when the card is unmounted or getExternalCacheDir
        // returns null.
        File dir = hasSDCardMounted() ? context.getExternalCacheDir() : null;
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Only the path is built; no file or directory is created.
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * SD卡是否已挂载
     */
    public static boolean hasSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 把相册返回的Uri转成文件路径
     *
     * @param context 上下文
     * @param uri     file或content Uri
     * @return 文件路径，找不到时返回null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            // Any scheme other than file or content gives null.
            return null;
        }
        // 文档选择器返回的图片: content://com.android.providers.media.documents/document/image:ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Example: document id "image:42" splits to "42", which is then matched against _ID in
            // the external images table.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + "=?", new String[]{id});
        }
        // Any other content Uri is queried directly for its data column, with no filter.
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first row is read. A null cursor or an empty result leaves path null.
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
                // data column.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
