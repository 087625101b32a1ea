package com.sky.clientcommon.download;

/**
 * The state of one download as BaseDownloadManager.getDownloadStatus reports it. status is 0
 * before the task starts, then 1 start, 2 progress, 3 complete, 4 cancel or 5 failed.
 */
public class DownloadStatus {
    protected volatile long totalSize = 0;
    protected volatile long downloadedSize = 0;
    protected volatile int status = 0;
    protected volatile boolean success = false;
    protected volatile String errorMsg = "";

    public DownloadStatus(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
