/*
 * Turns bytes into uppercase two-digit hex, padding values below 16: the bytes {10, -1} give
 * "0AFF", and a null array gives null.
 */
package com.quasator.upload;

/**
 * MD5算法的时候转化为16进制字符串
 * 
 * 
 */
final class HexUtil {

	public static String toHex(byte buffer[]) {
		if (buffer == null)
			return null;
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			String hexString = Integer.toHexString(buffer[i] & 0xff);
			if (hexString.length() == 1) {
				stringBuilder.append("0" + hexString);
			} else {
				stringBuilder.append(hexString);
			}
		}
		return stringBuilder.toString().toUpperCase();
	}
}
