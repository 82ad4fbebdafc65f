/*
 * Controls one file's upload. initUploadInfo must run first to store the request parameters and
 * listener. upload() then queues a task on the shared UploadExecutor. If there is no VideoInfo, or
 * it carries an error, the task starts a fresh validation through FileUploader.upload; otherwise
 * it resumes from the server's offset through FileUploader.resume. Status is set here and by
 * FileUploader. pauseUpload and deleteUpload stop a queued task by removing it from the queue, and
 * a running one through flags on FileUploader.
 */
package com.quasator.upload;

/**
 * 单个文件的上传控制类
 * 
 */

public class CCVideoUploader {

	// 视频信息
	private VideoInfo videoInfo;

	// 上传用的信息
	private UploadInfo uploadInfo;

	private UploadListenner listener;

	public static int UPLOADING = 1;
	public static int PAUSE = 2;
	public static int WAITING = 3;
	public static int FINISH = 4;

	private int status;

	/**
	 * Package-visible so UploadTask and ResumeTask can call it. It is replaced on every upload(),
	 * so pause and delete flags from an earlier attempt do not carry over.
	 */
	FileUploader fileUploader;

	private Runnable uploadTask;

	/**
	 * 
	 * @return 上传状态
	 */
	public int getStatus() {
		return status;
	}

	final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 
	 * @param videoInfo
	 *            视频信息
	 */
	final void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	/**
	 * 续传的构造函数
	 * 
	 * @param videoInfo
	 */
	public CCVideoUploader(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	public CCVideoUploader() {

	}

	/**
	 * 设置相关参数，必须在 调用upload方法之前使用
	 * 
	 * @param userId
	 *            用户ID
	 * @param apiKey
	 *            与userId对应的密钥
	 * @param title
	 *            视频的标题
	 * @param description
	 *            视频描述
	 * @param tag
	 *            视频的标签
	 * @param path
	 *            文件的路径
	 * @param notifyUrl
	 *            通知的地址(用户可以指定上传完成后通知的地址)
	 * @param listenner
	 *            上传状态通知的监听接口
	 */
	public void initUploadInfo(String userId, String apiKey, String title,
			String description, String tag, String path, String notifyUrl,
			UploadListenner listenner) {
		this.uploadInfo = new UploadInfo(userId, apiKey, title, description,
				tag, path, notifyUrl);
		listener = listenner;
		this.fileUploader = new FileUploader(listenner, uploadInfo,this);
	}

	/**
	 * 
	 * @api 暂停上传
	 */
	public void pauseUpload() {
		// remove only takes the task out of the queue; a task that is already running stops only
		// when the paused flag is seen in the send loop.
		UploadExecutor.getInstance().cancel(uploadTask);
		fileUploader.pause();
	}

	/**
	 * @api 开始上传
	 */
	public void upload() {
		if (videoInfo == null || videoInfo.getError() != null) {
			this.fileUploader = new FileUploader(listener, uploadInfo,this);

			uploadTask = new UploadTask(this);
			status = WAITING;
			this.listener.handleStatus(uploadInfo, status);
			UploadExecutor.getInstance().execute(uploadTask);

		} else {
			videoInfo.setFirstOrResume(VideoInfo.RESUME_UPLOAD);
			this.fileUploader = new FileUploader(listener, uploadInfo, this,
					this.videoInfo);
			uploadTask = new ResumeTask(this);
			status = WAITING;
			this.listener.handleStatus(uploadInfo, status);
			UploadExecutor.getInstance().execute(uploadTask);
		}

	}

	/**
	 * 删除某一个正在上传的视频
	 */
	public void deleteUpload() {
		// The initial status 0 matches no branch, so calling this before upload() does nothing.
		if (status == UPLOADING) {
			UploadExecutor.getInstance().cancel(uploadTask);
			fileUploader.delete();
		} else if (status == PAUSE || status == FINISH) {
			listener.handleDelete(uploadInfo);
		} else if (status == WAITING) {
			UploadExecutor.getInstance().cancel(uploadTask);
			listener.handleDelete(uploadInfo);
		}
	}

}
