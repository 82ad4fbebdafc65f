/*
 * Carries out one upload attempt on an executor thread. upload() asks the server to validate the
 * file, hashes it, hands the result to the owning CCVideoUploader and the listener, and then calls
 * resume(). resume() asks RangeChecker for the byte offset the server already holds, seeks the
 * local file there and streams the rest in 1 KB pieces over a chunked POST, reporting progress
 * after each piece. paused and deleted are volatile because pause() and delete() run on the
 * caller's thread while the send loop reads them. Failures are reported through handleFailure,
 * which sets status PAUSE so that a later upload() can try again.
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
 * 文件上传控制类
 * 
 */
final class FileUploader {

	// 上传回调接口
	private UploadListenner listener;
	// 用户输入的上传信息
	private UploadInfo uploadInfo;
	// 已上传的文件信息
	private VideoInfo videoInfo;
	// 上传请求句柄
	private HttpURLConnection connection;
	// 写入文件流，通过网络写出到服务器
	private OutputStream outputStream = null;
	
	// 已上传的字节数
	private long bytesSent = 0;
	// 当pause为真的时候，表示上传已经中断
	private volatile boolean paused;

	private CCVideoUploader uploader;

	// 当deleted为真的时候，表示上传已被删除
	private volatile boolean deleted = false;
	// 读取文件到流中
	private RandomAccessFile randomAccessFile;

	/**
	 * 构造方法，构造上传句柄，只在上传过程中使用这个方法
	 * 
	 * @param listener
	 * @param uploadInfo
	 */
	public FileUploader(UploadListenner listener, UploadInfo uploadInfo,
			CCVideoUploader uploader) {
		this.listener = listener;
		this.uploadInfo = uploadInfo;
		this.uploader = uploader;
	}

	/**
	 * 构造方法，构造续传句柄，只在续传过程中使用这个方法。续传的时候需要视频信息，所以多了一个参数。
	 * 
	 * @param listener
	 * @param uploadInfo
	 * @param videoInfo
	 */
	public FileUploader(UploadListenner listener, UploadInfo uploadInfo,
			CCVideoUploader uploader, VideoInfo videoInfo) {
		this.listener = listener;
		this.uploadInfo = uploadInfo;
		this.uploader = uploader;
		this.videoInfo = videoInfo;
	}

	/**
	 * 上传功能的实现
	 */

	public final void upload() {
		// Status is set before the blocking validation call, so deleteUpload treats this attempt
		// as running rather than waiting.
		uploader.setStatus(CCVideoUploader.UPLOADING);
		listener.handleStatus(uploadInfo, CCVideoUploader.UPLOADING);
		
		// 上传的文件
		File file = new File(uploadInfo.getPath());
		// 调用API的接口获取文件信息
		VideoInfo videoInfo = SparkApi.validateUpload(file.getName(),
				file.length() + "", uploadInfo.getUserId(),
				uploadInfo.getTitle(), uploadInfo.getDescription(),
				uploadInfo.getTag(), uploadInfo.getApiKey(),
				uploadInfo.getNotifyUrl());
		if (videoInfo != null) {
			videoInfo.setFilePath(uploadInfo.getPath());
			// The whole file is hashed before any bytes are sent; if reading fails, fileMd5 gives
			// an empty string rather than an exception.
			String fileMd5 = Md5Util.fileMd5(new File(videoInfo.getFilePath()));
			videoInfo.setFileName(file.getName());
			videoInfo.setFileByteSize(file.length() + "");
			videoInfo.setMd5(fileMd5);
			videoInfo.setTitle(uploadInfo.getTitle());
			videoInfo.setFirstOrResume(VideoInfo.FIRST_UPLOAD);
		}
		this.videoInfo = videoInfo;

		// Stored on the uploader even when null or carrying an error, so the next upload()
		// validates again instead of resuming.
		this.uploader.setVideoInfo(videoInfo);
		listener.handleVideoInfo(videoInfo);
		if (videoInfo == null || videoInfo.getError() != null) {
			handleFailure();
		} else {
			resume();
		}
	}

	private void handleFailure() {
		this.uploader.setStatus(CCVideoUploader.PAUSE);
		listener.handleException(new Exception("上传失败，请检查网络后重试"), uploadInfo);
		listener.handleStatus(uploadInfo, CCVideoUploader.PAUSE);
	}

	/**
	 * 上传的文件获得的信息，没有第一次上传和断点续传的区别
	 */
	public final void resume() {
		uploader.setStatus(CCVideoUploader.UPLOADING);
		listener.handleStatus(uploadInfo, CCVideoUploader.UPLOADING);
		
		long range = 0l;
		RangeChecker rangeChecker = new RangeChecker(this.videoInfo,
				uploadInfo.getUserId());
		range = rangeChecker.getRange();
		// RangeChecker signals failure with -6, which ends this attempt before the file is opened.
		if (range == -6l || range == -5l) {
			Log.i("httpUploader-----", range + "");
			handleFailure();
			return;
		} else {
			videoInfo.setRange(range);
		}
		Log.i("range", "---" + range + "----");
		
		// 打开本地文件并定位到断点
		try {
			randomAccessFile = new RandomAccessFile(uploadInfo.getPath(), "r");
			// Seeking to the server's offset means only the remaining bytes are read; for a
			// 10240-byte file with range 2048, reading starts at byte 2048.
			randomAccessFile.seek(videoInfo.getRange());
		} catch (FileNotFoundException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
			return;
		} catch (IOException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
			return;
		}

		// The same offset goes into the query string, so it matches the first byte the stream
		// sends.
		StringBuilder serverUrl = new StringBuilder();
		serverUrl.append(videoInfo.getServer()).append(
				"servlet/resumereceive?ccvid=").append(videoInfo.getVideoId())
				.append("&range=").append(videoInfo.getRange());

		uploadStream(serverUrl.toString(), listener);

	}

