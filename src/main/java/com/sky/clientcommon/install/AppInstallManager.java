/*
 * Queues apk installs and runs them one at a time on a single background thread, then reports each
 * result to the callbacks registered for that install. install(String, String, InstallCallback...)
 * either attaches callbacks to an entry already waiting for the same package and path, or adds a
 * new InstallAppInfo to appQueue and submits an InstallTask. The task picks an installer by SDK
 * level, falling back to BeeInstallationCompat on level 24 and up. It then takes the entry off the
 * queue and calls each callback either directly on the worker thread or through a main-looper
 * Handler.
 */
package com.sky.clientcommon.install;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sky.clientcommon.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public class AppInstallManager {
    private static final String APK_PATH = "apkPath";
    private static final String FAIL_MESSAGE = "failMessage";
    private static final String PACKAGE_NAME = "packageName";
    private static final String TAG = AppInstallManager.class.getSimpleName();
    private Context context = null;
    /**
     * A single thread runs installs strictly in submission order, and the lazily created compat
     * installer is only touched from that thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds each install from submission until its task has fetched its callbacks; isOnInstalling
     * and tryCallback search it to merge a repeat request into the pending entry.
     */
    private LinkedBlockingQueue<InstallAppInfo> appQueue = new LinkedBlockingQueue<InstallAppInfo>();
    /**
     * Delivers results for callbacks that ask for the main thread: arg1 carries the result code,
     * obj the callback, and the Bundle the path, package and failure text.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            final String apkPath = data.getString(APK_PATH);
            final String packageName = data.getString(PACKAGE_NAME);
            final InstallCallback callback = (InstallCallback) msg.obj;
            if (PackageUtils.INSTALL_SUCCEEDED == msg.arg1) {
                callback.onInstallSuccess(apkPath, packageName);
            } else {
                final String failMessage = data.getString(FAIL_MESSAGE);
                callback.onInstallFailed(apkPath, packageName, msg.arg1, failMessage);
            }
        }
    };
    private BeeInstallationCompat compatInstalltion = null;
    public AppInstallManager(Context context) {
        this.context = context.getApplicationContext();
    }
    /**
     * Tasks already queued still run after shutdown; later calls to install that would queue a new
     * entry throw RejectedExecutionException.
     */
    public void terminate() {
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }
	/**
	 * Returns the apk path of the first queued entry for the package, or an empty string when the
	 * name is invalid or nothing matches; install compares this path with its own to spot a
	 * repeat.
	 */
	public String isOnInstalling(String packageName) {
		if (!CommonUtils.isStringInvalid(packageName)) {
			synchronized (appQueue) {
				for (InstallAppInfo temp : appQueue) {
					if (TextUtils.equals(temp.packageName, packageName)) {
						return temp.apkPath;
					}
				}
			}
		}
		return "";
	}

	/**
	 * Adds the callback to every queued entry for the package. It shares its lock with the
	 * fetch-and-remove step in InstallTask.run, so it sees an entry either before its callbacks
	 * are read or not at all.
	 */
	public synchronized void tryCallback(String packageName, InstallCallback callback) {
		for (InstallAppInfo temp : appQueue) {
			if (TextUtils.equals(temp.packageName, packageName)) {
				temp.addCallback(callback);
			}
		}
	}

    /**
     * Detaches the callback from each queued entry so it is not called when those installs finish;
     * a callback the task has already fetched is still called.
     */
    public void removeCallback(String apkPath, InstallCallback callback) {
    	for (InstallAppInfo temp : appQueue) {
    		temp.removeCallback(callback);
    	}
    }
    
    /**
     * A missing package name is only logged and the install goes ahead. Example: a second call
     * with the same path and package while the first is queued adds its callbacks to that entry
     * and starts no second task, while a different path for the same package queues a separate
     * install. callbacks is null only when null is passed explicitly, and then a new entry is
     * always queued.
     */
    public synchronized void install(String apkPath, String packageName, InstallCallback... callbacks) {
    	if (CommonUtils.isStringInvalid(apkPath)) {
    		Log.w(TAG, "install apk path is invalid., packageName: " + packageName);
    		return;
    	} else if (CommonUtils.isStringInvalid(packageName)) {
    		Log.w(TAG, "install apk packageName is invalid. apkPath: " + apkPath);
    	}
    	if (callbacks != null && TextUtils.equals(apkPath, isOnInstalling(packageName))) {
    		Log.w(TAG, "install on installing. apkPath: " + apkPath + ", packageName: " + packageName);
    		for (int i = 0; i < callbacks.length; i++) {
    			tryCallback(packageName, callbacks[i]);
    		}
    	} else {
    		final InstallAppInfo app = new InstallAppInfo(apkPath, packageName, callbacks);
    		appQueue.add(app);
    		try {
    			executor.execute(new InstallTask(app));
    		} catch (RejectedExecutionException e) {
    			// After terminate() no task will ever take the entry off the queue.
    			appQueue.remove(app);
    			throw e;
    		}
    	}
    }
    /**
     * Makes the apk readable and executable by all users before passing its path to an installer.
     * On level 24 and above, any non-success from installPackageLolli triggers the jar-based
     * fallback, and a failed fallback is reported as INSTALL_FAILED_COMPAT instead of the first
     * code. Below level 14 nothing is attempted and 0 is returned.
     */
    private int install(InstallAppInfo app) {
    	final String path = app.apkPath;
    	final File apkFile = new File(path);
    	apkFile.setReadable(true, false);
    	apkFile.setExecutable(true, false);
    	int ret = 0;
    	if (Build.VERSION.SDK_INT >= 24) {
    		ret = PlatformInstall.installPackageLolli(context, path);
        	if (PackageUtils.INSTALL_SUCCEEDED != ret) {
        		if (installAsLoadJar(path)) {
        			ret = PackageUtils.INSTALL_SUCCEEDED;
        		} else {
        			ret = PackageUtils.INSTALL_FAILED_COMPAT;
        		}
        	}
    	} else if (Build.VERSION.SDK_INT >= 21) {
    		ret = PlatformInstall.installPackageLolli(context, path);
    	} else if (Build.VERSION.SDK_INT >= 14) {
    		ret = PlatformInstall.installPackageIce(context, path);
    	}
    	return ret;
    }
    
    /**
     * Creates the compat installer on first use; only the single worker thread reaches this
     * method, so the lazy setup needs no lock. Returns true only when installApp reports
     * INSTALL_SUCCEEDED.
     */
    private boolean installAsLoadJar(String apkPath) {
    	boolean ret = true;
    	if (compatInstalltion == null) {
	    	compatInstalltion = new BeeInstallationCompat(context);
	    	Log.w(TAG, "installAsLoadJar. init BeeInstallationCompat");
    	}
    	return compatInstalltion.installApp(apkPath) != PackageUtils.INSTALL_SUCCEEDED ? false : ret;
    }
    
    private class InstallTask implements Runnable {
    	private InstallAppInfo app = null;
        public InstallTask(InstallAppInfo app) {
            this.app = app;
        }
        @Override
        public void run() {
            // Blocks the executor thread for the whole install before any callback is told, and
            // every callback then gets the same code and failure text.
            int ret = install(app);
            String failMessage = "";
            if (PackageUtils.INSTALL_SUCCEEDED != ret) {
            	failMessage = PackageUtils.installFailureToString(ret);
            }
            final ArrayList<InstallCallback> tempList = new ArrayList<InstallCallback>();
            // The entry leaves the queue as its callbacks are fetched, under the lock that install
            // and tryCallback join it with, so a later install of the same apk queues anew instead
            // of adding a callback that would never be read.
            synchronized (AppInstallManager.this) {
                app.fetchCallbackList(tempList);
                appQueue.remove(app);
            }
            InstallCallback callback = null;
            // The list arrives sorted with main-thread callbacks first, so their messages are
            // posted before any worker-thread callback runs.
            for (int i = 0; i < tempList.size(); i++) {
            	callback = tempList.get(i);
            	if (callback == null) {
            		continue;
            	}
                if (callback.isPostToMainThread()) {
                    final android.os.Message msg = handler.obtainMessage();
                    msg.obj = callback;
                    Bundle data = msg.getData();
                    data.putString(APK_PATH, app.apkPath);
                    data.putString(PACKAGE_NAME, app.packageName);
                    data.putString(FAIL_MESSAGE, failMessage);
                    msg.arg1 = ret;
                    handler.sendMessage(msg);
                } else {
	                if (PackageUtils.INSTALL_SUCCEEDED == ret) {
	                   callback.onInstallSuccess(app.apkPath, app.packageName);
	                } else {
	                    callback.onInstallFailed(app.apkPath, app.packageName, ret, failMessage);
	                }
                }
            }
            // The entry is already off the queue, so nothing else reads these lists once they are
            // cleared.
            app.clearCallback();
            tempList.clear();
            // A successfully installed apk file is deleted; after a failure the file is kept on
            // disk and only logged.
            if (PackageUtils.INSTALL_SUCCEEDED == ret) {
	            final File apkFile = new File(app.apkPath);
	            if (!apkFile.delete()) {
	            	Log.w(TAG, "InstallTask install \"" + app.packageName + "\" success, but delete apk file: \"" + app.apkPath + "\" failed.");
	            }
            } else {
            	Log.w(TAG, "InstallTask install \"" + app.packageName + "\" failed, apkPath: \"" + app.apkPath + "\", resultCode: " + ret + ", failMessage: " + failMessage);
            }
        }
    }
    /**
     * Holds one queued install. Callbacks that are not StrongInstallCallback are kept through
     * WeakReferences, so one its caller has dropped is skipped, while StrongInstallCallback
     * instances are held strongly until delivery.
     */
    private static class InstallAppInfo {
    	InstallCallbackComparator callbackComparator = new InstallCallbackComparator(); 
    	CopyOnWriteArrayList<WeakReference<InstallCallback>> callbackList = new CopyOnWriteArrayList<WeakReference<InstallCallback>>();
    	CopyOnWriteArrayList<InstallCallback> strongCallbackList = new CopyOnWriteArrayList<InstallCallback>();
    	String apkPath;
    	String packageName;
    	InstallAppInfo() {
    	}
    	InstallAppInfo(String apkPath, String packageName, InstallCallback... callbacks) {
    		this.apkPath = apkPath;
    		this.packageName = packageName;
    		if (callbacks != null) {
    			for (int i = 0; i < callbacks.length; i++) {
    				addCallback(callbacks[i]);
    			}
    		}
    	}
    	private void clearCallback() {
    		callbackList.clear();
    		strongCallbackList.clear();
    	}
    	/**
    	 * Appends the still-reachable weak callbacks, skipping cleared references, then all strong
    	 * ones, and sorts the whole list with the comparator.
    	 */
    	private void fetchCallbackList(List<InstallCallback> list) {
    		InstallCallback callback;
    		for (int i = 0; i < callbackList.size(); i++) {
    			callback = callbackList.get(i).get();
    			if (callback != null) {
    				list.add(callback);
    			}
    		}
    		list.addAll(strongCallbackList);
    		Collections.sort(list, callbackComparator);
    	}
    	
    	/**
    	 * Duplicates are ignored: weak entries are matched by identity, strong ones by equals
    	 * through contains.
    	 */
    	private void addCallback(InstallCallback callback) {
    		if (callback == null) {
    			Log.w(TAG, "install add callback. the callback is null.");
    			return;
    		}
    		synchronized (callbackList) {
	    		InstallCallback temp;
	    		boolean find = false;
	    		if (!(callback instanceof StrongInstallCallback)) {
		    		for (int i = 0; i < callbackList.size(); i++) {
		    			temp = callbackList.get(i).get();
		    			if (temp == callback) {
		    				find = true;
		    				break;
		    			}
		    		}
		    		if (!find) {
		    			callbackList.add(new WeakReference<InstallCallback>(callback));
		    		}
	    		} else {
	    			if (!strongCallbackList.contains(callback)) {
	    				strongCallbackList.add(callback);
	    			}
	    		}
    		}
    	}
    	
    	/**
    	 * Removes only the first matching weak entry; cleared references stay in the list until
    	 * fetchCallbackList skips them.
    	 */
    	private void removeCallback(InstallCallback callback) {
    		if (callback == null) {
    			return;
    		}
    		if (!(callback instanceof StrongInstallCallback)) {
	    		InstallCallback temp;
	    		int index = -1;
	    		for (int i = 0; i < callbackList.size(); i++) {
	    			temp = callbackList.get(i).get();
	    			if (temp == callback) {
	    				index = i;
	    				break;
	    			}
	    		}
	    		if (index >= 0) {
	    			callbackList.remove(index);
	    		}
    		} else {
    			strongCallbackList.remove(callback);
    		}
    	}
    }
    /**
     * Puts callbacks that post to the main thread before those that do not, and orders each group
     * by hashCode.
     */
    private static class InstallCallbackComparator implements Comparator<InstallCallback> {
		@Override
		public int compare(InstallCallback lhs, InstallCallback rhs) {
			if (lhs.isPostToMainThread() && rhs.isPostToMainThread()) {
				return lhs.hashCode() - rhs.hashCode();
			} else if (lhs.isPostToMainThread()) {
				return -1;
			} else if (rhs.isPostToMainThread()) {
				return 1;
			} else {
				return lhs.hashCode() - rhs.hashCode();
			}
		}
    }
}
