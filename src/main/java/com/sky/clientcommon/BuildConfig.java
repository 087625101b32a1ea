package com.sky.clientcommon;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
