/*
 * Holds the state of one video upload as it passes through server validation, the range check and
 * streaming. FileUploader.upload fills the server fields from the validation XML, then the local
 * file's path, name, size, MD5 and title. RangeChecker sends most of these back as form fields,
 * and resume stores the offset it returns in range. CCVideoUploader keeps this object after the
 * first attempt; while error is null, its next upload() goes straight to resume.
 */
package com.quasator.upload;

/**
 * 视频信息
 * 
 */

public class VideoInfo {

	// 第一次上传
	public static final String FIRST_UPLOAD = "1";
	// 断点续传
	public static final String RESUME_UPLOAD = "2";
	
	private Runnable uploadRunnable = null;
	
	private int uploadStatus = 0;

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public Runnable getUploadRunnable() {
		return uploadRunnable;
	}

	public void setUploadRunnable(Runnable uploadRunnable) {
		this.uploadRunnable = uploadRunnable;
	}

	private Long id;
	
	/**
	 * Server-assigned id from the videoid element. It is used in the range check's ccvid field,
	 * the stream URL, and the progress and finish callbacks.
	 */
	private String videoId;
	// 文件路径
	private String filePath;
	// 文件名
	private String fileName;
	// 文件字节大小
	private String fileByteSize;
	// 文件MD5
	private String md5;
	// 服务器域名
	private String server;
	// 服务类型
	private String servicetype;
	// 编码类型
	private String encodetype;
	// 服务器定义的优先级
	private String priority;
	// 文件标题
	private String title = "";
	// 文件标签
	private String tags = "";
	// 上传开始时间
	private String startDate;
	// 区分第一次上传和断点续传
	private String firstOrResume;
	// 请求接口checkupload返回的断点
	private long range;
	// 视频信息检查出错后出错信息
	private String error;
	public Long get_id() {
		return id;
	}

	public void set_id(Long id) {
		this.id = id;
	}
	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileByteSize() {
		return fileByteSize;
	}

	/**
	 * Kept as the decimal text of File.length(), matching the filesize form field.
	 */
	public void setFileByteSize(String fileByteSize) {
		this.fileByteSize = fileByteSize;
	}

	public String getMd5() {
		return md5;
	}

	/**
	 * Uppercase hex MD5 of the whole file, or an empty string if hashing failed.
	 */
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getServer() {
		return server;
	}

	/**
	 * Paths such as servlet/checkupload are appended to this address with no separator added.
	 */
	public void setServer(String server) {
		this.server = server;
	}

	public String getServicetype() {
		return servicetype;
	}

	public void setServicetype(String servicetype) {
		this.servicetype = servicetype;
	}

	public String getEncodetype() {
		return encodetype;
	}

	public void setEncodetype(String encodetype) {
		this.encodetype = encodetype;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getFirstOrResume() {
		return firstOrResume;
	}

	public void setFirstOrResume(String firstOrResume) {
		this.firstOrResume = firstOrResume;
	}

	public long getRange() {
		return range;
	}

	/**
	 * Set by resume from the RangeChecker result and used as the seek offset and the range query
	 * value, so 2048 skips the first 2048 bytes.
	 */
	public void setRange(long range) {
		this.range = range;
	}

	public String getError() {
		return error;
	}

	/**
	 * A non-null value makes FileUploader.upload report failure and makes CCVideoUploader.upload
	 * validate again instead of resuming.
	 */
	public void setError(String error) {
		this.error = error;
	}
}
