/*
 * Uploads one local video file to the CC video service on a background thread, resuming from the
 * byte offset the server already holds. initUploadInfo must run first; startUpload then asks
 * SparkAPI for a video id and server, and resume asks for the stored range, opens the file at that
 * offset and streams the rest through one chunked POST. The volatile stop flag, set by pauseUpload
 * from another thread, ends the send loop. resumeUpload clears the flag and runs resume again,
 * which reopens the file because outputFile closes it in its finally block. Progress, completion
 * and errors reach the caller only through the UploadListenner.
 */
package com.quasator.upload;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * @description 上传类，默认单线程
 */
public class CCVideoUploader {
	private UploadInfo uploadInfo;
	private VideoInfo videoInfo;
	private RandomAccessFile videoFile;
	private OutputStream outPutStream = null;
	private UploadListenner uploadListenner;
	/**
	 * Written by pauseUpload and resumeUpload on the caller's thread and read in the executor's
	 * send loop, so it is volatile to make a pause visible between chunks.
	 */
	private volatile boolean stop;
	private HttpURLConnection connection;
	/**
	 * Absolute file offset after the last chunk sent; it is compared with the file length to
	 * decide whether the upload reached the end.
	 */
	private long filePointer = 0;

	/**
	 * 设置上传信息
	 * 
	 * @param userId
	 *            上传用户id,cc视频提供
	 * @param apiKey
	 *            API密钥，cc视频提供
	 * @param title
	 *            视频标题
	 * @param desc
	 *            视频描述
	 * @param tag
	 *            视频关键字
	 * @param path
	 *            文件本地路径
	 * @param uploadListenner
	 *            上传回调
	 */
	public void initUploadInfo(String userId, String apiKey, String title,
			String desc, String tag, String path,
			UploadListenner uploadListenner) {

		this.uploadInfo = new UploadInfo(userId, apiKey, title, desc, tag, path);
		this.uploadListenner = uploadListenner;
		// Clears any earlier pause so a reused uploader starts sending.
		this.stop = false;
	}

	public CCVideoUploader() {

	}

	/**
	 * 开始上传
	 */
	public void startUpload() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				upload();
			}
		};
		UploadExecutor.getInstance().execute(runnable);
	}

	private void upload() {

		videoInfo = SparkAPI.getVideoInfo(uploadInfo); // 截取上传视频信息
		// A failed request (null) and an error reply from the service both end here. No ids are
		// known yet, so the listener gets a null video id and title.
		if (videoInfo == null || videoInfo.getError() != null) {
			uploadListenner.handleException(new Exception("上传失败，请检查网络后重试"),
					null, null);
			return;
		}
		resume();

	}

	private String resume() {

		long range = SparkAPI.getFileRangeFromServer(videoInfo,
				uploadInfo.getUserId());
		// RangeRequester reports failures as negative codes, so any negative value stops here
		// instead of being used as a seek offset.
		if (range < 0) { // 负数是错误码
			uploadListenner.handleException(new Exception("上传失败，请检查网络后重试"),
					videoInfo.getVideoId(), videoInfo.getTitle());
			return null;
		}
		videoInfo.setRange(range);
		Log.i("startUpload", "---" + range + "----");

		File file = new File(uploadInfo.getPath());
		try {
			videoFile = new RandomAccessFile(file, "r");
			// Skips the bytes the server already has. For example, a range of 1024 on a 2500-byte
			// file leaves 1476 bytes to send.
			videoFile.seek(videoInfo.getRange());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			uploadListenner.handleException(e, videoInfo.getVideoId(), videoInfo.getTitle());
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			uploadListenner.handleException(e, videoInfo.getVideoId(), videoInfo.getTitle());
			return null;
		}
		String resumeReceiveUrl = videoInfo.getServer()
				+ SparkAPI.RESUMERECEIVE_URL + "?ccvid="
				+ videoInfo.getVideoId() + "&range="
				+ videoInfo.getRange();
		return outputFile(resumeReceiveUrl, uploadListenner);

	}

	/**
	 * 暂停上传
	 */
	public void pauseUpload() {
		this.stop = true;

	}

	/**
	 * 恢复上传
	 */
	public void resumeUpload() {
		this.stop = false;
		// Marks the next range request as a resume rather than a first upload. This needs the
		// videoInfo left by an earlier startUpload.
		videoInfo.setFirstOrResume("2");
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				resume();

			}
		};
		UploadExecutor.getInstance().execute(runnable);
	}

	private String outputFile(String resumeReceiveUrl,
			UploadListenner uploadListenner) {
		String result = "";

		byte[] buf = new byte[1024];
		int len = 0;
		try {
			connection = createURLConnection(resumeReceiveUrl);
			if (connection == null) {
				uploadListenner.handleException(new Exception("上传失败，请检查网络后重试"),
						videoInfo.getVideoId(), videoInfo.getTitle());
				return result;
			}
			outPutStream = connection.getOutputStream();
			while ((len = videoFile.read(buf)) != -1) {

				// Checked once per 1 KB chunk, so a pause takes effect before the next write.
				if (!stop) {
					outPutStream.write(buf, 0, len);

					filePointer = videoFile.getFilePointer();
					System.out.println(filePointer);
					uploadListenner.handleProcess(filePointer,
							videoFile.length(), videoInfo.getVideoId(),
							videoInfo.getTitle());
				} else {
					break;
				}

			}
			result = getUploadResultFromServer();
			// Continuing the example, reads of 1024 and 452 bytes move filePointer to 2048 and
			// then 2500. Only at 2500 is the server's reply judged, so a paused upload reports
			// neither finish nor error.
			if (filePointer == videoFile.length()) { // 上传到末尾且服务器返回1才算已经上传完
				if (result.startsWith("1")) {
					uploadListenner.handleFinish(videoInfo.getVideoId(),
							videoInfo.getTitle());
				} else {
					uploadListenner.handleException(new Exception("上传失败，请检查网络后重试"),
							videoInfo.getVideoId(), videoInfo.getTitle());
				}
			}
		} catch (IOException e) {

			e.printStackTrace();

		} finally {
			try {
				videoFile.close();
				if (outPutStream != null) {
					outPutStream.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	private String getUploadResultFromServer() {
		String result = "";
		try {
			InputStream is = connection.getInputStream();
			byte[] inbuf = new byte[1024];
			is.read(inbuf);
			is.close();
			result = new String(inbuf);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	private HttpURLConnection createURLConnection(String resumeReceiveUrl) {

		HttpURLConnection conn = null;
		try {
			URL url = new URL(resumeReceiveUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5000);
			// Streams the body in 1024-byte chunks, so the size need not be known before sending.
			conn.setChunkedStreamingMode(1024);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return conn;
	}

}
