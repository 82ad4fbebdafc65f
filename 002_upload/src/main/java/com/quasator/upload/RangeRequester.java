/*
 * Asks the upload server how many bytes of a video it already holds. getRange builds an 11-field
 * UTF-8 form from the VideoInfo and user id, POSTs it to the server's checkupload servlet with a
 * fresh HttpClient, and parses the whole reply body as a long. Any transport failure, empty body
 * or non-numeric body becomes UNKNOW_ERROE. Callers can therefore treat every negative result as
 * an error code and every non-negative one as a byte offset.
 */
package com.quasator.upload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RangeRequester {
	// 上传失败
	public static final int FINAL_FAIL = -1;
	// 服务器内部错误
	public static final int INTERNAL_ERROR = -2;
	// 无效的参数
	public static final int INVALID_PARAM = -3;
	// 最终成功
	public static final int FINAL_SUCCESS = -4;
	// 重复视频id
	public static final int DUPLICATE_VID = -5;
	/**
	 * Returned for network errors and for a reply that is missing or not a number.
	 */
	public static final int UNKNOW_ERROE = -6;
	private static final String RANGE_REQUEST_URL = "servlet/checkupload";

	private VideoInfo videoInfo;
	private String uid;

	public RangeRequester(VideoInfo videoInfo, String uid) {
		this.videoInfo = videoInfo;
		this.uid = uid;
	}

	/**
	 * @description 获得上传进度
	 */
	public long getRange() {

		HttpClient client = new DefaultHttpClient();
		UrlEncodedFormEntity entity = getEntity(getParams());
		HttpPost httpPost = createHttpPost(entity);
		ResponseHandler<byte[]> handler = getResponseHandler();
		byte[] response = null;
		try {
			response = client.execute(httpPost, handler);
		} catch (ClientProtocolException e) {
			return UNKNOW_ERROE;
		} catch (IOException e) {
			return UNKNOW_ERROE;
		} finally {
			// Shuts the connection manager down whether the request succeeded or threw, since each
			// call creates its own client.
			client.getConnectionManager().shutdown();
		}

		return parseLong(response);
	}

	private long parseLong(byte[] response) {
		String res = response == null ? null : new String(response);
		if (res == null || "".equals(res)) {
			return UNKNOW_ERROE;
		}

		try {
			// The body must be plain decimal text: "1024" yields 1024, while "abc" yields -6.
			return Long.parseLong(res);
		} catch (NumberFormatException e) {
			return UNKNOW_ERROE;
		}
	}

	private ResponseHandler<byte[]> getResponseHandler() {
		ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {

			@Override
			public byte[] handleResponse(HttpResponse res)
					throws ClientProtocolException, IOException {
				HttpEntity resEntity = res.getEntity();
				// A reply without a body yields null, which parseLong maps to UNKNOW_ERROE.
				if (resEntity != null) {
					return EntityUtils.toByteArray(resEntity);
				}
				return null;
			}
		};
		return handler;
	}

	private HttpPost createHttpPost(UrlEncodedFormEntity entity) {
		// The server value is joined directly to the servlet path, so it must end with a slash for
		// the URL to be well formed.
		HttpPost httpPost = new HttpPost(videoInfo.getServer()
				+ RangeRequester.RANGE_REQUEST_URL);
		httpPost.setEntity(entity);
		return httpPost;
	}

	private UrlEncodedFormEntity getEntity(List<NameValuePair> params) {

		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return entity;

	}

	private List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ccvid", videoInfo.getVideoId()));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("domain", videoInfo.getServer()));
		params.add(new BasicNameValuePair("servicetype", videoInfo
				.getServicetype()));
		params.add(new BasicNameValuePair("createtime", videoInfo
				.getStartDate()));
		params.add(new BasicNameValuePair("priority", videoInfo.getPriority()));
		params.add(new BasicNameValuePair("filename", videoInfo.getFileName()));
		params.add(new BasicNameValuePair("encodetype", videoInfo
				.getEncodetype()));
		// This is "1" after SparkAPI.getVideoInfo and "2" after CCVideoUploader.resumeUpload.
		params.add(new BasicNameValuePair("first", videoInfo
				.getFirstOrResume()));
		params.add(new BasicNameValuePair("md5", videoInfo.getMd5()));
		params.add(new BasicNameValuePair("filesize", videoInfo
				.getFileByteSize()));
		return params;
	}

}
