package com.quasator.cclib.httplib;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名的请求参数
 */
public final class QueryStringUtil {

	/**
	 * 按参数名排序、值去空格并以UTF-8编码的请求参数，加上 time 和以 apiKey 为 salt 的 MD5 签名 hash
	 */
	public static String createHashedQueryString(Map<String, String> map,
			long time, String apiKey) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
				if (entry.getValue() != null) {
					query.append(entry.getKey().trim()).append('=')
							.append(URLEncoder.encode(entry.getValue().trim(), "UTF-8")).append('&');
				}
			}
			query.append("time=").append(time);
			byte[] hash = MessageDigest.getInstance("MD5").digest(
					(query + "&salt=" + apiKey).getBytes("UTF-8"));
			return query + "&hash=" + String.format("%032x", new BigInteger(1, hash));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
