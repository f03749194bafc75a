package android.posapi;

/**
 * Byte conversions that PosApi uses to log and read device replies.
 */
public class Conversion {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex text of the bytes, two characters a byte, no separators ("" for null).
	 */
	public static String Bytes2HexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
