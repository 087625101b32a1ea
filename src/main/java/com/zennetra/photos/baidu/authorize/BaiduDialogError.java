package com.zennetra.photos.baidu.authorize;

/**
 * A page of the authorization dialog failed to load; the code is the WebView's error code.
 */
public class BaiduDialogError extends Throwable {
    private final int errorCode;

    public BaiduDialogError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + errorCode + ")";
    }
}
