/*
 * Process-wide holder for one Context, created lazily and filled by initAppContext().
 */
package com.sky.clientcommon;

import android.content.Context;

public class ContextProxy {

    private static volatile ContextProxy mInstance = null;
    private Context appContext;

    /**
     * The volatile field lets the unlocked first read see a fully built instance, and the lock
     * ensures concurrent first calls create one.
     */
    public static ContextProxy getInstance() {
        if (null != mInstance) {
            return mInstance;
        } else {
            synchronized (ContextProxy.class) {
                if (null == mInstance) {
                    mInstance = new ContextProxy();
                }
                return mInstance;
            }
        }
    }

    /**
     * Stores the context as given; getAppContext() returns null until this runs.
     */
    public void initAppContext(Context context) {
        this.appContext = context;
    }

    public Context getAppContext() {
        return this.appContext;
    }
}
