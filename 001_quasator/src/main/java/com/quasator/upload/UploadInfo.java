package com.quasator.upload;

/**
 * 上传文件的信息
 * 
 */

public class UploadInfo {
	// 用户ID
	private String userId;

	// 用户密钥
	private String apiKey;

	// 上传的文件路径
	private String path;

	// 文件标题
	private String title = "";

	// 描述
	private String description = "";

	// 标签
	private String tag = "";

	// 上传完成后回调通知接口
	private String notifyUrl = "";

	public UploadInfo(){
		
	}
	
	public UploadInfo(String userId, String apiKey, String title,
			String description, String tag, String path) {
		this.userId = userId;
		this.apiKey = apiKey;
		this.title = title;
		this.description = description;
		this.tag = tag;
		this.path = path;
	}

	public UploadInfo(String userId, String apiKey, String title,
			String description, String tag, String path, String notifyUrl) {
		this(userId, apiKey, title, description, tag, path);
		this.notifyUrl = notifyUrl;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the apiKey
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * @param apiKey
	 *            the apiKey to set
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @return the notifyUrl
	 */
	public String getNotifyUrl() {
		return notifyUrl;
	}

	/**
	 * @param notifyUrl
	 *            the notifyUrl to set
	 */
	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
}
