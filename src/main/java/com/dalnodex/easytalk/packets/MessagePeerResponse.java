/*
 * Writes and reads a record of a message id with a receiver id and a sender id. SendPeerResponse
 * fills one from a message id, remote id and session, wraps it in a SrvPKTBuf and hands it to
 * StartService.tCPClient. getPacket parses an incoming record and passes its receiver id and
 * message id to onMessagePeerResponse. That method posts them as an android.os.Message to
 * Luncher's callback handler or to the service handler.
 */
package com.dalnodex.easytalk.packets;

import android.os.Bundle;
import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.StartService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessagePeerResponse implements RequestPacket, ResponsePacket{
	
	private static final String TAG = "MessagePeerResponse";
	private long messageid;
	private char[] receiver_id;
	private char[] sender_id;
	public static final int size = 60;
	
	public MessagePeerResponse(){}

	public MessagePeerResponse(long messageid, String receiver_id, String sender_id) {
		this.receiver_id = new char[17];
		// sender_id holds up to 23 chars, so a longer session string is cut at 23.
		this.sender_id = new char[23];
		this.messageid = messageid;
		receiver_id.getChars(0, this.receiver_id.length<receiver_id.length()?this.receiver_id.length:receiver_id.length(), this.receiver_id, 0);
		sender_id.getChars(0, this.sender_id.length<sender_id.length()?this.sender_id.length:sender_id.length() ,this.sender_id, 0);
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "messageid = " + this.messageid);
		Log.v(TAG, "receiver_id = " + new String(this.receiver_id));
		Log.v(TAG, "sender_id = " + new String(this.sender_id));
		// Writes 4+17+23+4 = 48 bytes; only the low 32 bits of the id are sent.
		dos.writeInt((int)this.messageid);
		dos.writeBytes(new String(this.receiver_id));
		dos.writeBytes(new String(this.sender_id));
		dos.writeBytes("0000");
	}

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		this.messageid = dis.readInt();
		// The reading layout is 4+16+16+4 = 40 bytes with 16-byte id fields. Each read fully
		// overwrites the shared buffer, and the last 4 bytes are read only to skip them.
		byte[] buffer = new byte[16];
		dis.readFully(buffer, 0, 16);
		this.receiver_id = new String(buffer).trim().toCharArray();
		dis.readFully(buffer, 0, 16);
		this.sender_id = new String(buffer).trim().toCharArray();
		dis.readFully(buffer, 0, 4);
		Log.v(TAG, "messageid = " + this.messageid);
		Log.v(TAG, "receiver_id = " + new String(this.receiver_id));
		Log.v(TAG, "sender_id = " + new String(this.sender_id));
		onMessagePeerResponse(new String(receiver_id), messageid);
	}
	
	public static void onMessagePeerResponse(String rid, long msgid) {
		Log.i("P2PLib", "onMessagePeerResponse, rid = " + rid + ", msgid=" + msgid);
		android.os.Message msg = new android.os.Message();
		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_MESSAGE_PEER_RESPONSE);
		data.putString("rid", rid);
		data.putLong("msgid", msgid);
		msg.setData(data);
		// The callback handler is used only while it exists and ET_stoped is false. Only the
		// fallback path copies the type into arg1 as well as into the bundle.
		if (Luncher.cbHandler != null && !Luncher.ET_stoped) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			msg.arg1 = general.TYPE_MESSAGE_PEER_RESPONSE;
			StartService.mHandler.sendMessage(msg);
		}
	}
	
	public static int SendPeerResponse(long msgid, String remote_id, String session)
	{
		Log.v(TAG, "MessagePeerResponse: " + "SendPeerResponse(), remoteid = " + remote_id + "msgid = " + msgid);	

		MessagePeerResponse mpr = new MessagePeerResponse(msgid, remote_id, session);
		SrvPKTBuf pkt = new SrvPKTBuf(size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 28, mpr);
		int ret = -1;
		// Returns -1 when no TCP client exists.
		if(StartService.tCPClient != null)
			ret = StartService.tCPClient.sendPacket(pkt);
		return ret;
	}

	public long getMessageid() {
		return messageid;
	}

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

	public char[] getReceiver_id() {
		return receiver_id;
	}

	public void setReceiver_id(char[] receiver_id) {
		this.receiver_id = receiver_id;
	}

	public char[] getSender_id() {
		return sender_id;
	}

	public void setSender_id(char[] sender_id) {
		this.sender_id = sender_id;
	}

}
