/*
 * Empties the app's storage directories by recursive deletion. The cleaned top directory itself is
 * kept each time.
 */
package com.solnelix.runningman.util;

import android.content.Context;

import java.io.File;

/**
 * 清理本应用的缓存、数据库和文件
 */
public class DataCleanManager {

    /**
     * 清除内部缓存(/data/data/包名/cache)
     */
    public static void cleanInternalCache(Context context) {
        deleteChildren(context.getCacheDir());
    }

    /**
     * 清除外部缓存(/mnt/sdcard/Android/data/包名/cache)
     */
    public static void cleanExternalCache(Context context) {
        if (SystemUtil.hasSDCardMounted()) {
            // getExternalCacheDir may still return null here, and deleteChildren returns early on
            // null.
            deleteChildren(context.getExternalCacheDir());
        }
    }

    /**
     * 清除数据库(/data/data/包名/databases)
     */
    public static void cleanDatabases(Context context) {
        // The databases directory is found as the parent of some database's path. The name "x"
        // only builds the path and need not exist.
        deleteChildren(context.getDatabasePath("x").getParentFile());
    }

    /**
     * 清除文件(/data/data/包名/files)
     */
    public static void cleanFiles(Context context) {
        deleteChildren(context.getFilesDir());
    }

    /**
     * 删除文件
     *
     * @param path 文件路径
     */
    public static void deleteFile(String path) {
        // The boolean result of delete is discarded, so a missing file goes unreported.
        new File(path).delete();
    }

    /**
     * 删除目录下的所有文件和子目录，目录本身保留
     */
    private static void deleteChildren(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // Each child is emptied before it is deleted, because File.delete removes only empty
        // directories. Failed deletions are ignored.
        for (File child : dir.listFiles()) {
            deleteChildren(child);
            child.delete();
        }
    }
}
