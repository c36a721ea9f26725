/*
 * Writes and reads a 32-byte record of a remote id and a message id.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RemoteIdMsgIdPair implements RequestPacket, ResponsePacket {
	
	
	private static final String TAG = "RemoteIdMsgIdPair";
	
	private char[] remote_id;
	private long msgid;
	public static final int size = 32;
	
	public RemoteIdMsgIdPair(){
		Log.v(TAG, "RemoteIdMsgIdPair()");
	}
	
	public RemoteIdMsgIdPair(String remote_id, long msgid) {
		this.remote_id = new char[17];
		// Ids shorter than 17 chars leave zero chars, which writeBytes sends as zero bytes.
		remote_id.getChars(0, this.remote_id.length<remote_id.length() ? this.remote_id.length : remote_id.length(), this.remote_id, 0);
		this.msgid = msgid;
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "sendPacket(): remote_id = " + new String(this.remote_id));
		Log.v(TAG, "sendPacket(): msgid = " + this.msgid);
		// Layout: 17 id bytes, 3 filler bytes, the low 32 bits of msgid, then 8 filler bytes, 32
		// bytes in all, matching size.
		dos.writeBytes(new String(this.remote_id));
		dos.writeBytes("000");
		dos.writeInt((int) this.msgid);
		dos.writeBytes("00000000");
	}

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// Reads the first 24 bytes of that layout: the id, 3 skipped bytes, then the id number.
		// The trailing 8 filler bytes are left in the stream.
		byte[] buffer = new byte[17];
		dis.read(buffer, 0, 17);
		this.remote_id = new String(buffer).trim().toCharArray();
		dis.read(buffer, 0, 3);
		this.msgid = dis.readInt();
		Log.v(TAG, "getPacket() : remote_id = " + new String(this.remote_id));
		Log.v(TAG, "getPacket() : msgid = " + this.msgid);
	}
	
	public char[] getRemote_id() {
		return remote_id;
	}

	public void setRemote_id(char[] remote_id) {
		this.remote_id = remote_id;
	}

	public long getMsgid() {
		return msgid;
	}

	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}
}
