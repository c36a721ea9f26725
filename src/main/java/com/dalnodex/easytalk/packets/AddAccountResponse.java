/*
 * Parses the server's reply to an account registration and routes it as a Message. The message's
 * what carries the response code, and its data carries the local id, the system id and the type.
 * If the registration screen's handler exists, it gets the message. Otherwise the service handler
 * gets it only while the "upgrade2_0To2_1" flag is set.
 */
package com.dalnodex.easytalk.packets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.RegActivity;
import com.dalnodex.easytalk.StartService;

import java.io.DataInputStream;
import java.io.IOException;

public class AddAccountResponse implements ResponsePacket {
	private int localaccid;
	private char[] id;
	private int response;
	
	public AddAccountResponse() {}
	
	public AddAccountResponse(int localaccid, char[] id, int response) {
		this.localaccid = localaccid;
		this.id = id;
		this.response = response;
	}
	
	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		this.localaccid = dis.readInt();
		// The buffer is sized by available(), but only its first bytes are used. The layout read
		// is 4 + 6 + 14 + 4 bytes.
		byte[] id = new byte[dis.available()];
		dis.read(id, 0, 6);
		// The string is built from the whole buffer. trim() strips the zero bytes after the 6
		// read, as well as any spaces.
		this.id = new String(id).trim().toCharArray();
		// The next 14 bytes are read only to skip them. The id has already been copied out.
		dis.read(id, 0, 14);
		this.response = dis.readInt();
		Log.v(TAG, "getPacket() :  this.localaccid = " + this.localaccid);
		Log.v(TAG, "getPacket() :  this.id = " + new String(this.id));
		Log.v(TAG, "getPacket() :  this.response = " + this.response);
		onAddAccountResponse(this.localaccid, new String(this.id), this.response);
	}

	private static final String TAG = "AddAccountResponse";
	/**
	 * lid is cast to int for the bundle.
	 */
	public static void onAddAccountResponse(long lid, String sid, int response) {
		Log.i("P2PLib", "localid = " + lid + " system_id = " + sid
				+ " response = " + response);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("lid", (int) lid);
		data.putString("sid", sid);
		msg.setData(data);
		msg.arg1 = 0;
		msg.what = response;
		// Added after setData, yet still sent, because the message holds the same Bundle object.
		data.putInt("type", general.TYPE_ACCOUNT_INFO);
		if (RegActivity.mhandler==null) { // RegActivity is gone: forward to the service only after an upgrade
			SharedPreferences prefs = StartService.context.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
			if (prefs.getBoolean("upgrade2_0To2_1", false)) {
				StartService.mHandler.sendMessage(msg);
				if (general.reSendAddAccTimer!=null) {
					general.reSendAddAccTimer.cancel();
					Log.v(TAG, "AddAccountResponse: onAddAccountResponse(), reSendAddAccTimer canceled ");
				}
				// Clearing the flag means that only one response is forwarded to the service after
				// an upgrade.
				prefs.edit().putBoolean("upgrade2_0To2_1", false).commit();
			}
		} else {
			RegActivity.mhandler.sendMessage(msg);
		}
	}

	public int getLocalaccid() {
		return localaccid;
	}

	public void setLocalaccid(int localaccid) {
		this.localaccid = localaccid;
	}

	public char[] getId() {
		return id;
	}

	public void setId(char[] id) {
		this.id = id;
	}

	public int getResponse() {
		return response;
	}

	public void setResponse(int response) {
		this.response = response;
	}
}
