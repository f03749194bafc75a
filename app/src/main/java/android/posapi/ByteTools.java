package android.posapi;

/**
 * Text helpers for device replies.
 */
public class ByteTools {

	/**
	 * Turns hex text of ASCII bytes ("3132") back into the text it encodes ("12").
	 */
	public static String AsciiStringToString(String hex) {
		StringBuilder sb = new StringBuilder(hex.length() / 2);
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return sb.toString();
	}
}
