/*
 * Tracks download tasks by a key (the MD5 of URL plus file name), runs each task on an executor
 * and fans its events out to registered callbacks. download() first checks whether the target file
 * in the app's files directory already matches the given MD5 and size; if so it reports completion
 * at once. Otherwise it reuses a live task, replaces a cancelled or failed one with a copy, or
 * creates a new one. Each task's DownloadCallbackManager records status on the task and calls each
 * callback directly or through a main-looper Handler, packing arguments into pooled Bundles that
 * postToMainThread unpacks and recycles. Completed tasks leave the map, and the listener hears of
 * adds, removals and replacements.
 */
package com.sky.clientcommon.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pools;
import android.text.TextUtils;
import android.util.Log;

import com.sky.clientcommon.CommonUtils;
import com.sky.clientcommon.MD5Utils;
import com.sky.clientcommon.MLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseDownloadManager {
	private static final String TAG = BaseDownloadManager.class.getSimpleName();

	/**
	 * Bundles carry callback arguments from worker threads to the main-thread handler; up to 60
	 * released bundles are kept for reuse, and the pool simply does not retain any beyond that.
	 */
	protected BundlePool bundlePool = new BundlePool(60);
	protected Context context = null;
	protected ExecutorService executor = null;
	protected DownloadTaskChangeListener taskChangeListener = null;

	/**
	 * Concurrent because worker threads remove entries on completion while callers on other
	 * threads add, read and replace them.
	 */
	protected ConcurrentHashMap<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();

	/**
	 * The METHOD_ strings tell postToMainThread which DownloadCallback method to call, and the
	 * EXTRA_ keys name the Bundle fields that carry its arguments.
	 */
	private static final int MSG_POST_CALLBACK = 1;
	private static final String METHOD_DOWNLOAD_START = "onDownloadStart";
	private static final String METHOD_DOWNLOAD_PROGRESS = "onDownloadProgress";
	private static final String METHOD_DOWNLOAD_COMPLETE = "onDownloadComplete";
	private static final String METHOD_DOWNLOAD_CANCEL = "onDownloadCancel";
	private static final String METHOD_DOWNLOAD_FAILED = "onDownloadFailed";
	private static final String EXTRA_METHOD = "extra_method";
	private static final String EXTRA_URL = "extra_url";
	private static final String EXTRA_FILE_PATH = "extra_filePath";
	private static final String EXTRA_TOTAL_SIZE = "extra_totalSize";
	private static final String EXTRA_DOWNLOADED_SIZE = "extra_downloadedSize";
	private static final String EXTRA_ERROR_MESSAGE = "extra_errorMsg";

	/**
	 * Bound to the main looper, so handleMessage and every posted callback run on the UI thread
	 * whatever thread sent the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_POST_CALLBACK: {
					postToMainThread(msg);
				}
			}
		}
	};

	protected static class BundlePool {
		private Pools.SynchronizedPool<Bundle> pool;


		public BundlePool(int poolSize) {
			pool = new Pools.SynchronizedPool<Bundle>(poolSize);
		}

		public Bundle obtain() {
			Bundle bundle = pool.acquire();
			return bundle == null ? new Bundle() : bundle;
		}

		/**
		 * Clearing first matters because bundles are shared across event types; for example, a
		 * reused progress bundle would otherwise still hold its sizes.
		 */
		public void recycle(Bundle bundle) {
			bundle.clear();
			pool.release(bundle);
		}
	}

	/**
	 * threadCount caps how many tasks, including SubDownloadCompleteTask notifications, run at
	 * once; further ones wait in the fixed pool's queue.
	 */
	public BaseDownloadManager(Context context, int threadCount) {
		this(context, Executors.newFixedThreadPool(threadCount));
	}

	public BaseDownloadManager(Context context, ExecutorService executor) {
		this.context = context;
		this.executor = executor;
	}

	public void setOnDownloadTaskChangeListener(DownloadTaskChangeListener listener) {
		taskChangeListener = listener;
	}

	protected void onDownloadTaskAdd(DownloadTask task) {
		if (taskChangeListener != null) {
			taskChangeListener.onDownloadTaskAdd(task);
		}
	}

	protected void onDownloadTaskRemove(DownloadTask task) {
		if (taskChangeListener != null) {
			taskChangeListener.onDownloadTaskRemove(task);
		}
	}

	protected void onDownloadTaskReplace(DownloadTask destTask, DownloadTask oldTask) {
		if (taskChangeListener != null) {
			taskChangeListener.onDownloadTaskReplace(destTask, oldTask);
		}
	}

	/**
	 * Only attaches to a task already in the map; it does nothing if the key is invalid, the
	 * callback is null, or the task has finished and been removed. The cast holds for tasks built
	 * by download(), which always get a DownloadCallbackManager.
	 */
	public void tryCallback(String key, DownloadCallback callback) {
		if (CommonUtils.isStringInvalid(key) || callback == null) return;

		DownloadTask task = taskMap.get(key);
		if (task == null) return;

		DownloadCallbackManager manager = (DownloadCallbackManager) task.getCallback();
		manager.attachCallback(callback);
	}

	public void removeCallback(String key, DownloadCallback callback) {
		if (CommonUtils.isStringInvalid(key) || callback == null) return;

		DownloadTask task = taskMap.get(key);
		if (task == null) return;

		DownloadCallbackManager manager = (DownloadCallbackManager) task.getCallback();
		manager.detachCallback(callback);
	}

	/**
	 * Returns the live task itself as its status, or null for an invalid or unknown key, including
	 * a key whose task has completed.
	 */
	public DownloadStatus getDownloadStatus(String key) {
		DownloadStatus status = null;

		if (!CommonUtils.isStringInvalid(key)) {
			status = taskMap.get(key);
		}

		return status;
	}

	/**
	 * Snapshot copy; the ConcurrentHashMap iterator never throws on concurrent change, but tasks
	 * added or removed meanwhile may or may not appear.
	 */
	public ArrayList<DownloadTask> getDownloadTasks() {
		ArrayList<DownloadTask> array = new ArrayList<DownloadTask>();
		Iterator<Map.Entry<String, DownloadTask>> iterator = taskMap.entrySet().iterator();
		while (iterator.hasNext()) {
			array.add(iterator.next().getValue());
		}

		return array;
	}

	/**
	 * Rebuilds the key and path exactly as download() does, so it checks the same file that a task
	 * for these arguments writes.
	 */
	public boolean isDownloadComplete(String downloadUrl, String fileName, String md5, long totalSize) {
		String key = genKey(downloadUrl, fileName);
		String desFilePath = getDownloadDir() + File.separator + makeFileName(fileName, key);
		return DownloadUtils.checkMd5sum(desFilePath, md5, totalSize);
	}

	/**
	 * The task stays in the map, so once its status reads 4 (set by onDownloadCancel), a later
	 * download() with the same URL and name starts a copy of it.
	 */
	public void stop(String key) {
		DownloadTask task = taskMap.get(key);
		if (task != null) {
			task.cancel();
		}
	}

	// TODO 还需要删除已下载的文件
	public void delete(String key) {
		// Unlike stop(), this also drops the task from the map and tells the listener, so a later
		// download() builds a brand-new task.
		DownloadTask task = taskMap.get(key);
		if (task != null) {
			task.cancel();
			taskMap.remove(key);
			onDownloadTaskRemove(task);
		}
	}

	/**
	 * shutdown() lets queued and running tasks finish but makes every later execute() throw
	 * RejectedExecutionException, so download() must not be called afterwards.
	 */
	public void terminate() {
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
	}

	/**
	 * Uses ignoreMd5sum = false.
	 */
	public String download(String downloadUrl, String fileName, String md5, long totalSize, DownloadCallback... callbacks) {
		return download(downloadUrl, fileName, md5, false, totalSize, callbacks);
	}

	/**
	 * Returns the key for stop, delete and getDownloadStatus; for an invalid URL or file name it
	 * returns an empty string and starts nothing, calling no callback.
	 */
	public String download(final String downloadUrl, String fileName, String md5, boolean ignoreMd5sum, long totalSize, DownloadCallback... callbacks) {
		String key = genKey(downloadUrl, fileName);
		if (CommonUtils.isStringInvalid(key)) {
			Log.w(TAG, "download(), genKey failed. url or file name invalid. url: " + downloadUrl + ", fileName: " + fileName);
			key = "";
		}
		else {
			// The file name is the key followed by whatever getFileExtension returns for fileName,
			// so the same URL and name always map to the same file.
			final String desFilePath = getDownloadDir() + File.separator + makeFileName(fileName, key);
			MLog.d(TAG, "key: " + key + ", filePath: " + desFilePath);

			// No task is created or added to the map here; callbacks are told of completion
			// directly.
			if (isDownloadComplete(downloadUrl, fileName, md5, totalSize)) {// 已下载完成
				MLog.i(TAG, "download(), file already download complete. url: " + downloadUrl + ", fileName: " + fileName);
				onDownloadCompleteBeforeDownloadTask(downloadUrl, desFilePath, callbacks);
			}
			else {
				// A task in any status other than 4 or 5, such as one still running, is reused as
				// is and only gains the new callbacks.
				DownloadTask task = taskMap.get(key);
				if (task != null) {
					DownloadTask destTask = task;
					if (4 == task.getStatus()) {// 取消的任务, 允许重新添加执行一次
						// The copy replaces the old task in the map further down, so a cancelled
						// task can run again under the same key.
						destTask = new DownloadTask(task);
					}
					else if (5 == task.getStatus()) {// 失败的任务, 允许重新添加执行一次
						destTask = new DownloadTask(task);
					}

					// attachCallback throws NullPointerException for a null element here, unlike
					// the constructor path, which skips nulls.
					DownloadCallbackManager manager = (DownloadCallbackManager) destTask.getCallback();
					if (callbacks != null) {
						for (int i = 0; i < callbacks.length; i++) {
							manager.attachCallback(callbacks[i]);
						}
					}

					// 必须在给 destTask 添加完 callback 之后检测
					checkConcernObject(destTask, callbacks);

					// A reused task is already queued or running, so only a replacement is stored,
					// executed and reported.
					if (destTask != task) {
						taskMap.put(key, destTask);
						executor.execute(destTask);
						onDownloadTaskReplace(destTask, task);
					}
				}
				else {
					// The constructor throws IllegalArgumentException on a repeated callback
					// before anything reaches the map or the executor.
					DownloadCallbackManager manager = new DownloadCallbackManager(callbacks);
					task = new DownloadTask(key, downloadUrl, desFilePath, md5, ignoreMd5sum, totalSize, manager);

					// 必须在给 destTask 添加完 callback 之后检测
					checkConcernObject(task, callbacks);

					// Stored before execute() so that onDownloadComplete, which removes by key,
					// can never run before the put and leave a finished task behind in the map.
					taskMap.put(key, task);
					onDownloadTaskAdd(task);
					executor.execute(task);
				}
			}
		}
		return key;
	}

	/**
	 * Thread choice depends on the caller. On the main thread, main-thread callbacks run now and
	 * the rest go to the executor; off it, main-thread callbacks are posted to the handler and the
	 * rest run now. Null callbacks are skipped.
	 */
	private void onDownloadCompleteBeforeDownloadTask(String downloadUrl, String filePath, DownloadCallback... callbacks) {
		MLog.i(TAG, "onDownloadCompleteBeforeDownloadTask, url: " + downloadUrl
				+ ", filePath: " + filePath
				+ ", callbacks: " + (callbacks != null ? callbacks.length : "null"));

		if (callbacks != null && callbacks.length > 0) {
			for (int i = 0; i < callbacks.length; i++) {
				DownloadCallback callback = callbacks[i];
				if (callback != null) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						if (callback.isPostToMainThread()) {
							callback.onDownloadComplete(downloadUrl, filePath);
						}
						else {
							// Shares the download pool, so this notification waits behind queued
							// downloads when every thread is busy.
							executor.execute(new SubDownloadCompleteTask(downloadUrl, filePath, callback));
						}
					}
					else {
						if (callback.isPostToMainThread()) {
							// The callback rides in msg.obj and the arguments in a pooled bundle,
							// which postToMainThread returns to the pool.
							Message msg = handler.obtainMessage(MSG_POST_CALLBACK);
							msg.obj = callback;

							Bundle data = bundlePool.obtain();
							data.putString(EXTRA_METHOD, METHOD_DOWNLOAD_COMPLETE);
							data.putString(EXTRA_URL, downloadUrl);
							data.putString(EXTRA_FILE_PATH, filePath);
							msg.setData(data);

							handler.sendMessage(msg);
						}
						else {
							callback.onDownloadComplete(downloadUrl, filePath);
						}
					}
				}
			}
		}

	}

	/**
	 * Lets a background callback hear of completion off the main thread when download() was called
	 * on it.
	 */
	private static class SubDownloadCompleteTask implements Runnable {
		private String url;
		private String filePath;
		private DownloadCallback callback;

		public SubDownloadCompleteTask(String url, String filePath, DownloadCallback callback) {
			this.url = url;
			this.filePath = filePath;
			this.callback = callback;
		}

		@Override
		public void run() {
			if (callback != null) {
				callback.onDownloadComplete(url, filePath);
			}
		}
	}

	/**
	 * Each ConcernObjectDownloadCallback in this call sets its target on the task, so the last one
	 * wins; more than one throws IllegalStateException after the targets are set and, on the reuse
	 * path, after the callbacks are attached. Callbacks attached in earlier calls are not counted.
	 */
	private void checkConcernObject(DownloadTask task, DownloadCallback... callbacks) {
		if (callbacks != null) {
			int count = 0;
			for (int i = 0; i < callbacks.length; i++) {
				DownloadCallback tempCallback = callbacks[i];
				if (tempCallback instanceof ConcernObjectDownloadCallback) {
					task.setConcernObject(((ConcernObjectDownloadCallback) tempCallback).getTarget());
					count++;
				}
			}
			if (count > 1) {
				throw new IllegalStateException("too many concern object in callbacks. count: " + count);
			}
		}
	}

	/**
	 * Returns an empty string when either argument is invalid; download() and the callback helpers
	 * treat that as the failure signal.
	 */
	protected String genKey(String downloadUrl, String fileName) {
		return CommonUtils.isStringInvalid(downloadUrl) || CommonUtils.isStringInvalid(fileName) ? ""
				: MD5Utils.getStringMD5(downloadUrl + fileName);
	}

	protected static String makeFileName(String fileName, String key) {
		return key + CommonUtils.getFileExtension(fileName);
	}

	/**
	 * Passing ownerOnly = false grants read and execute on the files directory to all users, and
	 * this runs on every download() and isDownloadComplete().
	 */
	protected String getDownloadDir() {
		File privateDir = context.getFilesDir();
		privateDir.setReadable(true, false);
		privateDir.setExecutable(true, false);
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Reads every field before recycling the bundle; fields an event never set come back as null
	 * or 0, such as both sizes for a completion. An unknown method name throws RuntimeException on
	 * the main thread.
	 */
	private void postToMainThread(Message msg) {
		DownloadCallback callback = (DownloadCallback) msg.obj;

		Bundle data = msg.getData();
		String url = data.getString(EXTRA_URL);
		String filePath = data.getString(EXTRA_FILE_PATH);
		long totalSize = data.getLong(EXTRA_TOTAL_SIZE);
		long downloadedSize = data.getLong(EXTRA_DOWNLOADED_SIZE);
		String errorMsg = data.getString(EXTRA_ERROR_MESSAGE);
		String method = data.getString(EXTRA_METHOD);
		// Detaches the bundle so the message no longer refers to it once it is back in the pool
		// and reused by another event.
		msg.setData(null);
		bundlePool.recycle(data);

		if (TextUtils.equals(method, METHOD_DOWNLOAD_START)) {
			callback.onDownloadStart(url);
		}
		else if (TextUtils.equals(method, METHOD_DOWNLOAD_PROGRESS)) {
			callback.onDownloadProgress(url, downloadedSize, totalSize);
		}
		else if (TextUtils.equals(method, METHOD_DOWNLOAD_COMPLETE)) {
			callback.onDownloadComplete(url, filePath);
		}
		else if (TextUtils.equals(method, METHOD_DOWNLOAD_CANCEL)) {
			callback.onDownloadCancel(url);
		}
		else if (TextUtils.equals(method, METHOD_DOWNLOAD_FAILED)) {
			callback.onDownloadFailed(url, errorMsg);
		}
		else {
			throw new RuntimeException("postToMainThread not match method: " + method);
		}
	}

	/**
	 * One per task. Ordinary callbacks are held weakly, so registering does not keep them alive,
	 * while StrongDownloadCallback instances are held strongly. Each event sets the task's status,
	 * takes a sorted snapshot of live callbacks into a pooled list, posts or calls each one, then
	 * recycles the list.
	 */
	protected class DownloadCallbackManager implements DownloadTask.Callback, Comparator<DownloadCallback> {
		/**
		 * Guards the check-then-add in attach and detach and the snapshot in fetch; the
		 * copy-on-write lists alone would not make those steps atomic.
		 */
		protected Object lock = new Object();

		protected CopyOnWriteArrayList<DownloadCallback> strongCallbacks = new CopyOnWriteArrayList<DownloadCallback>();
		protected CopyOnWriteArrayList<WeakReference<DownloadCallback>> callbacks = new CopyOnWriteArrayList<WeakReference<DownloadCallback>>();
		protected DownloadCallbackListPool callbackListPool = new DownloadCallbackListPool(4);

		public DownloadCallbackManager() {
		}

		public DownloadCallbackManager(DownloadCallback... callbacks) {
			if (callbacks != null) {
				// Orders by identity, then hashCode, with nulls last; add() returning false
				// signals that the same callback was passed twice.
				final Set<DownloadCallback> callbackSet = new TreeSet<DownloadCallback>(new Comparator<DownloadCallback>() {
					final int positive = 1;

					@Override
					public int compare(DownloadCallback lhs, DownloadCallback rhs) {
						return lhs == rhs ? 0
								: (lhs == null ? positive : (rhs == null ? -positive : lhs.hashCode() - rhs.hashCode()));
					}
				});

				DownloadCallback callback;
				for (int i = 0; i < callbacks.length; i++) {
					callback = callbacks[i];
					if (callback != null) {
						if (!callbackSet.add(callback)) {
							throw new IllegalArgumentException("duplicate download callback. " + callback);
						}

						if (callback instanceof StrongDownloadCallback) {
							strongCallbacks.add(callback);
						}
						else {
							this.callbacks.add(new WeakReference<DownloadCallback>(callback));
						}
					}
				}
				callbackSet.clear();
			}
		}

		/**
		 * Appends callbacks whose weak references still resolve (cleared ones are skipped but left
		 * in the list), then the strong ones, then sorts. For example, [A background, B main]
		 * becomes [B, A], so main-thread messages are queued before synchronous callbacks run on
		 * this thread.
		 */
		public void fetchCallbackList(List<DownloadCallback> callbacks) {
			synchronized (lock) {
				WeakReference<DownloadCallback> ref;
				DownloadCallback callback;
				for (int i = 0; i < this.callbacks.size(); i++) {
					ref = this.callbacks.get(i);
					callback = ref.get();
					if (callback != null) {
						callbacks.add(callback);
					}
				}
				callbacks.addAll(strongCallbacks);
				Collections.sort(callbacks, this);
			}
		}

		@Override
		public int compare(DownloadCallback lhs, DownloadCallback rhs) {
			return lhs.isPostToMainThread() && rhs.isPostToMainThread() ? lhs.hashCode() - rhs.hashCode()
					: (lhs.isPostToMainThread() ? -1 : (rhs.isPostToMainThread() ? 1 : lhs.hashCode() - rhs.hashCode()));
		}

		/**
		 * Weak callbacks are deduplicated by identity and strong ones by equals(), so attaching
		 * the same callback twice keeps one entry.
		 */
		public void attachCallback(DownloadCallback callback) {
			if (callback == null) {
				throw new NullPointerException("callback is null");
			}

			synchronized (lock) {
				if (!(callback instanceof StrongDownloadCallback)) {
					for (int i = 0; i < this.callbacks.size(); i++) {
						DownloadCallback tempCallback = this.callbacks.get(i).get();
						if (tempCallback == callback) {
							return;
						}
					}
					this.callbacks.add(new WeakReference<DownloadCallback>(callback));
				}
				else {
					if (!strongCallbacks.contains(callback)) {
						strongCallbacks.add(callback);
					}
				}
			}
		}

		/**
		 * Removes only the first matching entry; a callback that is not registered is ignored.
		 */
		public void detachCallback(DownloadCallback callback) {
			if (callback == null) {
				throw new NullPointerException("callback is null");
			}

			synchronized (lock) {
				WeakReference<DownloadCallback> ref;
				boolean find = false;
				if (!(callback instanceof StrongDownloadCallback)) {
					ref = null;
					for (int i = 0; i < this.callbacks.size(); i++) {
						ref = this.callbacks.get(i);
						if (ref.get() == callback) {
							find = true;
							break;
						}
					}

					if (find) {
						this.callbacks.remove(ref);
					}
				}
				else {
					strongCallbacks.remove(callback);
				}
			}
		}

		@Override
		public void onDownloadStart(DownloadStatus downloadStatus, String url) {
			// Status 1; this event carries only the URL to callbacks.
			downloadStatus.setStatus(1);

			ArrayList<DownloadCallback> tempList = callbackListPool.obtain();
			fetchCallbackList(tempList);

			DownloadCallback callback;
			for (int i = 0; i < tempList.size(); i++) {
				callback = tempList.get(i);
				if (callback.isPostToMainThread()) {
					Message msg = handler.obtainMessage(MSG_POST_CALLBACK);
					msg.obj = callback;

					Bundle data = bundlePool.obtain();
					data.putString(EXTRA_METHOD, METHOD_DOWNLOAD_START);
					data.putString(EXTRA_URL, url);
					msg.setData(data);

					handler.sendMessage(msg);
				}
				else {
					callback.onDownloadStart(url);
				}
			}

			callbackListPool.recycle(tempList);
		}

		@Override
		public void onDownloadProgress(DownloadStatus downloadStatus, String url, long downloadedSize, long totalSize) {
			// Status 2; the downloaded size is stored on the task so getDownloadStatus reports
			// progress.
			downloadStatus.setStatus(2);
			downloadStatus.setDownloadedSize(downloadedSize);

			ArrayList<DownloadCallback> tempList = callbackListPool.obtain();
			fetchCallbackList(tempList);

			DownloadCallback callback;
			for (int i = 0; i < tempList.size(); i++) {
				callback = tempList.get(i);
				if (callback.isPostToMainThread()) {
					Message msg = handler.obtainMessage(MSG_POST_CALLBACK);
					msg.obj = callback;

					Bundle data = bundlePool.obtain();
					data.putString(EXTRA_METHOD, METHOD_DOWNLOAD_PROGRESS);
					data.putString(EXTRA_URL, url);
					data.putLong(EXTRA_DOWNLOADED_SIZE, downloadedSize);
					data.putLong(EXTRA_TOTAL_SIZE, totalSize);
					msg.setData(data);

					handler.sendMessage(msg);
				}
				else {
					callback.onDownloadProgress(url, downloadedSize, totalSize);
				}
			}

			callbackListPool.recycle(tempList);
		}

		@Override
		public void onDownloadComplete(DownloadStatus downloadStatus, String url, String filePath) {
			// Status 3. The listener hears of the removal before the task leaves the map, and both
			// happen before callbacks run, so getDownloadStatus returns null inside them.
			downloadStatus.setStatus(3);
			downloadStatus.setSuccess(true);

			if (downloadStatus instanceof DownloadTask) {
				DownloadTask task = (DownloadTask) downloadStatus;
				onDownloadTaskRemove(task);
				taskMap.remove(task.getKey());
			}

			ArrayList<DownloadCallback> tempList = callbackListPool.obtain();
			fetchCallbackList(tempList);

			DownloadCallback callback;
			for (int i = 0; i < tempList.size(); i++) {
				callback = tempList.get(i);
				if (callback.isPostToMainThread()) {
					Message msg = handler.obtainMessage(MSG_POST_CALLBACK);
					msg.obj = callback;

					Bundle data = bundlePool.obtain();
					data.putString(EXTRA_METHOD, METHOD_DOWNLOAD_COMPLETE);
					data.putString(EXTRA_URL, url);
					data.putString(EXTRA_FILE_PATH, filePath);
					msg.setData(data);

					handler.sendMessage(msg);
				}
				else {
					callback.onDownloadComplete(url, filePath);
				}
			}

			callbackListPool.recycle(tempList);
		}

		@Override
		public void onDownloadCancel(DownloadStatus downloadStatus, String url) {
			// Status 4; the task stays in the map, which is what lets download() restart it as a
			// copy.
			downloadStatus.setStatus(4);

			ArrayList<DownloadCallback> tempList = callbackListPool.obtain();
			fetchCallbackList(tempList);

			DownloadCallback callback;
			for (int i = 0; i < tempList.size(); i++) {
				callback = tempList.get(i);
				if (callback.isPostToMainThread()) {
					Message msg = handler.obtainMessage(MSG_POST_CALLBACK);
					msg.obj = callback;

					Bundle data = bundlePool.obtain();
					data.putString(EXTRA_METHOD, METHOD_DOWNLOAD_CANCEL);
					data.putString(EXTRA_URL, url);
					msg.setData(data);

					handler.sendMessage(msg);
				}
				else {
					callback.onDownloadCancel(url);
				}
			}

			callbackListPool.recycle(tempList);
		}

		@Override
		public void onDownloadFailed(DownloadStatus downloadStatus, String url, String errorMsg) {
			// Status 5 with the error saved; like a cancel, the task stays in the map so
			// download() can retry it as a copy.
			downloadStatus.setStatus(5);
			downloadStatus.setSuccess(false);
			downloadStatus.setErrorMsg(errorMsg);

			ArrayList<DownloadCallback> tempList = callbackListPool.obtain();
			fetchCallbackList(tempList);

			DownloadCallback callback;
			for (int i = 0; i < tempList.size(); i++) {
				callback = tempList.get(i);
				if (callback.isPostToMainThread()) {
					Message msg = handler.obtainMessage(MSG_POST_CALLBACK);
					msg.obj = callback;

					Bundle data = bundlePool.obtain();
					data.putString(EXTRA_METHOD, METHOD_DOWNLOAD_FAILED);
					data.putString(EXTRA_URL, url);
					data.putString(EXTRA_ERROR_MESSAGE, errorMsg);
					msg.setData(data);

					handler.sendMessage(msg);
				}
				else {
					callback.onDownloadFailed(url, errorMsg);
				}
			}

			callbackListPool.recycle(tempList);
		}
	}

	/**
	 * Reuses up to four lists, so concurrent events from one task normally avoid allocation; extra
	 * lists are made fresh and dropped.
	 */
	static class DownloadCallbackListPool {
		private Pools.Pool<ArrayList<DownloadCallback>> pool;

		public DownloadCallbackListPool(int poolSize) {
			pool = new Pools.SynchronizedPool<ArrayList<DownloadCallback>>(poolSize);
		}

		ArrayList<DownloadCallback> obtain() {
			ArrayList<DownloadCallback> list = pool.acquire();
			return list == null ? new ArrayList<DownloadCallback>() : list;
		}

		void recycle(ArrayList<DownloadCallback> list) {
			list.clear();
			pool.release(list);
		}
	}

}
