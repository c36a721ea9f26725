/*
 * Parses a message record into its fields and logs them; getPacket makes no other call.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class OneMessagePacked implements ResponsePacket {
	
	private static final String TAG = "OneMessagePacked";
	
	private long messageid;
	private int timestamp;
	private short messagetype;
	private byte size;
	private char[] data;

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		this.messageid = dis.readInt();
		this.timestamp = dis.readInt();
		// readByte is signed, so a type byte of 0x81 becomes -127.
		this.messagetype = dis.readByte();
		this.size = dis.readByte();
		// data takes the byte count available() reports at this moment, not the size byte, and is
		// decoded with the platform default charset.
		byte[] buffer = new byte[dis.available()];
		dis.read(buffer);
		this.data = new String(buffer).toCharArray();
		Log.v(TAG, "messageid = " + this.messageid);
		Log.v(TAG, "timestamp = " + this.timestamp);
		Log.v(TAG, "messagetype = " + this.messagetype);
		Log.v(TAG, "size = " + this.size);
		Log.v(TAG, "data = " + new String(this.data));
	}

	public long getMessageid() {
		return messageid;
	}

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public short getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(short messagetype) {
		this.messagetype = messagetype;
	}

	public byte getSize() {
		return size;
	}

	public void setSize(byte size) {
		this.size = size;
	}

	public char[] getData() {
		return data;
	}

	public void setData(char[] data) {
		this.data = data;
	}

	public static String getTag() {
		return TAG;
	}
}
