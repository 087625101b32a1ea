package com.sky.clientcommon.download;

/**
 * Told when BaseDownloadManager's task map gains, loses or replaces a task.
 */
public interface DownloadTaskChangeListener {

    void onDownloadTaskAdd(DownloadTask task);

    void onDownloadTaskRemove(DownloadTask task);

    /** A cancelled or failed task was copied into destTask to run again. */
    void onDownloadTaskReplace(DownloadTask destTask, DownloadTask oldTask);
}
