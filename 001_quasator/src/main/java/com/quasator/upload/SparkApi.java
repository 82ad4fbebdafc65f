/*
 * Validates a new upload with the server. validateUpload builds a signed GET query from the user
 * ID, title, description and tag, and adds the file name, size and notify URL. It parses the XML
 * reply into a VideoInfo holding the video ID, server address and encoding fields. The signature
 * uses a timestamp from the server's clock endpoint, falling back to the device clock, with the
 * API key as salt. It returns null when the request or XML parsing fails, and a VideoInfo with
 * error set when the reply has an error element.
 */
package com.quasator.upload;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * Spark的API
 * 
 * 
 */
final class SparkApi {

	public static VideoInfo validateUpload(String fileName, String fileSize,
			String userId, String title, String description, String tag,
			String apiKey, String notifyUrl) {
		// A server time of 0 means the clock request failed, so the device's seconds since the
		// epoch are used instead.
		long time = getServerTime();
		if (0 == time) {
			time = System.currentTimeMillis() / 1000;
		}

		VideoInfo videoInfo = null;
		Map<String, String> params = new HashMap<String, String>();
		// userId must be non-null because it is trimmed; a null title, description or tag is
		// simply left out of the query by buildQuery.
		params.put("userid", userId.trim());
		params.put("title", title);
		params.put("description", description);
		params.put("tag", tag);
		// TreeMap sorts the keys alphabetically, so the query reads, for example,
		// "description=d&tag=t&title=x&userid=42".
		String query = HttpUtil.buildQuery(new TreeMap<String, String>(params));

		// 用apiKey作为salt对参数签名
		String signedQuery;
		if (query == null) {
			signedQuery = null;
		} else {
			// The hash is the lowercase MD5 of query&time=T&salt=apiKey. Lowercasing is needed
			// because HexUtil gives uppercase. The salt part is replaced by hash=..., so apiKey
			// itself is not in the URL.
			String hash = Md5Util.md5(String.format("%s&time=%d&salt=%s", query, time, apiKey)).toLowerCase();
			signedQuery = String.format("%s&time=%d&hash=%s", query, time, hash);
		}
		String httpApi = new StringBuilder("http://spark.bokecc.com/api/uploadvalidate?").append(signedQuery)
				.append("&filename=").append(encode(fileName))
				.append("&filesize=").append(fileSize)
				.append("&videouploadtype=10").append("&client_type=2")
				.append("&notify_url=").append(notifyUrl == null ? null : encode(notifyUrl)).toString();
		String httpResponse = HttpUtil.httpGet(httpApi);

		if (httpResponse == null) {
			return null;
		}
		Log.i("document", httpResponse);
		try {
			videoInfo = parseVideoInfo(httpResponse);
		} catch (XmlPullParserException e) {
			Log.i("SparkAPI", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.i("SparkAPI", e.getMessage());
			return null;
		}
		return videoInfo;
	}

	private static VideoInfo parseVideoInfo(String result)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(result));
		// 获得事件的类型
		int eventType = parser.getEventType();
		VideoInfo videoInfo = new VideoInfo();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// The first error element ends parsing at once, so any elements after it are not
				// read.
				if ("error".equals(parser.getName())) {
					// 如果xml表示有错误直接返回
					videoInfo.setError(parser.nextText());
					return videoInfo;
				}
				if ("videoid".equals(parser.getName())) {
					videoInfo.setVideoId(parser.nextText());
				}
				if ("createtime".equals(parser.getName())) {
					videoInfo.setStartDate(parser.nextText());
				}

				if ("servicetype".equals(parser.getName())) {
					videoInfo.setServicetype(parser.nextText());
				}

				if ("priority".equals(parser.getName())) {
					videoInfo.setPriority(parser.nextText());
				}

				if ("encodetype".equals(parser.getName())) {
					videoInfo.setEncodetype(parser.nextText());
				}

				if ("server".equals(parser.getName())) {
					videoInfo.setServer(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return videoInfo;

	}

	private static String encode(String value) {
		// Returns an empty string if UTF-8 encoding is unavailable.
		String encoded = "";
		try {
			encoded = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i("SparkAPI", e.getMessage());
		}
		return encoded;
	}

	private static long getServerTime() {
		long time = 0;
		String timeUrl = "http://spark.bokecc.com/api/system/localtime?format=json";
		String result = HttpUtil.httpGet(timeUrl);
		// Expects JSON with a system object holding a numeric time; a failed request or malformed
		// JSON leaves 0.
		if (result != null && !"".equals(result)) {
			try {
				JSONObject root = new JSONObject(result);
				JSONObject timeInfo = (JSONObject) root.get("system");
				time = timeInfo.getLong("time");
			} catch (JSONException e) {
				Log.i("SparkAPI", "server is error :" + e.getMessage());
				time = 0;
			}
		}

		return time;

	}
}
