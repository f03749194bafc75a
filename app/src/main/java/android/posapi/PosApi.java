/*
 * Wraps a native POS device library as a process-wide singleton: the native methods send commands
 * to the device, and public callback methods take its replies. commStatusCallback packs each reply
 * into a Message for callbackHandler, which runs on the Looper of the thread that created the
 * instance, and disposeComm then routes the reply by its command flag to the matching typed
 * listener, or to OnCommEventListener when no case matches. Firmware and font progress take the
 * same path into disposeDeviceUpdate and disposeFontUpdate. Every listener is a single replaceable
 * field except serial listeners, which are kept in a list. Some replies are also broadcast through
 * PosBroadcastSender with the stored Context.
 */
package android.posapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PosApi {
	
	public static final String ACTION_POS_KEY_EVENT			= "cn.ismart1.pos.keyEvent";
	public static final String ACTION_POS_SWIPING_CARD		= "cn.ismart1.pos.swipingCard";
	public static final String ACTION_POS_COMM_STATUS		= "cn.ismart1.pos.commStatus";
	public static final String ACTION_POS_GET_STATUS		= "cn.ismart1.pos.status";
	public static final String ACTION_POS_UPDATE_STATUS		= "cn.ismart1.pos.update";
	public static final String ACTION_POS_UPDATE_FONTS_STATUS		= "cn.ismart1.pos.update.fonts";
	
	
	public static final String PRODUCT_MODEL_IMA80M01		= "ima80m01";
	public static final String PRODUCT_MODEL_IMA128			= "ima128";
	public static final String PRODUCT_MODEL_IPM01			= "ipm01";
	public static final String PRODUCT_MODEL_IMA3507		= "ima3507";
	public static final String PRODUCT_MODEL_IMA3511		= "ima3511";
	public static final String PRODUCT_MODEL_IPM351			= "ipm351";
	public static final String PRODUCT_MODEL_IPM122			= "ipm122";
	
	
	
	
	public static final String KEY_KEY_VALUE				= "keyValue";
	public static final String KEY_SWIPING_CARD_TRACK1		= "track1";
	public static final String KEY_SWIPING_CARD_TRACK2		= "track2";
	public static final String KEY_SWIPING_CARD_TRACK3		= "track3";
	public static final String KEY_SWIPING_CARD_NO			= "cardNo";
	public static final String KEY_CMD_DATA_BUFFER			= "buffer";
	public static final String KEY_CMD_DATA_LENGTH			= "length";
	public static final String KEY_CMD_FLAG					= "cmdFlag";
	public static final String KEY_CMD_STATUS				= "status";
	public static final String KEY_POS_STATUS				= "posStatus";
	public static final String KEY_POS_UPDATE_PROGRESS		= "progress";
	public static final String KEY_POS_FIRMWARE				= "firmware";
	public static final String KEY_POS_SERIALNO				= "serialNo";
	
	/**
	 * State codes read by the update dispatchers: disposeDeviceUpdate maps 1 to 4 onto start,
	 * progress, finish and failure, while disposeFontUpdate uses only 1 and 2 and treats a literal
	 * -1 as failure.
	 */
	public static final int MSG_UPDATE_CALLBACK_ON_START	= 1;
	public static final int MSG_UPDATE_CALLBACK_ON_PROGRESS	= 2;
	public static final int MSG_UPDATE_CALLBACK_ON_SUCCESS	= 3;
	public static final int MSG_UPDATE_CALLBACK_ON_FAIL		= 4;
	
	/**
	 * State values in comm replies.
	 */
	public static final int COMM_STATUS_FAILED				= 0;
	/**
	 * disposeComm compares against SUCCESS for swipe, status, RFIC search and M1 search replies; a
	 * swipe reply with CANCEL produces no callback at all.
	 */
	public static final int COMM_STATUS_SUCCESS				= 1;
	public static final int COMM_STATUS_TIMEOUT				= 2;
	public static final int COMM_STATUS_CANCEL				= 3;
	
	public static final int ERR_MCU_CONNECT_FAILED			= -1;
	public static final int ERR_SYNC_BAUDRATE_FAILED		= -2;
	public static final int ERR_ERASE_FLASH_FAILED			= -3;
	public static final int ERR_WRITE_FLASH_FAILED			= -4;
	
	/**
	 * Print reply states for text and picture commands; note that 0 means success here, while in
	 * the COMM_STATUS set 0 means failure, so a state value must be read according to its command.
	 */
	public static final int ERR_POS_PRINT_SUCC				= 0;
	public static final int ERR_POS_PRINT_NO_PAPER			= 1;
	public static final int ERR_POS_PRINT_FAILED			= 2;
	public static final int ERR_POS_PRINT_VOLTAGE_LOW		= 3;
	public static final int ERR_POS_PRINT_VOLTAGE_HIGH		= 4;
	
	
	
	public static final int GPIO_MODE_OUT					= 0;
	public static final int GPIO_MODE_IN					= 1;
	public static final int GPIO_MODE_FLICKER				= 2;
	
	public static final int GPIO_LEVEL_LOW					= 0;
	public static final int GPIO_LEVEL_HIGH					= 1;
	
	
	/**
	 * Command flags; disposeComm switches on each reply's cmdFlag using these values, and flags
	 * with no case there, such as POS_INIT or POS_EXPAND_SERIAL1, go to OnCommEventListener.
	 */
	public static final int POS_INIT						= 0x00;
	public static final int POS_GET_STATUS					= 0x01;
	public static final int POS_SWIPING_CARD				= 0x02;
	public static final int POS_IC_RESET					= 0x03;
	public static final int POS_IC_CLOSE					= 0x04;
	public static final int POS_IC_CMD						= 0x05;
	public static final int POS_PSAM_RESET					= 0x06;
	public static final int POS_PSAM_CLOSE					= 0x07;
	public static final int POS_PSAM_CMD					= 0x08;
	public static final int POS_RECEIVE_KEY					= 0x09;
	public static final int POS_INPUT_PASSWORD				= 0x0A;
	public static final int POS_PRINT_TEXT					= 0x0B;
	public static final int POS_PRINT_PICTURE				= 0x0C;
	public static final int POS_PRINT_BARCODE				= 0x0D;
	public static final int POS_EXPAND_SERIAL1				= 0x0E;
	public static final int POS_EXPAND_SERIAL2				= 0x0F;
	public static final int POS_EXPAND_SERIAL3				= 0x14;
	public static final int POS_EXPAND_SERIAL4				= 0x15;
	
	/**
	 * SERIAL_INIT replies reach every listener in onSerialEventListenerList through onInit;
	 * SERIAL_CLOSE has no case in disposeComm and goes to the generic listener.
	 */
	public static final int POS_EXPAND_SERIAL_INIT			= 0x16;
	public static final int POS_EXPAND_SERIAL_CLOSE			= 0x17;
	public static final int POS_EXPAND_SERIAL5				= 0x18;
	
	
	/**
	 * A POS_EXPAND_CAN reply carries received data and goes to onReceived; the INIT, CLOSE and CMD
	 * replies pass only their state.
	 */
	public static final int POS_EXPAND_CAN					= 0x1F;
	public static final int POS_EXPAND_CAN_INIT				= 0x20;
	public static final int POS_EXPAND_CAN_CLOSE			= 0x21;
	public static final int POS_EXPAND_CAN_CMD				= 0x22;
	

	public static final int POS_RFIC_SEARCH					= 0x23;
	public static final int POS_RFIC_SELECT					= 0x24;
	public static final int POS_RFIC_CMD					= 0x25;
	public static final int POS_RFIC_CLOSE					= 0x26;
	
	public static final int POS_M1_SEARCH					= 0x27;
	public static final int POS_M1_AUTH						= 0x28;
	public static final int POS_M1_READ						= 0x29;
	public static final int POS_M1_WRITE					= 0x2A;
	public static final int POS_M1_EXIT						= 0x2B;
	
	public static final int POS_PRINT_GET_STATE				= 0x2C;
	public static final int POS_PRINT_SETTING				= 0x2D;
	
	public static final int POS_TEMPERATRUE					= 0x2E;
	public static final int POS_DOOR_STATE					= 0x41;
	
	
	public static final int POS_EXPAND_SERIAL6				= 0x2F;
	public static final int POS_LED= 0x13;
	
	public static final int POS_GPIO						= 0x12;
	public static final int POS_BARCODE_INIT				= 0x19;
	public static final int POS_BARCODE_CONFIG				= 0x1A;
	public static final int POS_BARCODE_RESET				= 0x1B;
	public static final int POS_BARCODE_SET_OUTPUT			= 0x1C;
	public static final int POS_BARCODE_CLOSE				= 0x1D;
	
	
	/**内存卡指令**/
	public static final int POS_MEMORY_CARD_SELCET 	= 0x32;	//内存卡选择
	public static final int POS_MEMORY_CARD_RESET 	= 0x33 ; //内存卡复位
	public static final int POS_MEMORY_CARD_AUTH 	= 0x34 ; //内存卡认证
	public static final int POS_MEMORY_CARD_READ 	= 0x35;	 //内存卡读
	public static final int POS_MEMORY_CARD_WRITE 	= 0x36;	 //内存卡写
	public static final int POS_MEMORY_CARD_MODIFYPASSWORD 	= 0x37;	 //修改内存卡密码
	public static final int POS_MEMORY_CARD_CLOSE = 0x38;	 //关闭内存卡
	public static final int POS_MEMORY_CARD_READERROR  = 0x39;	 //读错误标志
	public static final int POS_MEMORY_CARD_READ_PROTECT_DATA= 0x3A;
	public static final int POS_MEMORY_CARD_WRITE_PROTECT_DATA= 0x3B;
	public static final int POS_MEMORY_CARD_READ_PROTECT_DATA_BIT= 0x3C;
	public static final int POS_MEMORY_CARD_WRITE_PROTECT_DATA_BIT= 0x3D;
	/**
	 * These three reuse the values of POS_MEMORY_CARD_CLOSE, READERROR and READ_PROTECT_DATA, so
	 * in disposeComm a reply with 0x38 or 0x39 is handled as memory-card close or read-error
	 * count, and 0x3A, which has no case, goes to the generic listener.
	 */
	public static final int POS_Memory_CARD_GET_TYPE= 0x38;
	public static final int POS_Memory_CARD_READ= 0x39;
	public static final int POS_Memory_CARD_WRITE= 0x3A;
	
	
	/**
	 * Same values as POS_MEMORY_CARD_READ, WRITE and MODIFYPASSWORD, so replies carrying these
	 * flags are delivered to OnMemoryCardEventListener and not to the IC listener.
	 */
	public static final int POS_IC_RESET_EX					= 0x35;
	public static final int POS_IC_CLOSE_EX					= 0x36;
	public static final int POS_IC_CMD_EX					= 0x37;
	
	
	
	/**
	 * Message.what codes passed only between the public callback methods and callbackHandler.
	 */
	private static final int MSG_COMM_CALLBACK				= 17;
	private static final int MSG_DEVICE_UPDATE_CALLBACK		= 18;
	private static final int MSG_DEVICE_FONT_UPDATE			= 19;
	
	
	/**
	 * Context from the first getInstance call; it is handed to PosBroadcastSender with each
	 * broadcast.
	 */
	private Context context;
	private static PosApi instace						= null;
	private static final String TAG						= "PosSDK";
	/**
	 * Gates only logD and logE; the Log calls in getInstance and commStatusCallback run
	 * regardless.
	 */
	private boolean isDebug 							= false;
	private String mCurDev								= "";
	
	private OnM1CardEventListener onM1CardEventListener = null;
	private OnRficEventListener onRficEventListener	 	= null;
	private OnIcPasmEventListener onIcPasmEventListener = null;
	private OnCanEventListener onCanEventListener 		= null;
	private OnPrintEventListener onPrintEventListener 	= null;
	private OnDeviceUpdateListener onDeviceUpdateListener = null;
	private OnSwipingListener onSwipingListener 		= null;
	private OnCommEventListener onCommEventListener 	= null;
	/**
	 * Unlike the other listeners, serial listeners accumulate: each setOnSerialEventListener call
	 * appends, duplicates included, and every entry receives each serial reply.
	 */
	private List<OnSerialEventListener> onSerialEventListenerList	= new ArrayList<OnSerialEventListener>();
	private OnTDSensorChangeListener onTDSensorChangeListener = null;
	private OnDeviceStateListener onDeviceStateListener = null;
	private OnMemoryCardEventListener onMemoryCardEventListener = null;
	
	
	/**
	 * Private so the instance comes only from getInstance; construction also creates
	 * callbackHandler, which binds to the Looper of the constructing thread, so the first
	 * getInstance call needs a thread that has one.
	 */
	private PosApi(Context context) {
		this.context = context;
	}
	
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	/**
	 * Synchronized so two threads cannot create two instances; the Context given on later calls is
	 * ignored and the first one is kept.
	 */
	public synchronized static PosApi getInstance(Context context) {
		if (instace == null) {
			instace = new PosApi(context);
			Log.d(TAG, "PosApi---> instance==null");
		}
		return instace;
	}
	
	public void setOnTDSensorChangeListener(OnTDSensorChangeListener listener) {
		onTDSensorChangeListener = listener;
	}
	
	public void setOnComEventListener(OnCommEventListener listener) {
		onCommEventListener = listener;
	}
	
	public void setOnM1CardEventListener(OnM1CardEventListener listener) {
		onM1CardEventListener
				= listener;
	}
	
	public void setOnRficEventListener(OnRficEventListener listener) {
		onRficEventListener = listener;
	}
	
	public void setOnIcPasmEventListener(OnIcPasmEventListener listener) {
		onIcPasmEventListener = listener;
	}
	
	public void setOnCanEventListener(OnCanEventListener listener) {
		onCanEventListener = listener;
	}
	public void setOnDeviceUpdateListener(OnDeviceUpdateListener listener) {
		onDeviceUpdateListener = listener;
	}
	public void setOnPrintEventListener(OnPrintEventListener listener) {
		onPrintEventListener = listener;
	}
	
	public void setOnSwipingListener(OnSwipingListener listener) {
		onSwipingListener = listener;
	}
	
	/**
	 * Appends without a duplicate check, so adding the same listener twice makes it receive each
	 * serial reply twice; a null argument throws NullPointerException at the toString call even
	 * with debug off, because the string is built before logD runs.
	 */
	public void setOnSerialEventListener(OnSerialEventListener listener) {
		onSerialEventListenerList.add(listener);
		logD("add OnSerialEventListener"+listener.toString());
	}
	
	/**
	 * Compares by identity and removes every matching entry; the i-- after removal keeps the loop
	 * on the element that shifted into slot i, so adjacent duplicates are all removed.
	 */
	public void removeOnSerialEventListener(OnSerialEventListener listener) {
		
		logD("Remove OnSerialEventListener -->src "+listener.toString());
		for(int i=0;i<onSerialEventListenerList.size();i++) {
			if(onSerialEventListenerList.get(i) == listener){
				
				logD("Remove OnSerialEventListener -->"+ onSerialEventListenerList.get(i).toString());
				
				onSerialEventListenerList.remove(i--);
			}
		}
		logD("Remove OnSerialEventListener -->size："+onSerialEventListenerList.size());
		
	}
	
	public OnDeviceStateListener getOnDeviceStateListener() {
		return onDeviceStateListener;
	}

	public void setOnDeviceStateListener(OnDeviceStateListener listener) {
		this.onDeviceStateListener = listener;
	}
	
	
	
	
	public void setOnMemoryCardEventListener(OnMemoryCardEventListener listener) {
		this.onMemoryCardEventListener = listener;
	}
	
	
	/**
	 * Clears only the first field, in the order checked, that holds the same object and returns
	 * true; a listener set in two roles needs two calls. A null argument matches the first field
	 * that is still null and also returns true. The temperature listener and the serial list are
	 * not among the fields checked.
	 */
	public boolean removeEventListener(Object obj) {
		if (obj == onCanEventListener) {
			onCanEventListener = null;
			return true;
		}
		else if (obj == onPrintEventListener) {
			onPrintEventListener = null;
			return true;
		}
		else if (obj == onIcPasmEventListener) {
			onIcPasmEventListener = null;
			return true;
		}
		else if (obj == onM1CardEventListener) {
			onM1CardEventListener = null;
			return true;
		}
		else if (obj == onDeviceUpdateListener) {
			onDeviceUpdateListener = null;
			return true;
		}
		else if (obj == onRficEventListener) {
			onRficEventListener = null;
			return true;
		}
		else if (obj == onSwipingListener) {
			onSwipingListener = null;
			return true;
		}
		else if (obj == onCommEventListener) {
			onCommEventListener = null;
			return true;
		}
		else if (obj == onDeviceStateListener) {
			onDeviceStateListener = null;
			return true;
		}
		else if (obj == onMemoryCardEventListener) {
			onMemoryCardEventListener = null;
			return true;
		}
		return false;
	}
	
	
	
	
	static {
		// Runs when the class initializes, so the library is loaded before any native method below
		// can be called.
		System.loadLibrary("PosApi");
	}
	
	/**
	 * Native methods bound to the library loaded above; the int each returns comes from that
	 * library and this class does not inspect it.
	 */
	public native int initPosDev(String devPath);
	public native int initDeviceEx(String devPath);
	public native int closeDev();
	public native int resetDev(String devPath);
	public native String getLibVersion();
	public native String getUpdaterVersion();
	public native int updateDev(byte[] data, int cmdId);
	public native int updateDevice(String version, byte[] data, int cmdId);
	public native int barcodeInit(int mode);
	public native int barcodeConfig(int mode, int value1, int value2, int value3);
	public native int barcodeReset();
	public native int barcodeSetting(int mode, int value);
	public native int barcodeTrigger();
	public native int barcodeOutput(int mode);
	public native int barcodeClose();
	public native int getDevStatus();
	public native int sendKeyCmd(int keyId);
	public native int swipingCard(int cardId, int value1, int value2);
	public native int icReset(int cardId);
	public native int icClose(int cardId);
	public native int icCmd(byte[] cmd, int len);
	public native int resetPsam(int psamId, int value);
	public native int closePsam(int psamId);
	public native int psamCmd(int psamId, byte[] cmd, int len);
	public native int extendSerialInit(int serialId, int baudrate, int byteLen, int stopFlag, int chkFlag, int flag);
	public native int extendSerialCmd (int CmdId, byte[] cmd, int CmdLen);
	public native int extendSerialClose(int serialId);
	public native int canInit(int baudrate);
	public native int canCmd(int canId, byte[] cmd, int len);
	public native int canClose();
	public native int printText(int CmdId, byte[] text, int length);
	public native int printImage(int x, int y,int width, int height,byte[]imageData);
	public native int gpioControl(byte action, int posId, int value);
	public native int ledNumber(byte[] data, int CmdId);
	
	public native int doorCheck();
	public native int doorOpen(int curtime);
	
	
	
	public native int printBarcode1D(int codeBarNo,int codeBarWidth,int codeBarHeight,int codeBarFontMod,
									 int codeBarPos,byte[] text);
	
	public native int printBarcode2D(int codeBarNo,byte[] text);
	public native int printerGetState(int value);
	public native int printerSetting(int type,int value);
	public native int m1Search(int type);
	public native int m1Auth(int blockNo,int type,byte[]key);
	public native int m1Read(int cmdFlag);
	public native int m1Write(int blockNo,byte[]data);
	public native int m1Exit(int cmdFlag);
	public native int rficSearch(int cmdFlag);
	public native int rficSelect(int uid);
	public native int rficCmd(byte[] data, int len);
	public native int rficClose(int cmdFlag);
	public native int memorycardSelect(byte type);
	public native int memorycardReset();
	public native int memorycardAuth(byte[]passwordData,int Len);
	public native int memorycardRead(int address,int Len);
	public native int memorycardWrite(int address,byte[]data,int Len);
	public native int memorycardModifyPassword(byte[]passwordData,int Len);
	public native int memorycardClose();
	public native int memorycardReadErrorCount();
	public native int updateFonts(byte[] version, int cmdId);
	public native int getTemperatureHumidity();
	public native int flashErase(int offset, int length);
	public native int flashWrite(int offset, byte[] data, int length);
	public native int flashCheckSum(int offset, int length);
	
	public native int readoutUnprotect();
	public native int writeUnportect();
	
	
	/**
	 * Called by disposeComm for POS_TEMPERATRUE replies; a value the reply is too short to contain
	 * is passed as 0.
	 */
	public interface OnTDSensorChangeListener {
		abstract void onChange(float temperature, float humidity);
	}
	
	public interface OnCommEventListener {
		abstract void onCommState(int cmdFlag, int state, byte[] resp, int respLen);
	}
	
	public interface OnM1CardEventListener {
		abstract void onSearch(int state, String searchCardNo);
		abstract void onAuth(int state);
		abstract void onRead(int state, byte buffer[], int bufferLen);
		abstract void onWrite(int state);
		abstract void onExit(int state);
		abstract void onInit(int state);
	}
	
	public interface OnRficEventListener {
		abstract void onSearch(int state, String cardNo);
		abstract void onSelect(int state);
		abstract void onCmd(int state, byte[] resp, int respLen);
		abstract void onExit(int state);
		abstract void onInit(int state);
	}
	
	/**
	 * Receives both IC and PSAM replies, each with -1 as the card id or slot, so a caller with
	 * both in use cannot tell them apart by that argument; onApdu gets the reply state in its
	 * first parameter.
	 */
	public interface OnIcPasmEventListener {
		abstract void onReset(int state, int cardId, byte[] atr, int atrLen);
		abstract void onClose(int state, int slot);
		abstract void onApdu(int cardType, int cardId, byte[] resp, int respLen);
	}
	
	/**
	 * Shared by firmware and font updates, since both disposeDeviceUpdate and disposeFontUpdate
	 * report to this same listener.
	 */
	public interface OnDeviceUpdateListener {
		abstract void onProgress(int percent);
		abstract void onStart();
		abstract void onFinish();
		abstract void onFailed(int code);
	}
	
	public interface OnCanEventListener {
		abstract void onReceived(int canNo, byte[] data, int dataLen);
		abstract void onInit(int state);
		abstract void onClose(int state);
		abstract void onCmd(int state);
	}
	
	public interface OnPrintEventListener {
		abstract void onSuccess();
		abstract void onNoPaper();
		abstract void onFailed();
		abstract void onLowVoltage();
		abstract void onHighVoltage();
		
		abstract void onPrinterSetting(int state);
		abstract void onGetState(int state);
	}
	
	public interface OnSwipingListener {
		abstract void onSuccess(String cardNo, byte[] track1, byte[] track2, byte[] track3);
		abstract void onFailed(int errorCode);
	}
	
	/**
	 * disposeComm calls only onReceived and onInit on these listeners; serialNo is the reply's
	 * command flag, such as POS_EXPAND_SERIAL2.
	 */
	public interface OnSerialEventListener {
		abstract void onReceived(int serialNo, byte[] buffer, int bufferLen);
		abstract void onInit(int state);
		abstract void onClose(int state);
		abstract void onWrite(int state);
	}
	
	/**
	 * On success state is 1 and the five ints are bytes 0 to 4 of the reply; on failure the
	 * strings are null and every int is -1.
	 */
	public interface OnDeviceStateListener {
		abstract void OnGetState(int state, String firmware,String serialNo , int power, int remainingPower, int isCharging, int isLowPower, int keyCon);
	}
	
	public interface OnMemoryCardEventListener {
		abstract void onSelect(int state);
		abstract void onReset(int state, byte buffer[], int bufferLen);
		abstract void onAuth(int state);
		abstract void onRead(int state, byte buffer[], int bufferLen);
		abstract void onWrite(int state);
		abstract void onModifyPassword(int state);
		abstract void onClose(int state);
		abstract void onReadErrorCount(int count);
	}
	
	/**
	 * Runs on the Looper bound at construction and unpacks each Bundle under the same keys the
	 * callback methods used to fill it.
	 */
	private Handler callbackHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = null;
			switch (msg.what) {
				case MSG_DEVICE_UPDATE_CALLBACK:
					bundle = msg.getData();
					int state = bundle.getInt("state");
					int progress = bundle.getInt("progress");
					disposeDeviceUpdate(state, progress);
					break;
				case MSG_DEVICE_FONT_UPDATE:
					bundle = msg.getData();
					state = bundle.getInt("state");
					progress = bundle.getInt("progress");
					disposeFontUpdate(state, progress);
					break;
				case MSG_COMM_CALLBACK:
					bundle = msg.getData();
					// The reply is first stored into the m-prefixed fields and then passed on, so
					// those fields always hold the most recently handled reply.
					mDataLen = bundle.getInt("dataLen");
					mCmdFlag = bundle.getInt("cmdFlag");
					mData = bundle.getByteArray("data");
					mState = bundle.getInt("state");
					disposeComm(mCmdFlag, mState, mData, mDataLen);
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Last comm reply, overwritten by each MSG_COMM_CALLBACK message; -1 and null mean none has
	 * been handled yet.
	 */
	private byte[] mData = null;
	private int mCmdFlag = -1;
	private int mState = -1;
	private int mDataLen = -1;
	/**
	 * Callers need no Looper: the reply is queued to callbackHandler, so listener dispatch happens
	 * later on the handler's thread, while the broadcast below is sent at once on the calling
	 * thread. When called on the handler's own thread, the listeners run only after this method
	 * returns.
	 */
	public void commStatusCallback(int cmdFlag, int state, byte[] data, int dataLen) {
		Log.v("hello", "commStatus:"+cmdFlag+" status :"+state);
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		bundle.putInt("cmdFlag", cmdFlag);
		bundle.putInt("state", state);
		bundle.putInt("dataLen", dataLen);
		Message msg = callbackHandler.obtainMessage(MSG_COMM_CALLBACK);
		msg.setData(bundle);
		msg.sendToTarget();
		PosBroadcastSender.sendPosCommStatus(context, cmdFlag, state, data, dataLen);
	}
	
	/**
	 * Key events only produce a broadcast; no listener is invoked for them.
	 */
	public void keyEventCallback(String commandkeyValue) {
		PosBroadcastSender.sendPosKeyEvent(context, commandkeyValue);
	}
	
	/**
	 * Firmware update progress is queued for disposeDeviceUpdate only and, unlike the font
	 * variant, is not broadcast.
	 */
	public void PosUpdateStatusCallback(int update_status, int progress) {
		Bundle bundle = new Bundle();
		bundle.putInt("state", update_status);
		bundle.putInt("progress", progress);
		Message msg = callbackHandler.obtainMessage(MSG_DEVICE_UPDATE_CALLBACK);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	/**
	 * Queues font progress for disposeFontUpdate and also broadcasts it right away.
	 */
	public void PosUpdateFontsCallBack(int state, int progress) {
		logD("PosUpdateFontsCallBack:"+state+" progress :"+progress);
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		bundle.putInt("progress", progress);
		Message msg = callbackHandler.obtainMessage(MSG_DEVICE_FONT_UPDATE);
		msg.setData(bundle);
		msg.sendToTarget();
		PosBroadcastSender.sendPosUpdateFontsStatus(context, state, progress);
	}
	
	private void logD(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}
	
	private void logE(String msg) {
		if (isDebug) {
			Log.e(TAG, msg);
		}
	}
	
	/**
	 * With state 2 and progress 100 the listener gets onProgress(100) followed by onFinish();
	 * states 3 and 4 are ignored here, and -1 calls onFailed(-1).
	 */
	private void disposeFontUpdate(int state, int progress) {

		if (onDeviceUpdateListener == null) {
			return;
		}

		switch (state) {
			case MSG_UPDATE_CALLBACK_ON_START:
				onDeviceUpdateListener.onStart();
				break;
			case MSG_UPDATE_CALLBACK_ON_PROGRESS:
				onDeviceUpdateListener.onProgress(progress);
				if (progress == 100) {
					onDeviceUpdateListener.onFinish();
				}
				break;
			case -1:
				onDeviceUpdateListener.onFailed(state);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Failure reports the progress value as the error code, unlike the font path, which reports
	 * the state.
	 */
	private void disposeDeviceUpdate(int state, int progress) {

		if (onDeviceUpdateListener == null) {
			return;
		}

		switch (state) {
			case MSG_UPDATE_CALLBACK_ON_START:
				onDeviceUpdateListener.onStart();
				break;
			case MSG_UPDATE_CALLBACK_ON_PROGRESS:
				onDeviceUpdateListener.onProgress(progress);
				break;
			case MSG_UPDATE_CALLBACK_ON_SUCCESS:
				onDeviceUpdateListener.onFinish();
				break;
			case MSG_UPDATE_CALLBACK_ON_FAIL:
				onDeviceUpdateListener.onFailed(progress);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Picks a listener by cmdFlag and, for some commands, by state as well; a missing listener
	 * means the reply is dropped, except in the default branch, which reaches the generic listener
	 * whenever one is set.
	 */
	private void disposeComm(int cmdFlag, int state, byte[] data, int dataLen) {
			
		switch (cmdFlag) {
			case POS_PRINT_TEXT:
			case POS_PRINT_PICTURE:
				if (onPrintEventListener == null) {
					return;
				}
				switch (state) {
					case ERR_POS_PRINT_SUCC:
						onPrintEventListener.onSuccess();
						break;
					case ERR_POS_PRINT_NO_PAPER:
						onPrintEventListener.onNoPaper();
						break;
					case ERR_POS_PRINT_FAILED:
						onPrintEventListener.onFailed();
						break;
					case ERR_POS_PRINT_VOLTAGE_LOW:
						onPrintEventListener.onLowVoltage();
						break;
					case ERR_POS_PRINT_VOLTAGE_HIGH:
						onPrintEventListener.onHighVoltage();
						break;
					default:
						break;
				}
				break;
			// The early return means the generic listener sees this reply only when a print
			// listener is also set.
			case POS_PRINT_GET_STATE:
				if (onPrintEventListener == null) {
					return;
				}
				onPrintEventListener.onGetState(state);
				// the printer state is also passed on to the generic listener
				if (onCommEventListener == null) {
					return;
				}
				onCommEventListener.onCommState(cmdFlag, state, data, dataLen);
				break;
			// Same rule as above: without a print listener the generic listener gets nothing.
			case POS_PRINT_SETTING:
				if (onPrintEventListener == null) {
					return;
				}
				onPrintEventListener.onPrinterSetting(state);
				// the setting result is also passed on to the generic listener
				if (onCommEventListener == null) {
					return;
				}
				onCommEventListener.onCommState(cmdFlag, state, data, dataLen);
				break;
			
			// Failure calls onFailed(0), timeout calls onFailed(2), and a reply that cannot be
			// parsed calls onFailed(-2); a success reply with null data produces no callback.
			case POS_SWIPING_CARD:{
				if (onSwipingListener == null) {
					return;
				}
				switch (state) {
					case COMM_STATUS_FAILED:
						onSwipingListener.onFailed(0);
						break;
					case COMM_STATUS_SUCCESS:
						if (data == null) {
							return;
						}
						
						try {
							logD("processSwingCard : " + Conversion.Bytes2HexString(data)+ "   len:"+dataLen);
							// Buffer layout: two leading bytes skipped, then track1, track2,
							// track3 and the card number, each as a length byte followed by that
							// many bytes. For example 00 00 02 41 42 00 01 43 00 gives track1 = 41
							// 42, a null track2, track3 = 43 and a null card number.
							int index = 2;
							String cardNo = null;
							//磁道1
							int len = data[index];
							logD("processSwingCard track1Size: " + len);
							index++;
							byte[] track1 = null;
							// Length bytes are signed, so 0x80 or above reads as negative: no
							// array is built for that field, and index moves back by that amount
							// for the next one.
							if (len > 0) {
								track1 = new byte[len];
								System.arraycopy(data, index, track1, 0, track1.length);
								logD("processSwingCard track1: " + Conversion.Bytes2HexString(track1));
							}
							
							index = index + len;
							//磁道2
							len = data[index];
							logD("processSwingCard track2Size: " + len);
							index++;
							byte[] track2 = null;
							if (len > 0) {
								track2 = new byte[len];
								System.arraycopy(data, index, track2, 0, track2.length);
								logD("processSwingCard track2: " + Conversion.Bytes2HexString(track2));
							}
							
							index = index + len;
							//磁道3
							len = data[index];
							logD("processSwingCard track3Size: " + len);
							index++;
							byte[] track3 = null;
							if (len > 0) {
								track3 = new byte[len];
								System.arraycopy(data, index, track3, 0, track3.length);
								logD("processSwingCard track3: " + Conversion.Bytes2HexString(track3));
							}
							
							index = index + len;
							//cardNo
							len = data[index];
							logD("processSwingCard cardNolen: " + len);
							index++;
							if (len > 0) {
								byte[] pNo = new byte[len];
								System.arraycopy(data, index, pNo, 0, pNo.length);
								// The card number is taken from its bytes through a hex string and
								// ByteTools.AsciiStringToString.
								cardNo = ByteTools.AsciiStringToString(Conversion.Bytes2HexString(pNo));
							}

							onSwipingListener.onSuccess(cardNo, track1, track2, track3);
						} catch (Exception e) {
							e.printStackTrace();
							logE(e.getMessage());
							onSwipingListener.onFailed(-2);
						}
						break;
					case COMM_STATUS_TIMEOUT:
						onSwipingListener.onFailed(2);
						break;
					default:
						break;
				}
				break;
			}
			// IC and PSAM replies both go to onIcPasmEventListener with slot -1.
			case POS_IC_RESET:
				if (onIcPasmEventListener != null) {
					onIcPasmEventListener.onReset(state, -1, data, dataLen);
				}
				break;
			case POS_IC_CLOSE:
				if (onIcPasmEventListener != null) {
					onIcPasmEventListener.onClose(state, -1);
				}
				break;
			case POS_IC_CMD:
				if (onIcPasmEventListener != null) {
					onIcPasmEventListener.onApdu(state, -1, data, dataLen);
				}
				break;

			// Without a device-state listener the reply is dropped and not passed to the generic
			// listener.
			case POS_GET_STATUS:{
				if (onDeviceStateListener == null) {
					return;
				}
				if (state == COMM_STATUS_SUCCESS) {
					// Firmware and serial number are extracted by PosSdkTools; the fixed bytes 0
					// to 4 follow, each signed and widened to int.
					String firmware = PosSdkTools.getPosVersionFromData(data);
					
					String serialNo = PosSdkTools.getPosSerialNo(data);
					byte power = data[0];//电量
					byte remainingPower = data[1];// 剩余电量
					byte isCharging = data[2];//是否在充电
					byte isLowPower = data[3];//是否低电量
					byte keyCon = data[4];
					// On success 1 is passed instead of state, whose value here is the same.
					onDeviceStateListener.OnGetState(1, firmware, serialNo ,power,
							remainingPower,isCharging,isLowPower,keyCon);
				} else {
					onDeviceStateListener.OnGetState(state, null, null, -1, -1,-1,-1,-1);
				}
				break;
			}
			case POS_PSAM_RESET:
				if (onIcPasmEventListener != null) {
					onIcPasmEventListener.onReset(state, -1, data, dataLen);
				}
				break;
			case POS_PSAM_CLOSE:
				if (onIcPasmEventListener != null) {
					onIcPasmEventListener.onClose(state, -1);
				}
				break;
			case POS_PSAM_CMD:
				if (onIcPasmEventListener != null) {
					onIcPasmEventListener.onApdu(state, -1, data, dataLen);
				}
				break;
			// canNo receives the command flag 0x1F itself, not a CAN channel number.
			case POS_EXPAND_CAN:
				logD("POS_EXPAND_CAN "+" POS_EXPAND_CAN POS_EXPAND_CAN ");
				if (onCanEventListener != null) {
					logD("POS_EXPAND_CAN "+" onCanEventListener!=null");
					onCanEventListener.onReceived(cmdFlag, data, dataLen);
				}
				break;
			case POS_EXPAND_CAN_INIT:
				if (onCanEventListener != null) {
					onCanEventListener.onInit(state);
				}
				break;
			case POS_EXPAND_CAN_CLOSE:
				if (onCanEventListener != null) {
					onCanEventListener.onClose(state);
				}
				break;
			case POS_EXPAND_CAN_CMD:
				if (onCanEventListener != null) {
					onCanEventListener.onCmd(state);
				}
				break;
			// The card number is the hex form of the whole reply buffer.
			case POS_RFIC_SEARCH:
				if (onRficEventListener != null) {
					if (state == COMM_STATUS_SUCCESS) {
						String cardNo = Conversion.Bytes2HexString(data);
						onRficEventListener.onSearch(state, cardNo);
					} else {
						onRficEventListener.onSearch(state, null);
					}
				}
				break;
			case POS_RFIC_SELECT:
				if (onRficEventListener != null) {
					onRficEventListener.onSelect(state);
				}
				break;
			case POS_RFIC_CMD:
				if (onRficEventListener != null) {
					onRficEventListener.onCmd(state, data, dataLen);
				}
				break;
			case POS_RFIC_CLOSE:
				if (onRficEventListener != null) {
					onRficEventListener.onExit(state);
				}
				break;
			case POS_M1_SEARCH:
				if (onM1CardEventListener != null) {
					if (state == COMM_STATUS_SUCCESS) {
						String cardNo = Conversion.Bytes2HexString(data);
						onM1CardEventListener.onSearch(state, cardNo);
					} else {
						onM1CardEventListener.onSearch(state, null);
					}
				}
				break;
			case POS_M1_AUTH:
				if (onM1CardEventListener != null) {
					onM1CardEventListener.onAuth(state);
				}
				break;
			case POS_M1_READ:
				if (onM1CardEventListener != null) {
					onM1CardEventListener.onRead(state, data, dataLen);
				}
				break;
			case POS_M1_WRITE:
				if (onM1CardEventListener != null) {
					onM1CardEventListener.onWrite(state);
				}
				break;
			case POS_M1_EXIT:
				if (onM1CardEventListener != null) {
					onM1CardEventListener.onExit(state);
				}
				break;
				
				
				
			
			case POS_MEMORY_CARD_SELCET:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onSelect(state);
				}
				
				break;
			
			case POS_MEMORY_CARD_RESET:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onReset(state, data, dataLen);
				}
				break;
				
			case POS_MEMORY_CARD_AUTH:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onAuth(state);
				}
				break;
				
			case POS_MEMORY_CARD_READ:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onRead(state, data, dataLen);
				}
				break;
				
			case POS_MEMORY_CARD_WRITE:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onWrite(state);
				}
				break;
			
			case POS_MEMORY_CARD_MODIFYPASSWORD:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onModifyPassword(state);
				}
				break;
				
			case POS_MEMORY_CARD_CLOSE:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onClose(state);
				}
				
				break;
				
			// Passes the first data byte as a signed count; null or empty data throws here, and
			// nothing in this branch catches it.
			case POS_MEMORY_CARD_READERROR:
				if (onMemoryCardEventListener != null) {
					onMemoryCardEventListener.onReadErrorCount(data[0]);
				}
				break;
				
			// Each byte becomes a char, 0x0D becomes a newline and '/' becomes '.', then the first
			// five chars are read as temperature and chars 5 to 9 as humidity. For example, the
			// text 23/4556/70 becomes 23.4556.70, giving 23.45 and 56.70; a value is left at 0 if
			// the text is too short for it.
			case POS_TEMPERATRUE:
				try {
					logD("POS_TEMPERATRUE  receiver:"+Conversion.Bytes2HexString(data));
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<data.length;i++) {
						//换行
						if(data[i] == 0x0D) {
							sb.append("\n");
						}else {
							sb.append((char)data[i]);
						}
					}
					String da = sb.toString().replace('/', '.');
					logD("POS_TEMPERATRUE  receiver switch:"+da+"bufferLen:"+dataLen);
					float temperature = 0;
					float humidity = 0;
					if(da.length() > 4) {
						temperature = Float.valueOf(da.substring(0,5));
						logD("POS_TEMPERATRUE TEMPERATRUE:"+ temperature);
					}
					
					if(da.length() > 9) {
						humidity = Float.valueOf(da.substring(5,10));
						logD("POS_TEMPERATRUE Humidity:"+humidity);
					}
					if(onTDSensorChangeListener != null) {
						onTDSensorChangeListener.onChange(temperature, humidity);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logE("get temperatrue failed:"+e.getMessage());
				}
				break;
			
			
			
			// Each serial port's data goes to every registered serial listener in order of
			// registration, and each listener filters by serialNo itself.
			case POS_EXPAND_SERIAL2:{
				for(int i=0;i<onSerialEventListenerList.size();i++) {
					onSerialEventListenerList.get(i).onReceived(cmdFlag, data, dataLen);
				}
				break;
			}
			case POS_EXPAND_SERIAL3:
			case POS_EXPAND_SERIAL4:
				for(int i=0;i<onSerialEventListenerList.size();i++) {
					onSerialEventListenerList.get(i).onReceived(cmdFlag, data, dataLen);
				}
				break;
			case POS_EXPAND_SERIAL5:
				for(int i=0;i<onSerialEventListenerList.size();i++) {
					onSerialEventListenerList.get(i).onReceived(cmdFlag, data, dataLen);
				}
				break;
			case POS_EXPAND_SERIAL6:
				for(int i=0;i<onSerialEventListenerList.size();i++) {
					onSerialEventListenerList.get(i).onReceived(cmdFlag, data, dataLen);
				}
				break;
			// Only initialisation replies reach the serial list through onInit; the state is
			// passed unchanged.
			case POS_EXPAND_SERIAL_INIT:
				for(int i=0;i<onSerialEventListenerList.size();i++) {
					onSerialEventListenerList.get(i).onInit(state);
				}
				break;
			// Every flag without its own case, including the memory-card protect-data flags and
			// serial close, reaches the generic listener here.
			default:
				if (onCommEventListener == null) {
					return;
				}
				onCommEventListener.onCommState(cmdFlag, state, data, dataLen);
				break;
		}
	}
	
	
	
	

	

}
