/*
 * Static helpers: one derives a file name from an http URL, and the other verifies a file against
 * an expected size and MD5 string.
 */
package com.sky.clientcommon.download;

import android.util.Log;

import com.sky.clientcommon.CommonUtils;
import com.sky.clientcommon.MD5Utils;

import java.io.File;

public class DownloadUtils {
	private static final String TAG = "DownloadUtils";

	public static String getFileName(final String httpUrl) {
		String fileName = "";
		do {
			if (CommonUtils.isStringInvalid(httpUrl)) {
				Log.w(TAG, "getFileName httpUrl invalid. httpUrl: " + httpUrl);
				break;
			}
			String url = httpUrl.trim();
			if (!url.startsWith("http://")) {
				Log.w(TAG, "getFileName httpUrl invalid. httpUrl: " + url);
				break;
			}
			final int index = url.indexOf('?');
			if (0 == index) {
				Log.w(TAG, "getFileName httpUrl invalid. httpUrl: " + url);
				break;
			}
			if (index > 0) {
				url = url.substring(0, index);
			}

			final int filenameIdx = url.lastIndexOf('/');
			if (-1 == filenameIdx) {
				Log.w(TAG, "getFileName httpUrl invalid. httpUrl: " + url);
				break;
			}
			if (filenameIdx < "http://".length()
					|| filenameIdx == url.length() - 1) {
				Log.w(TAG, "getFileName httpUrl invalid. httpUrl: " + url);
				break;
			}
			fileName = url.substring(filenameIdx + 1);

		} while (false);
		return fileName;
	}

	/**
	 * Returns false for a missing file, a directory, an empty file, a length differing from
	 * totalSize, an invalid expected MD5 or an unreadable file digest. A negative totalSize skips
	 * the size check.
	 */
	public static boolean checkMd5sum(final String filePath, final String md5,
			long totalSize) {
		boolean result = false;
		File file = new File(filePath);
		if (!file.exists() || file.isDirectory() || 0 == file.length()) {
			Log.w(TAG, "checkMd5sum failed. filePath: " + filePath
					+ ", exists: " + file.exists() + ", directory: "
					+ file.isDirectory() + ", file length: " + file.length());
			return result;
		}
		if (totalSize >= 0 && file.length() != totalSize) {
			Log.w(TAG, "checkMd5sum failed. size not satisfy. filePath: "
					+ filePath + ", file length: " + file.length()
					+ ", totalSize: " + totalSize);
			return result;
		}
		if (CommonUtils.isStringInvalid(md5)) {
			Log.w(TAG,
					"checkMd5sum failed because md5 is invalid. filePath: "
							+ filePath);
			return result;
		}
		String fileMd5 = MD5Utils.getFileMD5(file);
		if (CommonUtils.isStringInvalid(fileMd5)) {
			Log.w(TAG,
					"checkMd5sum failed because fileMd5 is invalid. filePath: "
							+ filePath);
			return result;
		}
		// The comparison ignores case, so upper- and lower-case hex digests match.
		result = fileMd5.equalsIgnoreCase(md5);
		return result;
	}
}
