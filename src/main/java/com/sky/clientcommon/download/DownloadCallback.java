package com.sky.clientcommon.download;

/**
 * Events of one download. BaseDownloadManager holds it weakly; isPostToMainThread() true gets the
 * events posted to the main thread, false gets them on the download thread.
 */
public interface DownloadCallback {

    boolean isPostToMainThread();

    void onDownloadStart(String url);

    void onDownloadProgress(String url, long downloadedSize, long totalSize);

    void onDownloadComplete(String url, String filePath);

    void onDownloadCancel(String url);

    void onDownloadFailed(String url, String error);
}
