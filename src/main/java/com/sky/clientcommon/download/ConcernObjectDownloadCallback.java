/*
 * A do-nothing callback that carries a target object; download() hands that target to its task
 * through checkConcernObject, and its events run on the reporting thread since it never posts to
 * the main thread.
 */
package com.sky.clientcommon.download;

public final class ConcernObjectDownloadCallback implements DownloadCallback {
	private Object target = null;

	public ConcernObjectDownloadCallback(Object concernObject) {
		target = concernObject;
	}

	public Object getTarget() {
		return target;
	}

	@Override
	public boolean isPostToMainThread() {
		return false;
	}

	@Override
	public void onDownloadStart(String url) {
	}

	@Override
	public void onDownloadProgress(String url, long downloadedSize, long totalSize) {
	}

	@Override
	public void onDownloadComplete(String url, String filePath) {
	}

	@Override
	public void onDownloadCancel(String url) {
	}

	@Override
	public void onDownloadFailed(String url, String error) {
	}

}