	/**
	 * 上传暂停
	 */
	public final void pause() {
		// Only sets the flag; the send loop sees it before writing its next piece.
		this.paused = true;
		this.uploader.setStatus(CCVideoUploader.PAUSE);
	}

	/**
	 * 上传删除
	 */
	public final void delete() {
		// Setting paused as well makes the send loop stop; handleDelete is then called from
		// uploadStream once the loop exits without an exception.
		this.deleted = true;
		this.paused = true;
	}

	/**
	 * 上传流的具体实现，流多次用到所以单独写成一个方法
	 * 
	 * @param originalUrl
	 *            请求的URL
	 * @param listenner
	 */
	private void uploadStream(String originalUrl, UploadListenner listenner) {
		int bytesRead;
		// 上传过程中的缓存区
		byte[] buffer = new byte[1024];
		try {
			connection = openConnection(originalUrl);

			if (connection == null) { // openConnection已经报告过失败
				return;
			}

			outputStream = connection.getOutputStream();
			while ((bytesRead = randomAccessFile.read(buffer)) != -1) {

				// The piece just read is dropped when paused. The next attempt asks the server for
				// its offset again, so no bytes are skipped.
				if (paused) {
					break;
				}

				outputStream.write(buffer, 0, bytesRead);
				// Progress is the absolute file position, not the bytes sent in this attempt:
				// resuming a 10240-byte file at 2048 reports 3072 of 10240 after the first piece.
				bytesSent = randomAccessFile.getFilePointer();
				listenner.handleProcess(bytesSent, randomAccessFile.length(),
						videoInfo.getVideoId(), uploadInfo);
			}

			// The server's reply is read only after a complete send; after a pause, bytesSent is
			// short of the file length and this step is skipped.
			if (bytesSent == randomAccessFile.length()) {
				String result = readResponse();
				if (result.equals("1")) {
					Log.i("result", result);
					listenner.handleFinish(videoInfo.getVideoId(), uploadInfo);
					uploader.setStatus(CCVideoUploader.FINISH);
				} else if (!"".equals(result)) {
					// 服务器拒收；读取失败（""）时readResponse已经报告过
					handleFailure();
				}
			}

			if(deleted){
				listenner.handleDelete(uploadInfo);
				deleted = false;
			}
		} catch (IOException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
			return;
		} finally {
			try {
				randomAccessFile.close();
				if (outputStream != null) {
					outputStream.close();
				}

			} catch (IOException e) {
				Log.i("HttpUploader", e.getMessage());
				// Status is still UPLOADING only if no earlier failure, finish or pause changed
				// it, so a close error is not reported on top of one already sent.
				if (uploader.getStatus() == CCVideoUploader.UPLOADING) { // 失败只报告一次
					handleFailure();
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 网络连接
	 * 
	 * @param originalUrl
	 * @return connection http的请求句柄
	 */
	private HttpURLConnection openConnection(String originalUrl) {
		HttpURLConnection connection = null;
		URL url;
		try {
			url = new URL(originalUrl);
			// Chunked streaming lets HttpURLConnection send the body as it is written, without
			// knowing the length up front or buffering the whole file.
			connection = (HttpURLConnection) url.openConnection();
			// 请求的方式为post请求
			connection.setRequestMethod("POST");
			// 设置连接超时
			connection.setConnectTimeout(5000);
			// chunkLen这里使用1kb的块作为数据交换单元
			connection.setChunkedStreamingMode(1024);
			// 可以进行输出
			connection.setDoOutput(true);
			// 可以进行输入
			connection.setDoInput(true);
			connection.setUseCaches(false);
			return connection;
		} catch (MalformedURLException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
		} catch (ProtocolException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
		} catch (IOException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
		}
		return connection;
	}

	/**
	 * 读取上传返回的信息，上传文件的响应，服务器会返回1
	 **/
	private String readResponse() {
		// Only the first byte of the reply is read and compared with "1". On an IOException the
		// failure is reported here and an empty string is returned, which the caller treats as
		// already reported.
		String result = "";
		try {
			InputStream inputStream = connection.getInputStream();
			byte[] b1 = new byte[1];
			inputStream.read(b1);
			inputStream.close();
			result = new String(b1, "GBK");
		} catch (IOException e) {
			Log.i("HttpUploader", e.getMessage());
			handleFailure();
		}
		return result;
	}

}
