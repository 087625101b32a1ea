package com.sky.clientcommon.download;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A DownloadCallback that also hears each attempt and each error inside it, called on the
 * download thread.
 */
public interface ExpertDownloadCallback extends DownloadCallback {

    /** Before each HTTP attempt; times counts from 0. */
    void onDownloadHttp(String url, int times);

    void onDownloadHttpIOException(String url, IOException e);

    void onDownloadHttpFileNotFoundException(String url, FileNotFoundException e);

    /** A reply other than 200 or 206, and a 416 against a known size. */
    void onDownloadHttpError(String url, int statusCode, String errorMsg);

    /** A local failure: temp file, size, md5 or rename. */
    void onDownloadError(String url, String errorMsg);
}
