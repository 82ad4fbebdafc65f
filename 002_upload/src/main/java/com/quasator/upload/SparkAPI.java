/*
 * Talks to the CC video service to register an upload and to locate its resume point. getVideoInfo
 * reads the local file's name and size and has getUploadInfo send a signed GET request. It turns
 * the XML reply into a VideoInfo, then adds the path, name, size, MD5, title and first-upload
 * flag. getFileRangeFromServer hands a VideoInfo to RangeRequester to get the resume offset.
 */
package com.quasator.upload;

import com.quasator.cclib.httplib.QueryStringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @description 用于请求上传点播视频的信息,视频ID，上传服务器等
 * 
 */
public class SparkAPI {
	private static final String SPARKAPI_CCVID = "http://spark.bokecc.com/api/uploadvalidate";

	public static final String RESUMERECEIVE_URL = "servlet/resumereceive";

	/**
	 * 向CC视频申请上传基本信息，如视频ID，服务器等
	 * 
	 * @param fileName
	 * @param fileSize
	 * @param userID
	 *            CC视频开发者账号用户id
	 * @param title
	 * @param description
	 * @param tag
	 * @param apiKey
	 */
	public static VideoInfo getUploadInfo(String fileName, String fileSize,
			String userID, String title, String description, String tag,
			String apiKey) {

		// Seconds, not milliseconds: 12,345 ms becomes 12. The value is passed to the query
		// signing together with the API key.
		long time = System.currentTimeMillis() / 1000; // Unix 时间戳（秒）
	 
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userID.trim());
		map.put("title", title);
		map.put("description", description);
		map.put("tag", tag);
		String hashedQueryString = QueryStringUtil.createHashedQueryString(map,
				time, apiKey);
		// These fields are appended after signing, so only userid, title, description and tag go
		// through the hash helper. The file name is URL-encoded because it may contain spaces or
		// non-ASCII text.
		hashedQueryString += "&filename=" + encode(fileName) + "&filesize="
				+ fileSize + "&videouploadtype=10&client_type=2";

		String queryString = SparkAPI.SPARKAPI_CCVID + "?" + hashedQueryString;
		Document document = Trigger
				.xmlTrigger(queryString, 5 * 1000);

		if (document == null) { // 请求失败
			return null;
		} else {

			return getVideoFromDocument(document);
		}

	}

	private static VideoInfo getVideoFromDocument(Document document) {
		VideoInfo videoInfo = new VideoInfo();
		Element root = document.getRootElement();
		// An error root carries the service's message as its text and leaves the other fields
		// unset, which is why callers check getError first.
		if (root.getName().equals("error")) {
			videoInfo.setError(root.getText());
		} else {
			String videoid = root.elementText("videoid");
			String createtime = root.elementText("createtime");
			String servicetype = root.elementText("servicetype");
			String priority = root.elementText("priority");
			String encodetype = root.elementText("encodetype");
			String serverDomain = root.elementText("server");

			videoInfo.setVideoId(videoid);
			videoInfo.setStartDate(createtime);
			videoInfo.setServicetype(servicetype);
			videoInfo.setPriority(priority);
			videoInfo.setEncodetype(encodetype);
			videoInfo.setServer(serverDomain);

		}
		return videoInfo;

	}

	private static String encode(String fileName) {
		String encodeStr = "";
		try {
			encodeStr = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		// If encoding fails, the empty string is sent as the file name.
		return encodeStr;
	}

	/**
	 * @param uploadInfo
	 * @description 根据上传信息获取视频信息
	 */
	public static VideoInfo getVideoInfo(UploadInfo uploadInfo) {

		File file = new File(uploadInfo.getPath());

		VideoInfo videoInfo = SparkAPI.getUploadInfo(file.getName(), file.length()
				+ "", uploadInfo.getUserId(), uploadInfo.getTitle(),
				uploadInfo.getDescription(), uploadInfo.getTag(), uploadInfo
						.getApiKey());
		if (videoInfo == null) {
			return null;
		} else {

			videoInfo.setFilePath(uploadInfo.getPath());
			// Reads and hashes the whole file. When called from upload, this runs on the executor
			// thread.
			String md5 = Md5Util.fileMd5(new File(videoInfo.getFilePath()));

			videoInfo.setFileName(file.getName());
			videoInfo.setFileByteSize(file.length() + "");
			videoInfo.setMd5(md5);
			videoInfo.setTitle(uploadInfo.getTitle());
			videoInfo.setFirstOrResume("1");

		}
		return videoInfo;
	}

	/**
	 * 获取上传进度
	 * @param videoInfo
	 * @param userId
	 * @return 返回一个相对于文件开头的进度的值
	 */
	public static long getFileRangeFromServer(VideoInfo videoInfo, String userId) {
		RangeRequester rangeRequester = new RangeRequester(videoInfo, userId);
		long range = rangeRequester.getRange();
		return range;
	}

}
