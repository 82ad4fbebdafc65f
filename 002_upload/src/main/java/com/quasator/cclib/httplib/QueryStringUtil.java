/*
 * Builds a signed query string: the parameters are sorted by name through a TreeMap, followed by
 * time, then by the lowercase MD5 of query&time=…&salt=apiKey as hash, so the key is hashed in but
 * never sent.
 */
package com.quasator.cclib.httplib;

import com.quasator.upload.HttpUtil;
import com.quasator.upload.Md5Util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 签名的请求参数
 */
public final class QueryStringUtil {

	/**
	 * 按参数名排序的请求参数，加上 time 和以 apiKey 为 salt 的 MD5 签名 hash
	 */
	public static String createHashedQueryString(Map<String, String> map,
			long time, String apiKey) {
		String query = HttpUtil.buildQuery(new TreeMap<String, String>(map));
		String hash = Md5Util.md5(String.format("%s&time=%d&salt=%s", query, time, apiKey)).toLowerCase();
		return String.format("%s&time=%d&hash=%s", query, time, hash);
	}
}
