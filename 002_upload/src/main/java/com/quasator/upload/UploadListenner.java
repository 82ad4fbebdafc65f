/*
 * Callbacks for upload progress in bytes, completion and failure, each passed the video id and
 * title.
 */
package com.quasator.upload;

public interface UploadListenner {
	public void handleProcess(long uploadByteSize, long fileByteSize, String videoID, String title);

	public void handleFinish(String videoID, String title);

	public void handleException(Exception e, String videoID, String title);
}
