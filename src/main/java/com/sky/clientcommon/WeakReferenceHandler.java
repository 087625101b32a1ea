/*
 * Handler on the creating thread's looper that forwards messages to a weakly held callback. The
 * handler itself never keeps the callback reachable, and messages are dropped once the callback is
 * collected.
 */
package com.sky.clientcommon;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakReferenceHandler extends Handler {
    public interface IHandlerCallback {
        void handleMessage(Message msg);
    }

    private WeakReference<IHandlerCallback> reference = null;

    public WeakReferenceHandler(IHandlerCallback callback) {
        super();
        reference = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        IHandlerCallback callback = reference.get();
        if (callback != null) 
            callback.handleMessage(msg);
    }
}
