/*
 * Runs installs through an installer class taken from a jar shipped as a raw resource. The
 * constructor copies the jar into the cache directory and then builds a DexClassLoader over it.
 * installApp reflectively constructs the installer with the Context and calls its install(String)
 * method. Failed setup or a reflection error gives INSTALL_FAILED_COMPAT.
 */
package com.sky.clientcommon.install;

import android.content.Context;
import android.util.Log;

import com.sky.clientcommon.CommonUtils;
import com.sky.clientcommon.R;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Installs an apk through a bundled jar that is copied to the cache and loaded with a DexClassLoader.
class BeeInstallationCompat {

    private static final String TAG = BeeInstallationCompat.class.getSimpleName();
    private static final String JAR_FILE = "beeinstall_v7.jar";
    private static final String CLASS_INSTALLACTION = "cn.bee.install.Installation";
    /**
     * Static, so the copied jar and the loader are shared by every instance in the process; the
     * flag is set only after a full copy.
     */
    private static boolean mInitJar = false;
    private static DexClassLoader mClassLoader = null;

    private Context mContext = null;

    public BeeInstallationCompat(Context context) {
        mContext = context.getApplicationContext();
        initJar();
        loadClass();
    }

    private void initJar() {
        if (mInitJar)
            return;

        File dstFile = new File(jarPath());
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = mContext.getResources().openRawResource(R.raw.beeinstall_v7);
            // Opened without append, so any earlier copy is overwritten.
            out = new FileOutputStream(dstFile, false);
            byte[] buf = new byte[1024*16];
            // Copies in 16 KB chunks until read returns -1.
            for (int c; (c = in.read(buf)) != -1; ) {
                out.write(buf, 0, c);
                out.flush();
            }
            mInitJar = true;
        } catch (IOException e) {
            // Leaves mInitJar false, so loadClass and installApp do nothing and the next instance
            // tries the copy again.
            e.printStackTrace();
        } finally {
            CommonUtils.silentClose(in);
            CommonUtils.silentClose(out);
        }
    }

    private String jarPath() {
        return new StringBuilder(mContext.getCacheDir().getAbsolutePath())
                .append("/")
                .append("beeinstallation.jar")
                .toString();
    }

    /**
     * Runs only after a successful copy and builds the loader once. The tempJar directory under
     * filesDir is the optimized-dex output directory, with the app's class loader as parent; if it
     * cannot be created the loader stays null and installApp reports failure.
     */
    private void loadClass() {
        if (!mInitJar)
            return;

        if (mClassLoader != null)
            return;

        File libFile = new File(mContext.getFilesDir(), "tempJar");
        if (!(libFile.exists() || libFile.mkdir())) {
            Log.e(TAG, "loadClass make directory: \"" + libFile.getAbsolutePath() + "\" failed.");
            return;
        }
        File jarFile = new File(jarPath());
        mClassLoader = new DexClassLoader(jarFile.getAbsolutePath(),
                                            libFile.getAbsolutePath(),
                                            null,
                                            mContext.getClassLoader());
    }

    /**
     * Loads the class and creates a new installer object on every call. Only a non-null true
     * result counts as success; false, null or an exception thrown inside install all give
     * INSTALL_FAILED_COMPAT.
     */
    public int installApp(String apkPath) {
        if (!(mInitJar && (mClassLoader != null))) {
            return PackageUtils.INSTALL_FAILED_COMPAT;
        }

        int code = PackageUtils.INSTALL_FAILED_COMPAT;
        try {
            Class<?> installClazz = mClassLoader.loadClass(CLASS_INSTALLACTION);
            Constructor<?> installCons = installClazz.getConstructor(Context.class);
            Object installObj = installCons.newInstance(mContext);
            Method installMethod = installClazz.getMethod("install", String.class);
            Boolean ret = (Boolean)installMethod.invoke(installObj, apkPath);
            if (ret != null  && ret) {
                code = PackageUtils.INSTALL_SUCCEEDED;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return code;
    }
}
