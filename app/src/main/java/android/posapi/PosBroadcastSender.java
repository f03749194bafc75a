/*
 * Each method wraps one kind of device report in an Intent under one of PosApi's ACTION_POS_*
 * actions, adds the values as PosApi's KEY_* extras and sends it with context.sendBroadcast, so
 * receivers registered for those actions see what the callbacks saw. The methods keep no state and
 * may be called in any order.
 */
package android.posapi;

import android.content.Context;
import android.content.Intent;

/**
 * Re-sends what the device reports through PosApi's callbacks as broadcasts, under PosApi's
 * ACTION_POS_* actions and KEY_* extras.
 */
public class PosBroadcastSender {

	/**
	 * The buffer and its length go as separate extras and nothing here compares len with
	 * data.length, so receivers should read len instead of relying on the array size.
	 */
	public static void sendPosCommStatus(Context context, int cmdFlag, int state, byte[] data, int len) {
		Intent intent = new Intent(PosApi.ACTION_POS_COMM_STATUS);
		intent.putExtra(PosApi.KEY_CMD_FLAG, cmdFlag);
		intent.putExtra(PosApi.KEY_CMD_STATUS, state);
		intent.putExtra(PosApi.KEY_CMD_DATA_BUFFER, data);
		intent.putExtra(PosApi.KEY_CMD_DATA_LENGTH, len);
		context.sendBroadcast(intent);
	}

	public static void sendPosKeyEvent(Context context, String keyValue) {
		Intent intent = new Intent(PosApi.ACTION_POS_KEY_EVENT);
		intent.putExtra(PosApi.KEY_KEY_VALUE, keyValue);
		context.sendBroadcast(intent);
	}

	/**
	 * The state goes under KEY_CMD_STATUS, the same key sendPosCommStatus uses, so receivers tell
	 * the two apart by action.
	 */
	public static void sendPosUpdateFontsStatus(Context context, int state, int progress) {
		Intent intent = new Intent(PosApi.ACTION_POS_UPDATE_FONTS_STATUS);
		intent.putExtra(PosApi.KEY_CMD_STATUS, state);
		intent.putExtra(PosApi.KEY_POS_UPDATE_PROGRESS, progress);
		context.sendBroadcast(intent);
	}
}
