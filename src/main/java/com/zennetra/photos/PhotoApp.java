package com.zennetra.photos;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application: opens the account database and initializes Fresco, whose drawee views show
 * the portraits and photos.
 */
public class PhotoApp extends Application {
    private static final String DB_NAME = "photos.db";
    private static PhotoApp instance;
    private DaoSession daoSession;

    public static PhotoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
