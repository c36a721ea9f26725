/*
 * Parses a server record that pairs a message id with a local message id and a remote id. It then
 * forwards the three values as an android.os.Message to the UI callback handler or the service
 * handler.
 */
package com.dalnodex.easytalk.packets;

import android.os.Bundle;
import android.util.Log;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.StartService;

import java.io.DataInputStream;
import java.io.IOException;

public class MessageResponse implements ResponsePacket {
	
	private static final String TAG = "MessageResponse";
	private long messageid;
	private long local_message_id;
	private char[] remote_id;
	
	public MessageResponse(){}

	/**
	 * Keeps the given array itself rather than a copy.
	 */
	public MessageResponse(long messageid, long local_message_id, char[] remote_id) {
		this.messageid = messageid;
		this.local_message_id = local_message_id;
		this.remote_id = remote_id;
	}

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// readInt is signed, so an id of 0xFFFFFFFF on the wire is stored as -1 in the long field;
		// the record is 4+4+20 = 28 bytes.
		this.messageid = dis.readInt();
		this.local_message_id = dis.readInt();
		byte[] buffer = new byte[20];
		// Reads the whole 20-byte id. trim() removes the zero padding from the id.
		dis.readFully(buffer, 0, 20);
		this.remote_id = new String(buffer).trim().toCharArray();
		Log.v(TAG, "messageid = " + this.messageid);
		Log.v(TAG, "local_message_id = " + this.local_message_id);
		Log.v(TAG, "remote_id = " + new String(this.remote_id));
		onMessageResponse(new String(remote_id), local_message_id, messageid);
	}
	
	public static void onMessageResponse(String rid, long lmsgid, long msgid) {
		
		Log.i("P2PLib", "onMessageResponse rid = " + rid + ", lmsgid = " + lmsgid + ", msgid=" + msgid);
		android.os.Message msg = new android.os.Message();
		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_MESSAGE_RESPONSE);
		data.putString("rid", rid);
		data.putLong("lmsgid", lmsgid);
		data.putLong("msgid", msgid);
		msg.setData(data);
		// Same routing as the peer response: Luncher.cbHandler while ET_stoped is false, else
		// StartService.mHandler, with the type also copied to arg1 on that path.
		if (Luncher.cbHandler != null && !Luncher.ET_stoped) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			msg.arg1 = general.TYPE_MESSAGE_RESPONSE;
			StartService.mHandler.sendMessage(msg);
		}
	}

	public long getMessageid() {
		return messageid;
	}

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

	public long getLocal_message_id() {
		return local_message_id;
	}

	public void setLocal_message_id(long local_message_id) {
		this.local_message_id = local_message_id;
	}

	public char[] getRemote_id() {
		return remote_id;
	}

	public void setRemote_id(char[] remote_id) {
		this.remote_id = remote_id;
	}

}
