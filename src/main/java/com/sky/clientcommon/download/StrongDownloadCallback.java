package com.sky.clientcommon.download;

/**
 * A DownloadCallback that BaseDownloadManager holds strongly until it is removed, so it may be an
 * anonymous object nobody else keeps.
 */
public interface StrongDownloadCallback extends DownloadCallback {
}
