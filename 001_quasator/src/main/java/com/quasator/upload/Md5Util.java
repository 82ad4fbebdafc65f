/*
 * MD5 helpers that return uppercase hex through HexUtil. One hashes a string's bytes in the
 * platform default charset; the other hashes a file's contents, read in 1 KB pieces.
 */
package com.quasator.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5的是通过文件产生的。
 * 
 * 
 */
public final class Md5Util {

	/**
	 * MD5算法
	 * 
	 * @param str
	 * @return
	 */
	public static String md5(String str) {
		return digest(str, "MD5");
	}

	/**
	 * 获取文件的md5
	 * 
	 * @param file
	 *            目标文件
	 * @return File's MD5
	 */
	public static String fileMd5(File file) {
		int read;
		// The result stays an empty string if the file cannot be opened or read, because every
		// exception is caught below.
		String md5 = "";
		MessageDigest digest;
		FileInputStream fileInputStream = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			fileInputStream = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			while ((read = fileInputStream.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			md5 = HexUtil.toHex(digest.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5;
	}

	private static String digest(String content, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] contentBytes = content.getBytes();
			byte[] digestBytes = md.digest(contentBytes);
			return HexUtil.toHex(digestBytes);
		} catch (NoSuchAlgorithmException e) {
			// This is the only failure path: getInstance does not recognise the algorithm name.
			return null;
		}
	}
}
