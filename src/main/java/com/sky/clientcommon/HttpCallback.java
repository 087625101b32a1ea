package com.sky.clientcommon;

/**
 * Receives an HttpTask's outcome on the main thread; id is the task's id.
 */
public interface HttpCallback {

    void onRequestSuccess(int id, BaseResult result);

    void onRequestFail(int id, BaseResult result);

    void onRequestCancel(int id);
}
