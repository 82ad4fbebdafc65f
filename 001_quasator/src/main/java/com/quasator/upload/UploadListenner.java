package com.quasator.upload;

/**
 * 上传状态监听接口
 * 
 */
public interface UploadListenner {
	/**
	 * 获取视频信息,处理服务器返回的错误信息
	 * 
	 * @param videoInfo
	 */
	public void handleVideoInfo(VideoInfo videoInfo);

	/**
	 * 获取上传的状态
	 * 
	 * @param status
	 */
	public void handleStatus(UploadInfo uploadInfo, int status);

	/**
	 * 获取上传的进度
	 * 
	 * @param uploadSize
	 *            已经上传的文件大小
	 * @param fileSize
	 *            文件的大小
	 * @param videoId
	 *            视频的id
	 */
	public void handleProcess(long uploadSize, long fileSize, String videoId,
			UploadInfo uploadInfo);

	/**
	 * 文件上传完成的回调函数
	 * 
	 * @param videoId
	 */
	public void handleFinish(String videoId, UploadInfo uploadInfo);

	/**
	 * 文件上传时候的异常处理函数
	 * 
	 * @param exception
	 */
	public void handleException(Exception exception, UploadInfo uploadInfo);

	/**
	 * 删除视频
	 * @param uploadInfo
	 */
	public void handleDelete(UploadInfo uploadInfo);
}
