/*
 * Queued task that resumes an upload from the server's offset through the uploader's current
 * FileUploader.
 */
package com.quasator.upload;

final class ResumeTask implements Runnable {
	final CCVideoUploader uploader;

	ResumeTask(CCVideoUploader uploader) {
		this.uploader = uploader;
	}

	@Override
	public final void run() {
		this.uploader.fileUploader.resume();
	}
}
