/*
 * Two helpers for plain HTTP calls. buildQuery turns a map into an encoded query string, and
 * httpGet fetches a URL and returns the whole body as one string, or null when the request fails.
 * Both catch their own exceptions, so callers only need to check for null.
 */
package com.quasator.upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * 网络接口工具类，本类实现了API网络调用部分. 本类只是简单实现了get的部分
 * 
 *
 */
public final class HttpUtil {
	
	/**
	 * 
	 * 这个是用于组装请求URL后面的参数，将Map类型的参数转换成url参数
	 */
	public static String buildQuery(Map<String, String> params) {
		if (params == null)
			return null;
		try {
			StringBuilder query = new StringBuilder();
			Set<Map.Entry<String, String>> entries = params.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				// Entries with null values are skipped, and values are trimmed and then UTF-8
				// encoded, so {title=" a b"} gives "title=a+b".
				if (entry.getValue() != null) {
					String name = entry.getKey().trim();
					String value = URLEncoder.encode(entry.getValue().trim(),
							"utf-8");
					query.append(String.format("%s=%s&", name, value));
				}
			}
			// Drops the trailing '&'. An empty map, or one holding only null values, makes
			// substring(0, -1) throw; that exception is caught and the method returns null.
			return query.substring(0, query.length() - 1);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * httpget
	 */
	public static String httpGet(String url) {
		return httpGet(url, null);
	}

	/**
	 * httpget，带请求头
	 */
	public static String httpGet(String url, Map<String, String> headers) {
		URLConnection conn = null;
		BufferedReader in = null;
		StringBuffer stringBuffer = new StringBuffer();
		try {
			conn = new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String str = null;
			// readLine strips line breaks, so a multi-line body comes back joined on one line.
			while ((str = in.readLine()) != null) {
				stringBuffer.append(str);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return stringBuffer.toString();
	}

}
