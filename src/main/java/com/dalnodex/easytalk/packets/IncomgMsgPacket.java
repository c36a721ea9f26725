/*
 * Parses a live incoming message and delivers it. onIncomingMessage is also called by
 * GetOfflineMessageResponse for offline messages. getPacket reads the message id and timestamp as
 * ints. It then reads fixed fields: a 40-byte udid, a 16-byte remote id, a 32-byte display name,
 * 256 bytes of text, 4 skipped bytes, a short type and 2 more skipped bytes. That makes 360 bytes
 * in total. onIncomingMessage sends a peer response and posts the message to the UI handler or the
 * service handler.
 */
package com.dalnodex.easytalk.packets;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.StartService;

import java.io.DataInputStream;
import java.io.IOException;

public class IncomgMsgPacket implements ResponsePacket {

	private static final String TAG = "IncomgMsgPacket";
	private long messageid;
	private int timestamp;
	private char[] local_udid;
	private char[] remote_id;
	private char[] displayname;
	private char[] message;
	private short msgtype;

	public IncomgMsgPacket() {
	}

	public IncomgMsgPacket(long messageid, int timestamp, char[] local_udid,
			char[] remote_id, char[] displayname, char[] message, short msgtype) {
		this.messageid = messageid;
		this.timestamp = timestamp;
		this.local_udid = local_udid;
		this.remote_id = remote_id;
		this.displayname = displayname;
		this.message = message;
		this.msgtype = msgtype;
	}

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// messageid
		messageid = dis.readInt();
		// timestamp
		timestamp = dis.readInt();

		// Each text field is read with readFully into a buffer of exactly that field's size.
		// trim() then removes the NUL padding the fixed width leaves behind.
		byte buffer[] = new byte[40];

		// udid
		dis.readFully(buffer, 0, 40);
		local_udid = new String(buffer).trim().toCharArray();

		// remote id
		buffer = new byte[16];
		dis.readFully(buffer, 0, 16);
		remote_id = new String(buffer).trim().toCharArray();

		// displayname
		buffer = new byte[32];
		dis.readFully(buffer, 0, 32);
		displayname = new String(buffer).trim().toCharArray();

		// message
		buffer = new byte[256];
		dis.readFully(buffer, 0, 256);
		// trim() works on both ends, so leading spaces in the message text are removed as well as
		// the trailing padding.
		message = new String(buffer).trim().toCharArray();

		// MessageType & _zz
		dis.readFully(buffer, 0, 4);
		// The 256-byte buffer is reused as scratch to drop 4 bytes before msgtype and 2 bytes
		// after it; their contents are never used.
		msgtype = dis.readShort();
		dis.readFully(buffer, 0, 2);

		Log.v(TAG, "messageid = " + messageid);
		Log.v(TAG, "timestamp = " + timestamp);
		Log.v(TAG, "local_udid = " + new String(local_udid));
		Log.v(TAG, "remote_id = " + new String(remote_id));
		Log.v(TAG, "displayname = " + new String(displayname));
		Log.v(TAG, "message = " + new String(message));
		Log.v(TAG, "msgtype = " + msgtype);
		// remote_id and displayname were already trimmed when parsed, so trimming them again
		// changes nothing.
		onIncomingMessage(new String(remote_id).trim(), msgtype, messageid,
				new String(displayname).trim(), new String(message), timestamp);
	}

	// Call back function to send the receiving message back to UI.
	public static void onIncomingMessage(String rid, short msgtype,
			long msgid, String displayname, String message, int ts) {
		// The local id is fetched when it is still 0 or the name is null. This happens before
		// myLocalID is read for the log line and for the peer response below.
		if (Luncher.myLocalID == 0 || Luncher.myLocalName == null) {
			Luncher.fetchLocalID();
		}
		Log.e("P2PLib-incoming-msg", "rid =" + rid + "msgi = " + msgid
				+ "displayname = " + displayname + " message = " + message
				+ "ts=" + ts + "msgtype = " + msgtype);
		Log.v(TAG, "IncomgMsgPacket: onIncomingMessage(), localid = "
				+ Integer.toString(Luncher.myLocalID));
		// With an invalid account the method returns before the peer response, the Bundle and any
		// notification, so the message is neither acknowledged nor shown.
		if (Luncher.accountIsValid == false) {
			Log.v(TAG,
					"IncomgMsgPacket: onIncomingCall(), account is invalid");
			return;
		}

		// Send a message response to server.
		MessagePeerResponse.SendPeerResponse(msgid, Integer
				.toString(Luncher.myLocalID), rid);

		Message msg = new Message();

		// The Bundle carries the keys "rid", "msgid", "msg", "dname", "ts" and "msgtype";
		// receivers must read these exact names.
		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_INCOMING_MESSAGE);

		data.putString("rid", rid);
		data.putLong("msgid", msgid);
		data.putString("msg", message);
		data.putString("dname", displayname);
		data.putInt("ts", ts);
		data.putShort("msgtype", msgtype);

		msg.setData(data);

		Log.v(TAG, "onIncomingMessage : Luncher.cbHandler = "
				+ Luncher.cbHandler);

		// The UI handler is used only when it exists and ET_stoped is false. Otherwise the message
		// goes to the service handler, and the ring plays as well. Unlike the other responses,
		// arg1 is set on both paths.
		if (Luncher.cbHandler != null && Luncher.ET_stoped == false) {
			msg.arg1 = general.TYPE_INCOMING_MESSAGE;
			Luncher.cbHandler.sendMessage(msg);
			// The notification text is the display name and message joined by a colon; for
			// example, "x" and "hi" give "x:hi".
			Consts.Methods.newMsgNotification(displayname + ":" + message);
		} else {
			Luncher.newMsgRing();
			Consts.Methods.newMsgNotification(displayname + ":" + message);
			msg.arg1 = general.TYPE_INCOMING_MESSAGE;
			StartService.mHandler.sendMessage(msg);
		}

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

	public char[] getLocal_udid() {
		return local_udid;
	}

	public void setLocal_udid(char[] local_udid) {
		this.local_udid = local_udid;
	}

	public char[] getRemote_id() {
		return remote_id;
	}

	public void setRemote_id(char[] remote_id) {
		this.remote_id = remote_id;
	}

	public char[] getDisplayname() {
		return displayname;
	}

	public void setDisplayname(char[] displayname) {
		this.displayname = displayname;
	}

	public char[] getMessage() {
		return message;
	}

	public void setMessage(char[] message) {
		this.message = message;
	}

	public short getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(short msgtype) {
		this.msgtype = msgtype;
	}

}
