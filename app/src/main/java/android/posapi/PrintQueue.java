package android.posapi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Print side of PosApi: builds the bytes of a text job (TextData: ESC/POS size and alignment
 * commands, then the text in GBK) and, once init() has hooked it to PosApi, turns the device's
 * print replies into OnPrintListener calls. Failure states are PosApi's ERR_POS_PRINT_* values
 * (1 no paper, 2 failed, 3 voltage low, 4 voltage high).
 */
public class PrintQueue {

	public static final byte[] PARAM_TEXTSIZE_1X	= {0x1D, 0x21, 0x00};
	public static final byte[] PARAM_TEXTSIZE_2X	= {0x1D, 0x21, 0x11};
	public static final byte[] PARAM_ALIGN_LEFT		= {0x1B, 0x61, 0x00};
	public static final byte[] PARAM_ALIGN_MIDDLE	= {0x1B, 0x61, 0x01};
	public static final byte[] PARAM_ALIGN_RIGHT	= {0x1B, 0x61, 0x02};

	private static final String TEXT_CHARSET = "GBK";

	private final PosApi mPosApi;
	private OnPrintListener mListener;

	public PrintQueue(Context context, PosApi posApi) {
		mPosApi = posApi;
	}

	public void init() {
		mPosApi.setOnPrintEventListener(new PosApi.OnPrintEventListener() {
			@Override
			public void onSuccess() {
				if (mListener != null) {
					mListener.onFinish();
				}
			}

			@Override
			public void onNoPaper() {
				failed(PosApi.ERR_POS_PRINT_NO_PAPER);
			}

			@Override
			public void onFailed() {
				failed(PosApi.ERR_POS_PRINT_FAILED);
			}

			@Override
			public void onLowVoltage() {
				failed(PosApi.ERR_POS_PRINT_VOLTAGE_LOW);
			}

			@Override
			public void onHighVoltage() {
				failed(PosApi.ERR_POS_PRINT_VOLTAGE_HIGH);
			}

			@Override
			public void onPrinterSetting(int state) {
				if (mListener != null) {
					mListener.onPrinterSetting(state);
				}
			}

			@Override
			public void onGetState(int state) {
				if (mListener != null) {
					mListener.onGetState(state);
				}
			}
		});
	}

	private void failed(int state) {
		if (mListener != null) {
			mListener.onFailed(state);
		}
	}

	public void setOnPrintListener(OnPrintListener listener) {
		mListener = listener;
	}

	public interface OnPrintListener {
		void onFinish();
		void onFailed(int state);
		void onPrinterSetting(int state);
		void onGetState(int state);
	}

	/**
	 * One text job: the PARAM_* commands added, then the text.
	 */
	public class TextData {
		private final ByteArrayOutputStream mData = new ByteArrayOutputStream();

		public void addParam(byte[] param) {
			mData.write(param, 0, param.length);
		}

		public void addText(String text) {
			try {
				byte[] bytes = text.getBytes(TEXT_CHARSET);
				mData.write(bytes, 0, bytes.length);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		public byte[] getData() {
			return mData.toByteArray();
		}
	}
}
