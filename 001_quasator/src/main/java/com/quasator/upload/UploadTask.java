/*
 * Queued task that starts a fresh upload, validating and then streaming, through the uploader's
 * current FileUploader.
 */
package com.quasator.upload;

final class UploadTask implements Runnable {

	final CCVideoUploader uploader;

	UploadTask(CCVideoUploader uploader) {
		this.uploader = uploader;
	}

	@Override
	public final void run() {
		this.uploader.fileUploader.upload();
	}
}
