/*
 * Builds and sends the request for offline messages between a local id and a remote id. The
 * constructor copies the ids into fixed 17- and 25-char arrays. sendPacket then writes num, two
 * filler bytes, the start and end ids as 32-bit ints, and both arrays one byte per char.
 * GetMessages wraps an instance in a SrvPKTBuf with command 21 and sends it through
 * StartService.tCPClient.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;

// Client sends a request to server to ask for offline messages for
// a local id. 
public class GetOfflineMessage implements RequestPacket {
	private static final String TAG = "GetOfflineMessage";
	private short num;
	private long startid;
	private long endid;
	private char[] local_id;
	private char[] remote_id;

	public static final int size = 66;

	public GetOfflineMessage(short num, long startid, long endid,
			String local_id, String remote_id) {
		this.num = num;
		this.startid = startid;
		this.endid = endid;
		// New char arrays start as '\0', so a short id is NUL-padded and a long one is cut. For
		// example, "1234" becomes '1','2','3','4' followed by 13 NULs, and a 20-char id keeps only
		// its first 17 chars.
		this.local_id = new char[17];
		local_id.getChars(
				0,
				this.local_id.length < local_id.length() ? this.local_id.length
						: local_id.length(), this.local_id, 0);
		// Same padding and truncation as the local id, but with a 25-char field.
		this.remote_id = new char[25];
		remote_id.getChars(
				0,
				this.remote_id.length < remote_id.length() ? this.remote_id.length
						: remote_id.length(), this.remote_id, 0);
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "num = " + num);
		Log.v(TAG, "startid = " + startid);
		Log.v(TAG, "endid = " + endid);
		Log.v(TAG, "local_id = " + new String(local_id));
		Log.v(TAG, "remote_id = " + new String(remote_id));

		// Send the content.
		dos.writeShort(num);
		// writeBytes emits the low byte of each char, so this writes two ASCII '0' bytes. That
		// places startid at byte offset 4, after the 2-byte num.
		dos.writeBytes("00");
		// The casts keep only the low 32 bits of the long fields, so ids above Integer.MAX_VALUE
		// go out as negative ints.
		dos.writeInt((int) startid);
		dos.writeInt((int) endid);
		// Trailing NULs in the array go out as zero bytes, so this field is always exactly 17
		// bytes and remote_id always 25.
		dos.writeBytes(new String(local_id));
		dos.writeBytes(new String(remote_id));
	}

	public static int GetMessages(int num, int startid, int endid,
			String localid, String remoteid) {
		Log.d(TAG, "GetOfflineMessage: GetMessages(), lid = " + localid
				+ ", rid = " + remoteid + ", startid=" + startid + ",endid="+endid);
		GetOfflineMessage golm = new GetOfflineMessage((short) num, startid, endid, localid,
				remoteid);
		SrvPKTBuf pkt = new SrvPKTBuf(
				GetOfflineMessage.size,
				Consts.Pkt.FBTALK_SIG,
				Consts.Pkt.FBTALK_VER,
				(short) 21,
				golm);
		// -1 is returned when no TCP client exists; otherwise the caller gets whatever
		// tCPClient.sendPacket returns.
		int ret = -1;
		if (StartService.tCPClient != null) {
			ret = StartService.tCPClient
					.sendPacket(pkt);
		}
		return ret;
	}

	public short getNum() {
		return num;
	}

	public void setNum(short num) {
		this.num = num;
	}

	public long getStartid() {
		return startid;
	}

	public void setStartid(long startid) {
		this.startid = startid;
	}

	public long getEndid() {
		return endid;
	}

	public void setEndid(long endid) {
		this.endid = endid;
	}

	public char[] getLocal_id() {
		return local_id;
	}

	public void setLocal_id(char[] local_id) {
		this.local_id = local_id;
	}

	public char[] getRemote_id() {
		return remote_id;
	}

	public void setRemote_id(char[] remote_id) {
		this.remote_id = remote_id;
	}
}
