package com.solnelix.runningman.service.http.file;

import com.solnelix.runningman.service.http.HttpUtil;
import com.solnelix.runningman.service.http.callback.FileProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileProgressUtil {
    /**
     * Reads in to its end in chunks, writing each to out and handing it to callback (onBytes, then
     * increment); either may be null. Stops as soon as callback is cancelled and cancels the calls
     * tagged tag. Closes in.
     *
     * @return true when all was read, false when cancelled
     */
    public static boolean transfer(InputStream in, FileProgressCallback callback, Object tag, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        try {
            while (callback == null || !callback.isCancelled()) {
                int length = in.read(buffer);
                if (length == -1) {
                    return true;
                }
                if (out != null) {
                    out.write(buffer, 0, length);
                }
                if (callback != null) {
                    callback.onBytes(Arrays.copyOf(buffer, length));
                    callback.increment(length);
                }
            }
            HttpUtil.cancel(tag);
            return false;
        } finally {
            in.close();
        }
    }
}
