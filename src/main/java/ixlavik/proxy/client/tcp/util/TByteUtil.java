/*
 * Hex-encodes a byte array; negatives print unsigned, so {1, -1} gives "01FF".
 */
package ixlavik.proxy.client.tcp.util;

public class TByteUtil {

	/**
	 * 每个字节两位大写十六进制,无分隔符
	 */
	public static String getHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
