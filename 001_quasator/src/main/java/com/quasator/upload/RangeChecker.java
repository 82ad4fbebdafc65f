/*
 * Asks the upload server how many bytes of a video it already holds. getRange posts the video's
 * server fields and the local file's name, size and MD5 as a UTF-8 form to the checkupload servlet
 * on the server named in VideoInfo. It collects the reply body through ResponseBodyHandler and
 * parses it as a decimal count. Any failure in form encoding, transport, or an empty or
 * non-numeric body comes back as -6, which FileUploader.resume treats as a failed attempt.
 */
package com.quasator.upload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 断点求取
 * 
 *
 */

final class RangeChecker {

	private VideoInfo videoInfo;
	private String userId;

	public RangeChecker(VideoInfo videoInfo, String userId) {
		this.videoInfo = videoInfo;
		this.userId = userId;
	}

	public final long getRange() {

		// A new client is created for each call, and its connection manager is shut down in the
		// finally block, so no connection outlives this check.
		HttpClient httpClient = new DefaultHttpClient();
		byte[] data;
		long range = 0L;
		StringBuilder checkUrl = new StringBuilder();
		checkUrl.append(videoInfo.getServer()).append("servlet/checkupload");
		HttpPost httpPost = new HttpPost(checkUrl.toString());

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ccvid", videoInfo.getVideoId()));
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("domain", videoInfo.getServer()));
		params.add(new BasicNameValuePair("servicetype",
				videoInfo.getServicetype()));
		params.add(new BasicNameValuePair("createtime",
				videoInfo.getStartDate()));
		params.add(new BasicNameValuePair("priority", videoInfo.getPriority()));
		params.add(new BasicNameValuePair("filename", videoInfo.getFileName()));
		params.add(new BasicNameValuePair("encodetype", videoInfo
				.getEncodetype()));
		// Carries FIRST_UPLOAD after a fresh validation, or RESUME_UPLOAD when
		// CCVideoUploader.upload resumes.
		params.add(new BasicNameValuePair("first", videoInfo
				.getFirstOrResume()));
		params.add(new BasicNameValuePair("md5", videoInfo.getMd5()));
		params.add(new BasicNameValuePair("filesize", videoInfo
				.getFileByteSize()));
		params.add(new BasicNameValuePair("iscrop", "1"));

		UrlEncodedFormEntity entity = buildEntity(params);

		if (entity == null) {
			return -6L;
		}

		httpPost.setEntity(entity);

		ResponseBodyHandler responseHandler = new ResponseBodyHandler(this);

		try {
			data = httpClient.execute(httpPost, responseHandler);
		} catch (ClientProtocolException e) {
			return -6L;
		} catch (IOException e) {
			return -6L;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		range = parseRange(data);

		return range;
	}

	private static long parseRange(byte[] data) {
		// A null body, from a response with no entity, is treated like an empty one. "2048" gives
		// 2048, while "", "abc" or "2048\n" give -6 because parseLong rejects them.
		String rangeStr = data == null ? "" : new String(data);
		if("".equals(rangeStr)){
			return -6L;
		}else{
			try{
				return Long.parseLong(rangeStr);
			}catch(NumberFormatException e){
				return -6L;
			}
		}
	}

	private static UrlEncodedFormEntity buildEntity(
			List<NameValuePair> valuePairs) {

		UrlEncodedFormEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(valuePairs, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return entity;
	}

}
