package com.zennetra.photos.baidu.authorize;

/**
 * An error the authorization server reported on its redirect (error and error_description).
 */
public class BaiduException extends Exception {
    private final String errorCode;

    public BaiduException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + errorCode + ")";
    }
}
