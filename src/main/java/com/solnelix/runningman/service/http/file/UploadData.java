package com.solnelix.runningman.service.http.file;

import com.solnelix.runningman.service.http.callback.FileProgressCallback;

import java.io.InputStream;

/** A file to upload: its content, the file name sent with it, and where its progress goes (may be null). */
public class UploadData {
    private InputStream inputStream;
    private String name;
    private FileProgressCallback progressCallback;

    public UploadData(InputStream inputStream, String name, FileProgressCallback progressCallback) {
        this.inputStream = inputStream;
        this.name = name;
        this.progressCallback = progressCallback;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getName() {
        return name;
    }

    public FileProgressCallback getProgressCallback() {
        return progressCallback;
    }
}
