/*
 * Keeps a running byte count for a file transfer and posts each new total to onProgress through
 * MainThreadRunner. Subclasses implement onProgress and may override onBytes.
 */
package com.solnelix.runningman.service.http.callback;

public abstract class FileProgressCallback{
    protected int total;
    protected boolean cancelled;

    public int getTotal() {
        return this.total;
    }

    public void increment(int length) {
        this.total += length;
        // The runnable reads total only when it runs, so it may report a higher total than this
        // call produced.
        MainThreadRunner.run(new Runnable() {
            public void run() {
                FileProgressCallback.this.onProgress(FileProgressCallback.this.total);
            }
        });
    }

    public void onBytes(byte[] bytes) {
    }

    public abstract void onProgress(int currentTotal);

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
