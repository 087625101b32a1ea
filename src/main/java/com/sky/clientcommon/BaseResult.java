package com.sky.clientcommon;

import android.content.Context;

import java.io.InputStream;

/**
 * The result of one BaseRequest: the HTTP status of the reply (server code), the parsed status
 * code and message, and whether the reply is still wanted (cancel() clears that).
 */
public abstract class BaseResult {

    protected final String TAG = getClass().getSimpleName();
    protected Context context;

    /** HTTP status of the last reply; 0 when the request failed before or outside a reply. */
    protected int serverCode = 0;
    /** Status code of the parsed reply, set by subclasses. */
    protected int statusCode = 0;
    protected String message = null;
    private volatile boolean parseNeeded = true;

    public BaseResult(Context context) {
        this.context = context;
    }

    /**
     * Parses a 200 or 400 reply body; false fails the attempt.
     */
    protected abstract boolean parseResponse(InputStream is) throws Exception;

    /**
     * Runs once after a successful attempt; false turns the request into a failure.
     */
    protected boolean doExtraJob() {
        return true;
    }

    public boolean isParseNeeded() {
        return parseNeeded;
    }

    public void setParseNeeded(boolean parseNeeded) {
        this.parseNeeded = parseNeeded;
    }

    public int getServerCode() {
        return serverCode;
    }

    public void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
