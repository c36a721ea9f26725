/*
 * Builds a request carrying a local and a remote id as two 17-byte fields. It sends the request
 * through the shared TCP client with command 0x17 and returns the client's result. When no client
 * exists, nothing is sent and the result is -1, with no reconnect attempt.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;

public class GetLastMessageID implements RequestPacket {
	private char[] local_id = new char[17];
	private char[] remote_id = new char[17];

	/**
	 * Each id is cut to 17 chars, or followed by zero chars up to 17.
	 */
	public GetLastMessageID(String local_id, String remote_id) {
		local_id.getChars(0, (this.local_id.length<local_id.length())?this.local_id.length:local_id.length(),
				this.local_id, 0);
		remote_id.getChars(0, (this.remote_id.length<remote_id.length())?this.remote_id.length:remote_id.length(), this.remote_id, 0);
	}

	/**
	 * 46 is the 34 body bytes plus 12.
	 */
	public static final int size = 46;
	private static final String TAG = "GetLastMessageID";

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "local_id = " + new String(this.local_id));
		Log.v(TAG, "remote_id = " + new String(this.remote_id));
		dos.writeBytes(new String(this.local_id));
		dos.writeBytes(new String(this.remote_id));
	}
	
	public static int GetLastMsgId(String lid, String rid) {
		Log.d(TAG, "GetLastMessageID: GetLastMsgId(), lid = " + lid + ", rid = " + rid);
		GetLastMessageID glmid = new GetLastMessageID(lid, rid);
		SrvPKTBuf pkt = new SrvPKTBuf(size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 0x17, glmid);
    	int ret = -1;
    	if (StartService.tCPClient!=null) {
    		ret = StartService.tCPClient.sendPacket(pkt);
    	}
		return ret;
	}
	
	/**
	 * @return the local_id
	 */
	public char[] getLocal_id() {
		return local_id;
	}

	/**
	 * @param local_id
	 *            the local_id to set
	 */
	public void setLocal_id(char[] local_id) {
		this.local_id = local_id;
	}

	/**
	 * @return the remote_id
	 */
	public char[] getRemote_id() {
		return remote_id;
	}

	/**
	 * @param remote_id
	 *            the remote_id to set
	 */
	public void setRemote_id(char[] remote_id) {
		this.remote_id = remote_id;
	}
}
