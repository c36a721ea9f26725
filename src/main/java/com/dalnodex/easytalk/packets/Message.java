/*
 * Serialises an outgoing chat message into a fixed-width record and sends it. SendMsg builds a
 * Message from the device UDID and the caller's data, wraps it in a SrvPKTBuf and passes it to
 * StartService.tCPClient; sendPacket writes the fields in wire order.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;

public class Message implements RequestPacket {
	
	private static final String TAG = "Message";
	
	private int timestamp;
	private char[] local_udid;
	private char[] remote_id;
	private String message;
	private long local_message_id;
	private short msgtype;
	/**
	 * Given to SrvPKTBuf as its size; sendPacket itself writes 4+41+17+257+1+4+2+10 = 336 bytes.
	 */
	public static final int size = 348;
	
	public Message(){};
	
	public Message(int timestamp, String local_udid, String remote_id, String message, long local_message_id, short msgtype) {
		this.local_udid = new char[41];
		this.remote_id = new char[17];
		this.timestamp = timestamp;
		// getChars copies at most the array length into the zero-filled array; a 5-char remote_id
		// leaves 12 zero chars, and a 20-char one is cut to 17. All three strings must be
		// non-null.
		local_udid.getChars(0, this.local_udid.length<local_udid.length()?this.local_udid.length:local_udid.length(), this.local_udid, 0);
		remote_id.getChars(0, this.remote_id.length<remote_id.length()?this.remote_id.length:remote_id.length(), this.remote_id, 0);
		// The text is clipped by chars here and by bytes in sendPacket, since one char can encode
		// to several bytes.
		if(message.length()> 256)
			this.message = message.substring(0, 256);
		else this.message = message;
		this.local_message_id = local_message_id;
		this.msgtype = msgtype;
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException{
		Log.v(TAG, "timestamp = " + this.timestamp);
		Log.v(TAG, "local_udid = " + new String(this.local_udid));
		Log.v(TAG, "remote_id = " + new String(this.remote_id));
		Log.v(TAG, "message = " + this.message);
		Log.v(TAG, "local_message_id = " + this.local_message_id);
		Log.v(TAG, "msgtype = " + this.msgtype);
		dos.writeInt(this.timestamp);
		// writeBytes keeps only each char's low byte, so the zero chars go out as zero bytes.
		dos.writeBytes(new String(this.local_udid));
		dos.writeBytes(new String(this.remote_id));
		
		byte[] messageBytes = this.message.getBytes();
		// the message field holds at most 256 bytes followed by padding
		int messageLength = messageBytes.length > 256 ? 256 : messageBytes.length;
		Log.v(TAG, "length = " + messageLength);
		dos.write(messageBytes, 0, messageLength);
		// The field totals 257 bytes, so at least one zero follows the text: "hi" gives 2 text
		// bytes and 255 zeros.
		dos.write(new byte[257-messageLength]);
		 
		dos.write(0x30);
		
		// Only the low 32 bits of the id are sent.
		dos.writeInt((int) this.local_message_id);
		dos.writeShort(this.msgtype); 
		dos.writeBytes("0000000000");
	}

	/**
	 * @param remote_id  接受者ID
	 */
	public static int SendMsg(String remote_id, short msgtype, int lmessageid, int  timestamp, String data)
	{
		// Returns -1 when no TCP client exists, else the client's sendPacket result.
		Log.v(TAG, "Message: " + "SendMsg(), remoteid = " + remote_id + "msg = " + data + ";lmsgid = " + lmessageid + ";msgtype = " + msgtype);		
		
		Message message = new Message(timestamp, StartService.UDID, remote_id, data, lmessageid, msgtype);		
		
		SrvPKTBuf pkt = new SrvPKTBuf(size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 7, message);
		int ret = -1;
		if(StartService.tCPClient != null)
			ret = StartService.tCPClient.sendPacket(pkt);
		return ret;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public char[] getLocal_udid() {
		return local_udid;
	}

	/**
	 * Arrays set here are written at their own length, without the padding or clipping the
	 * constructor applies.
	 */
	public void setLocal_udid(char[] local_udid) {
		this.local_udid = local_udid;
	}

	public char[] getRemote_id() {
		return remote_id;
	}

	public void setRemote_id(char[] remote_id) {
		this.remote_id = remote_id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getLocal_message_id() {
		return local_message_id;
	}

	public void setLocal_message_id(long local_message_id) {
		this.local_message_id = local_message_id;
	}

	public short getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(short msgtype) {
		this.msgtype = msgtype;
	}
}
