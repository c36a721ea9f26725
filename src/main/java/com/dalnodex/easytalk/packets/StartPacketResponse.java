/*
 * Handles the server's reply to the start record. getPacket reads a response code and a session
 * string and passes them on. OnEasyTalkStartResponse stores the session in general.session and
 * cancels the resend timer. On code 1 with a 32-char session it notifies the registration or
 * service handler. It reports a code-0 error to the launcher and always requests offline messages.
 */
package com.dalnodex.easytalk.packets;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.RegActivity;
import com.dalnodex.easytalk.StartService;

import java.io.DataInputStream;
import java.io.IOException;

public class StartPacketResponse implements ResponsePacket {
	
	private static final String TAG = "StartPacketResponse";
	private short response_code;
	private char[] session;
	
	public StartPacketResponse(){}

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		this.response_code = dis.readShort();
		// The session is whatever bytes available() reports after the code, decoded and trimmed of
		// padding.
		byte[] buffer = new byte[dis.available()];
		dis.read(buffer);
		this.session = new String(buffer).trim().toCharArray();
		Log.v(TAG, "response_code = " + this.response_code);
		Log.v(TAG, "session.length = " + this.session.length);
		OnEasyTalkStartResponse(this.response_code, new String(this.session));
	}

	public static void OnEasyTalkStartResponse(int response_code, String session) {
		System.out.println("OnEasyTalkStartResponse Time = " + System.currentTimeMillis());
		general.session = session;
		int sessionLength = session != null ? session.length() : 0;
		System.out.println("StartPacketResponse: OnEasyTalkStartResponse(), response_code = " + Integer.toString(response_code) + ", session.length = " + sessionLength);
		Log.v(TAG, "StartPacketResponse: OnEasyTalkStartResponse(), response_code = " + Integer.toString(response_code) + ", session.length = " + sessionLength);
		
		// The timer is cancelled and cleared for every code, before any branch.
		if (general.reSendStartPKtTimer != null) {
			general.reSendStartPKtTimer.cancel();
			general.reSendStartPKtTimer = null;
			Log.v(TAG, "StartPacketResponse: " + "OnEasyTalkStartResponse(), reSendStartPKtTimer canceled ");
		}
			
		android.os.Message msg;
		// Both checks are needed: code 1 with a 31-char session sends no session messages, though
		// the timer is still cancelled and offline messages are still requested.
		if((response_code == 1) && session != null && session.length() == 32) {

			msg = new android.os.Message();
			msg.arg1 = general.PHONE_ACTION_SESSION;
			Log.v(TAG, "RegActivity.regActivity = " + RegActivity.regActivity);
			Log.v(TAG, "Luncher.luncherActivity = " + Luncher.luncherActivity);
			Log.v(TAG, "StartService.mHandler = " + StartService.mHandler);
			// The registration screen's handler gets the session message when present. Otherwise
			// the service handler gets it, followed by a register request.
			if(RegActivity.regActivity != null && RegActivity.mhandler != null)
				RegActivity.mhandler.sendMessage(msg);
			else if(StartService.mHandler != null) {
				StartService.mHandler.sendMessage(msg);
				android.os.Message msg1 = new android.os.Message();
				msg1.arg1 = general.PHONE_ACTION_CALL_REGISTER;
				StartService.mHandler.sendMessage(msg1);
			}
			
			SharedPreferences getPre = StartService.context.getSharedPreferences("REG_STORE", Activity.MODE_PRIVATE);
			boolean upgrade2_0To2_1 = getPre.getBoolean("upgrade2_0To2_1", false);
			if(upgrade2_0To2_1) {
				// obtain(msg) sends a copy, because a Message that has been sent cannot be sent
				// again.
				StartService.mHandler.sendMessage(android.os.Message.obtain(msg));
			}
		}
		
		if (Luncher.luncherActivity != null && Luncher.tabHost != null) {
			msg = new android.os.Message();
			Bundle data = new Bundle();
			// For any code but 0 the bundle has no type.
			if(response_code == 0)
				data.putInt("type", general.PHONE_ACTION_START_ERROR);	
			msg.setData(data);
			Luncher.cbHandler.sendMessage(msg);
		}
		
		// The offline-message request goes out for every response; unlike the message callbacks,
		// its routing ignores Luncher.ET_stoped.
		msg = new android.os.Message();
		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_GET_OFF_LINE_MSG);
		msg.setData(data);
		if (Luncher.cbHandler != null) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			msg.arg1 = general.TYPE_GET_OFF_LINE_MSG;
			StartService.mHandler.sendMessage(msg);
		}
	}
	
	public short getResponse_code() {
		return response_code;
	}
	public void setResponse_code(short response_code) {
		this.response_code = response_code;
	}
	public char[] getSession() {
		return session;
	}
	public void setSession(char[] session) {
		this.session = session;
	}
}
