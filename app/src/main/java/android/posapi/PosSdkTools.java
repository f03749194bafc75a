package android.posapi;

/**
 * Reads the firmware version and serial number out of a POS_GET_STATUS reply. The reply holds
 * five status bytes (power, remaining power, charging, low power, keyCon), then the firmware
 * version and then the serial number, each as one length byte followed by that many ASCII bytes.
 */
public class PosSdkTools {

	private static final int STATUS_BYTES = 5;

	public static String getPosVersionFromData(byte[] data) {
		return readField(data, STATUS_BYTES);
	}

	public static String getPosSerialNo(byte[] data) {
		if (data == null || data.length <= STATUS_BYTES) {
			return null;
		}
		return readField(data, STATUS_BYTES + 1 + (data[STATUS_BYTES] & 0xFF));
	}

	/** The length-prefixed ASCII field at index, or null when the reply does not hold it. */
	private static String readField(byte[] data, int index) {
		if (data == null || index >= data.length) {
			return null;
		}
		int len = data[index] & 0xFF;
		if (index + 1 + len > data.length) {
			return null;
		}
		return new String(data, index + 1, len, java.nio.charset.StandardCharsets.US_ASCII);
	}
}
