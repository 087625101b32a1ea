/*
 * Downloads one HTTP resource into a local file and reports the outcome through a callback. run()
 * checks the URL and checksum settings and skips the network when the destination already matches
 * its MD5. Otherwise it calls download() up to retryTimes times, then reports cancel, complete or
 * failed. Each download() attempt sends a GET with a Range header and parses the reply's
 * Content-Range into ContentRange. It then streams the body into a ".tmp" sibling of filePath,
 * optionally checks the MD5, and renames the temp file over the destination. The inherited
 * totalSize, downloadedSize, success and error message are updated as attempts proceed, and the
 * volatile cancel flag lets another thread stop the loops.
 */
package com.sky.clientcommon.download;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.sky.clientcommon.CommonUtils;
import com.sky.clientcommon.InternalUtils;
import com.sky.clientcommon.MLog;
import com.sky.clientcommon.TaskDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class DownloadTask extends DownloadStatus implements Runnable {
	/**
	 * Internal listener. Every event carries the task itself as well as its URL, so one listener
	 * can serve many tasks.
	 */
	interface Callback {

		void onDownloadStart(DownloadStatus task, String url);

		void onDownloadProgress(DownloadStatus task, String url,
                                long downloadedSize, long totalSize);

		void onDownloadComplete(DownloadStatus task, String url,
                                String filePath);

		void onDownloadCancel(DownloadStatus task, String url);

		void onDownloadFailed(DownloadStatus task, String url,
                              String errorMsg);

	}

	/**
	 * Adapts the public DownloadCallback to ExpertCallback and drops the task argument. Expert
	 * events are forwarded only when the wrapped callback is also an ExpertDownloadCallback;
	 * otherwise they are ignored. With a null callback every method does nothing.
	 */
	private static class SimpleCallback implements ExpertCallback {
		protected DownloadCallback downloadCallback = null;
		protected ExpertDownloadCallback expertDownloadCallback = null;

		public SimpleCallback(DownloadCallback downloadCallback) {
			this.downloadCallback = downloadCallback;
			// Cast once here, so each expert method only needs a null test.
			if (downloadCallback instanceof ExpertDownloadCallback)
				this.expertDownloadCallback = (ExpertDownloadCallback) downloadCallback;
		}

		@Override
		public void onDownloadStart(DownloadStatus task, String url) {
			if (downloadCallback != null)
				downloadCallback.onDownloadStart(url);
		}

		@Override
		public void onDownloadProgress(DownloadStatus task, String url,
                                       long downloadedSize, long totalSize) {
			if (downloadCallback != null)
				downloadCallback.onDownloadProgress(url, downloadedSize,
						totalSize);
		}

		@Override
		public void onDownloadComplete(DownloadStatus task, String url,
                                       String filePath) {
			if (downloadCallback != null)
				downloadCallback.onDownloadComplete(url, filePath);
		}

		@Override
		public void onDownloadCancel(DownloadStatus task, String url) {
			if (downloadCallback != null)
				downloadCallback.onDownloadCancel(url);
		}

		@Override
		public void onDownloadFailed(DownloadStatus task, String url,
                                     String errorMsg) {
			if (downloadCallback != null)
				downloadCallback.onDownloadFailed(url, errorMsg);
		}

		@Override
		public void onDownloadHttp(DownloadStatus task, String url, int times) {
			if (expertDownloadCallback != null)
				expertDownloadCallback.onDownloadHttp(url, times);
		}

		@Override
		public void onDownloadHttpIOException(DownloadStatus task, String url,
                                              IOException e) {
			if (expertDownloadCallback != null)
				expertDownloadCallback.onDownloadHttpIOException(url, e);
		}

		@Override
		public void onDownloadHttpFileNotFoundException(DownloadStatus task,
                                                        String url,
                                                        FileNotFoundException e) {
			if (expertDownloadCallback != null)
				expertDownloadCallback.onDownloadHttpFileNotFoundException(url,
						e);
		}

		@Override
		public void onDownloadHttpError(DownloadStatus task, String url,
                                        int statusCode, String errorMsg) {
			if (expertDownloadCallback != null)
				expertDownloadCallback.onDownloadHttpError(url, statusCode,
						errorMsg);
		}

		@Override
		public void onDownloadError(DownloadStatus task, String url,
                                    String errorMsg) {
			if (expertDownloadCallback != null)
				expertDownloadCallback.onDownloadError(url, errorMsg);
		}
	}

	/**
	 * Finer-grained events: one before each HTTP attempt, one per caught exception type, HTTP
	 * status errors, and local file or checksum errors.
	 */
	interface ExpertCallback extends Callback {
		void onDownloadHttp(DownloadStatus task, String url, int times);

		void onDownloadHttpIOException(DownloadStatus task, String url,
                                       IOException e);

		void onDownloadHttpFileNotFoundException(DownloadStatus task,
                                                 String url, FileNotFoundException e);

		void onDownloadHttpError(DownloadStatus task, String url,
                                 int statusCode, String errorMsg);

		void onDownloadError(DownloadStatus task, String url, String errorMsg);

	}

	private static final String TAG = DownloadTask.class.getSimpleName();
	private static final String RANGE = "Range";

	private static final String CONTENT_RANGE = "Content-Range";

	protected String key = null;
	protected String url = null;
	protected String filePath = null;
	protected String md5sum = null;
	protected boolean ignoreMd5sum = true;
	/**
	 * Construction timestamp; the copy constructor carries the original's value over.
	 */
	protected long contructTime = System.currentTimeMillis();
	protected Object concernObject = null;

	/**
	 * Milliseconds to sleep after each buffer write, read from a system property; the default -1
	 * disables the throttle.
	 */
	protected int slowSpeed = CommonUtils.getSystemPropertiesInt(
			"skyworth.appstore.downloadsleep", -1);
	protected Callback callback = null;
	/**
	 * Maximum number of download() attempts per run.
	 */
	protected int retryTimes = 3;
	/**
	 * Volatile, so a cancel() call from another thread is seen by the read loop on this thread.
	 */
	protected volatile boolean cancel = false;
	/**
	 * Starts true, so a task that has not run yet also reports itself as alive; run() clears it on
	 * exit.
	 */
	protected boolean run = true;

	/**
	 * Takes the internal Callback as is, while the public constructors wrap theirs in
	 * SimpleCallback. A totalSize of zero or less means the size is unknown.
	 */
	DownloadTask(String key, String url, String filePath, String md5sum,
                 boolean ignoreMd5sum, long totalSize, Callback callback) {
		super(totalSize);
		this.key = key;
		this.url = url;
		this.filePath = filePath;
		this.md5sum = md5sum;
		this.ignoreMd5sum = ignoreMd5sum;
		this.callback = callback;
	}

	public DownloadTask(String key, String url, String filePath,
                        String md5sum, boolean ignoreMd5sum, long totalSize,
                        DownloadCallback callback) {
		this(key, url, filePath, md5sum, ignoreMd5sum, totalSize,
				new SimpleCallback(callback));
	}

	public DownloadTask(String key, String url, String filePath,
                        String md5sum, boolean ignoreMd5sum, long totalSize,
                        ExpertDownloadCallback callback) {
		this(key, url, filePath, md5sum, ignoreMd5sum, totalSize,
				new SimpleCallback(callback));
	}

	/**
	 * Shares the same callback object and keeps the original construction time. Only totalSize
	 * reaches the superclass, so progress, success and the cancel flag start fresh.
	 */
	public DownloadTask(DownloadTask task) {
		this(task.key, task.url, task.filePath, task.md5sum, task.ignoreMd5sum,
				task.totalSize, task.callback);
		this.contructTime = task.contructTime;
	}

	public Object getConcernObject() {
		return concernObject;
	}

	public void setConcernObject(Object concernObject) {
		this.concernObject = concernObject;
	}

	/**
	 * Only sets the flag; run() checks it before each attempt, and download() checks it after the
	 * response arrives and after each buffer write.
	 */
	public void cancel() {
		cancel = true;
	}

	public boolean isAlive() {
		return run;
	}

	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sleeps for slowSpeed milliseconds when it is positive, which slows the read loop for
	 * testing.
	 */
	private void developSlowDownload() {
		if (slowSpeed > 0) {
			try {
				Thread.sleep(slowSpeed);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public Callback getCallback() {
		return callback;
	}

	/**
	 * For example, "/data/a.apk" gives "/data/a.apk.tmp"; bytes stay in this file until the final
	 * rename.
	 */
	protected File generateTempFile() {
		final File tempFile = new File(filePath + ".tmp");
		return tempFile;
	}

	@Override
	public void run() {
		try {
			// Start is reported before validation, so an invalid URL produces start followed by
			// failed.
			callback.onDownloadStart(this, url);
			boolean validHttpUrl = InternalUtils.isValidHttpUrl(url);
			if (!validHttpUrl) {
				callback.onDownloadFailed(this, url, "invalid url: " + url);
				return;
			}
			// MD5 verification cannot work without a usable expected checksum.
			if (!ignoreMd5sum && CommonUtils.isStringInvalid(md5sum)) {
				String errorMsg = "md5sum[" + md5sum
						+ "] invalid when ignoreMd5sum == false, url: " + url;
				callback.onDownloadFailed(this, url, errorMsg);
				return;
			}

			// If the destination already has the expected size and MD5, completion is reported
			// without any network access.
			if (!ignoreMd5sum) {
				final File dstFile = new File(filePath);
				boolean checkMd5sum = checkMd5sum(dstFile);
				if (checkMd5sum) {
					Log.w(TAG, "file already download complete. url: " + url);
					callback.onDownloadComplete(this, url, filePath);
					return;
				}
			}

			// i counts attempts. With the default of 3 the attempts are i = 0, 1 and 2, unless a
			// success or a cancel ends the loop sooner.
			int i = 0;

			while (true) {
				if (cancel)
					break;
				if (i >= retryTimes)
					break;
				// Receives the zero-based attempt index.
				if (callback instanceof ExpertCallback)
					((ExpertCallback) callback).onDownloadHttp(this, url, i);
				success = download();
				if (success)
					break;
				else if (!cancel) {
					Log.w(TAG, "download file failed times: " + (i + 1)
							+ ", try download again. url: " + url);
				}
				i++;
			}

			// Cancel is checked before success, so a cancel request takes precedence over a
			// finished download.
			if (cancel) {
				Log.w(TAG, "download file. cancel. url: " + url);
				callback.onDownloadCancel(this, url);
			} else if (success) {
				// Clears any message left behind by earlier failed attempts.
				setErrorMsg("");
				callback.onDownloadComplete(this, url, filePath);
			} else {
				callback.onDownloadFailed(this, url, errorMsg);
			}
		} finally {
			run = false;
		}
	}

	/**
	 * Makes one attempt and returns true only after the temp file has been renamed to filePath.
	 * The do/while(false) lets each failure break out to return false, and the finally block
	 * closes the response and the sink on every path.
	 */
	private boolean download() {
		MLog.d(TAG, "download");
		final ExpertCallback expertCallback = (callback instanceof ExpertCallback) ? (ExpertCallback) callback
				: null;
		Response response = null;
		BufferedSink os = null;
		InputStream is = null;

		final File tempFile = generateTempFile();
		// Fixed from totalSize at the start of the attempt. With a known size, the body is
		// appended to the existing temp data; with an unknown size, the file is truncated.
		final boolean append = (totalSize > 0);
		do {
			try {
				String range = null;
				Headers headers = null;
				{
					Map<String, String> headerMap = new ArrayMap<String, String>();
					// Without MD5 checking there is no resume: any temp data is deleted and the
					// range starts at 0. If the deletion fails, the attempt is abandoned.
					if (ignoreMd5sum) {
						final long length = tempFile.length();
						if (length > 0 && !tempFile.delete()) {
							String errorMsg = "delete tempFile because ignoreMd5sum: false. tempLength: "
									+ length
									+ ", delete tempFile: "
									+ tempFile
											.getAbsolutePath()
									+ " failed., url: " + url;
							Log.w(TAG, errorMsg);
							setErrorMsg(errorMsg);
							if (expertCallback != null)
								expertCallback.onDownloadError(this, url,
										errorMsg);
							break;
						}
						// For example, totalSize 1000 gives "bytes=0-999", and an unknown size
						// gives "bytes=0-".
						range = genRange(0, totalSize);
						headerMap.put(RANGE, range);
					} else {
						// resume from the bytes already in the temp file
						range = genRange(tempFile.length(), totalSize);
						headerMap.put(RANGE, range);
					}
					headers = Headers.of(headerMap);
				}
				final Request request = new Request.Builder().url(url)
						.headers(headers).get().build();
				final TaskDispatcher dispatcher = TaskDispatcher.getInstance();
				final OkHttpClient okHttpClient = dispatcher.httpClient();
				// Blocks the calling thread. The client is shared through the TaskDispatcher
				// singleton.
				response = okHttpClient.newCall(request).execute();

				final String content_range_value = response
						.header(CONTENT_RANGE);
				// Parsed before the status check so the 416 branch can read completeLength. A
				// missing header leaves every numeric field at 0, and a malformed one throws an
				// exception that the last catch below handles.
				final ContentRange contentRange = new ContentRange(
						content_range_value);
				final int statusCode = response.code();
				MLog.d(TAG, "statusCode: " + statusCode);
				// Only 200 and 206 continue to the body; every other status ends the attempt, and
				// run() may retry.
				if (200 != statusCode
						&& 206 != statusCode) {
					String errorMsg = "download, download http failed. statusCode: "
							+ statusCode + ", url: " + url;
					MLog.e(TAG, errorMsg);
					// A 416 against a known size is reported once below, with both sizes.
					if (expertCallback != null && !(416 == statusCode && totalSize > 0))
						expertCallback.onDownloadHttpError(this, url,
								statusCode, errorMsg);

					// 416: Requested Range Not Satisfiable
					if (416 == statusCode) {
						Log.w(TAG, "download connection. status Code: "
								+ statusCode + ", url: " + url);
						// With an unknown size, the server's complete length is adopted so the
						// next attempt sends a bounded range. If the header was missing,
						// completeLength is 0 and the size stays unknown.
						if (totalSize <= 0) {
							Log.w(TAG,
									"download http 416 totalSize <= 0 totalSize: "
											+ totalSize
											+ ", contentRange.completeLength"
											+ contentRange.completeLength
											+ ", url: " + url);
							totalSize = contentRange.completeLength;
						} else {
							errorMsg = "download http 416 Requested Range Not Satisfiable. totalSize: "
									+ totalSize
									+ ", contentRange.completeLength"
									+ contentRange.completeLength
									+ ", url: "
									+ url;
							if (expertCallback != null)
								expertCallback.onDownloadHttpError(this, url,
										statusCode, errorMsg);
						}
						// The temp file is dropped in both 416 cases, so the retry starts again
						// from offset 0.
						if (!tempFile.delete()) {
							Log.e(TAG,
									"download delete tempFile: \""
											+ tempFile.getAbsolutePath()
											+ "\", failed.");
						}
					}

					setErrorMsg(errorMsg);
					break;
				}
				// Checked before anything is written to the temp file.
				if (cancel) {
					break;
				}
				MLog.d(TAG,
						"contentLength: "
								+ response.header("Content-Length"));
				{
					// Temp data is kept only when its length equals the server's starting offset.
					// For example, 400 temp bytes with "bytes 400-999/1000" are kept and appended
					// to. A 200 reply without Content-Range gives first = 0, so any leftover data
					// is discarded.
					final long length = tempFile.length();
					if (length != contentRange.first)
						tempFile.delete();
				}

				// If the expected size and the server's complete length disagree, the attempt
				// aborts and the temp file is dropped. Otherwise totalSize takes the server's
				// value.
				if (contentRange.completeLength > 0) {
					if (totalSize > 0
							&& contentRange.completeLength != totalSize) {
						String errorMsg = "download file totalSize != contentRange.complementeLength. totalSize: "
								+ totalSize
								+ ", contentRange.completeLength: "
								+ contentRange.completeLength
								+ ", url: "
								+ url;
						Log.e(TAG, errorMsg);
						setErrorMsg(errorMsg);
						tempFile.delete();
						if (expertCallback != null)
							expertCallback.onDownloadError(this, url, errorMsg);
						break;
					}

					totalSize = contentRange.completeLength;
				}

				if (append) {
					os = Okio.buffer((Okio.appendingSink(tempFile)));
				} else {
					os = Okio.buffer(Okio.sink(tempFile));
				}
				os.flush();

				// Starts from the bytes already in the temp file, so progress includes resumed
				// data.
				downloadedSize = tempFile.length();
				long lastProgressTime = System.currentTimeMillis();
				long currentSize = 0;
				// Half a percent of the total; for example, 10,000,000 bytes gives a step of
				// 50,000. With an unknown size the step is zero or less, so every read triggers a
				// progress event.
				long PROGRESS_STEP = totalSize / 200;
				byte[] buffer = new byte[16384];
				is = response.body().byteStream();
				while (true) {
					int size = is.read(buffer);
					if (-1 == size) {
						break;
					}
					os.write(buffer, 0, size);
					downloadedSize += size;
					// Returns without deleting anything. The finally block still closes the
					// response and the sink, and the partial temp file is left on disk.
					if (cancel) {
						return false;
					}
					currentSize += size;
					// Progress is reported once a second has passed or a step's worth of bytes has
					// arrived, whichever comes first.
					if (System.currentTimeMillis() - lastProgressTime >= 1000
							|| currentSize >= PROGRESS_STEP) {
						currentSize = 0;
						lastProgressTime = System.currentTimeMillis();
						callback.onDownloadProgress(this, url, downloadedSize,
								totalSize);
					}

					developSlowDownload();
				}
				// Closed before checksum and rename so the buffered bytes are written first. It is
				// set to null so the finally block does not close it a second time.
				CommonUtils.silentClose(os);
				os = null;

				// A mismatch deletes the temp file, so the next attempt downloads from zero.
				if (!ignoreMd5sum) {
					boolean checkMd5sum = checkMd5sum(tempFile);
					if (!checkMd5sum) {
						String errorMsg = "download. failed. as checkMd5sum not equal. url: "
								+ url;
						Log.w(TAG, errorMsg);
						setErrorMsg(errorMsg);
						tempFile.delete();
						if (expertCallback != null)
							expertCallback.onDownloadError(this, url, errorMsg);
						break;
					}
				}

				final File dstFile = new File(filePath);
				// An existing destination is deleted before the rename. If that deletion fails,
				// the attempt fails and the temp file is kept.
				if (dstFile.exists() && !dstFile.delete()) {
					String errorMsg = "download. download complete but dstFile: "
							+ filePath
							+ " exists. delete failed. url: "
							+ url;
					Log.w(TAG, errorMsg);
					setErrorMsg(errorMsg);
					if (expertCallback != null)
						expertCallback
								.onDownloadError(this, url, errorMsg);
					break;
				}
				// This rename is the only path by which download() returns true.
				boolean rename = tempFile.renameTo(dstFile);
				if (!rename) {
					String errorMsg = "download. download rename file from \""
							+ tempFile.getAbsolutePath() + "\" to \""
							+ dstFile.getAbsolutePath() + "\" failed. url: "
							+ url;
					Log.w(TAG, errorMsg);
					setErrorMsg(errorMsg);
					if (expertCallback != null)
						expertCallback.onDownloadError(this, url, errorMsg);
					break;
				} else {
					return true;
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so it gets its own expert event.
				// Each catch records the message and then falls through to return false.
				String errorMsg = "download file. exception"
						+ e.getClass().getName()
						+ " error: "
						+ e.getMessage()
						+ ", url: " + url;
				Log.w(TAG, errorMsg);
				setErrorMsg(errorMsg);
				e.printStackTrace();
				if (expertCallback != null)
					expertCallback.onDownloadHttpFileNotFoundException(this,
							url, e);
			} catch (IOException e) {
				// Covers network failures from execute() and from reading the body, and local
				// write errors.
				Log.w(TAG,
						"download file." + e.getClass().getName() + " error: "
								+ e.getMessage() + ", url: " + url);
				setErrorMsg(e.getClass().getName() + ", message: "
						+ e.getMessage());
				e.printStackTrace();
				if (expertCallback != null)
					expertCallback.onDownloadHttpIOException(this, url, e);
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				// ContentRange could not read the server's Content-Range header.
				String errorMsg = "download file. unreadable Content-Range, "
						+ e.getClass().getName() + ": " + e.getMessage()
						+ ", url: " + url;
				// The message is only recorded; no expert event is sent for a parse failure.
				Log.w(TAG, errorMsg);
				setErrorMsg(errorMsg);
			} finally {
				CommonUtils.silentClose(response);
				CommonUtils.silentClose(os);
			}

		} while (false);

		return false;
	}

	/**
	 * length is the start offset. With an unknown total, the offset is ignored and an open-ended
	 * request from 0 is made.
	 */
	private String genRange(long length, long totalSize) {
		MLog.d(TAG, "length: " + length + ", totalSize: " + totalSize);
		if (totalSize <= 0) {
			return "bytes=0-";
		} else {
			return "bytes=" + length + "-" + (totalSize - 1);
		}
	}

	/**
	 * The size check inside DownloadUtils uses this task's current totalSize.
	 */
	private boolean checkMd5sum(File tmpFile) {
		return DownloadUtils.checkMd5sum(tmpFile.getAbsolutePath(), md5sum,
				totalSize);
	}

	/**
	 * Parses a Content-Range value such as "bytes 400-999/1000" into unit "bytes", first 400, last
	 * 999 and completeLength 1000.
	 */
	static class ContentRange {
		ContentRange() {
		}

		ContentRange(String content_range_value) {
			// A null or invalid value leaves every field at its default.
			if (CommonUtils.isStringInvalid(content_range_value)) {
				return;
			}
			final String contetnt_range_value = content_range_value.trim();
			// A value with no space makes substring(0, -1) throw StringIndexOutOfBoundsException,
			// which download() catches as IndexOutOfBoundsException.
			int index = contetnt_range_value.indexOf(' ');
			unit = contetnt_range_value.substring(0, index);
			final String remainText = contetnt_range_value
					.substring(index).trim();

			index = remainText.indexOf('/');
			// Without a '/' the remaining text is kept in otherResp and the complete length is
			// marked unknown.
			if (-1 == index) {
				otherResp = remainText;
				unknowCompleteLength = true;
				return;
			}

			final String byteRangeField = remainText.substring(0, index)
					.trim();
			final String completeRangeField = remainText.substring(index + 1).trim();
			if (!byteRangeField.contains("*")) {
				index = byteRangeField.indexOf('-');
				first = Long.parseLong(byteRangeField.substring(0, index));
				// An open-ended "400-" leaves last at 0.
				if (index != byteRangeField.length() - 1) {
					last = Long.parseLong(byteRangeField.substring(index + 1));
				}
			}

			unknowCompleteLength = completeRangeField.contains("*");
			if(!unknowCompleteLength){
				completeLength = Long.parseLong(completeRangeField);
			}
		}

		public String unit;
		public long first;
		public long last;
		public long completeLength;
		
		public boolean unknowCompleteLength = false;
		public String otherResp;

		@Override
		public String toString() {
			final String unitString = "unit: " + unit;
			final String firstString = "first: " + first;
			final String lastString = "last: " + last;
			final String completeLengthString = "completeLength: " + completeLength;
			final String unknowCompleteString = "unknowCompleteLength: " + unknowCompleteLength;
			final String otherRespString = "otherResp: " + otherResp;
			return unitString + ", " + firstString + ", " + lastString + ", "
					+ completeLengthString + ", " + unknowCompleteString + ", "
					+ otherRespString;
		}
	}
}
