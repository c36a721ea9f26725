/*
 * Builds a request holding one 17-byte local id. It sends the request through the shared TCP
 * client with command 0x19 and returns the client's result, or -1 when no client exists.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;

public class GetNewMsgSender implements RequestPacket {

	private char[] local_id = new char[17];

	/**
	 * The id is cut to 17 chars, or followed by zero chars up to 17.
	 */
	public GetNewMsgSender(String local_id) {
		local_id.getChars(0, (this.local_id.length < local_id.length()) ? this.local_id.length : local_id.length(),
				this.local_id, 0);
	}
	
	/**
	 * 29 is the 17 body bytes plus 12.
	 */
	public static final int size = 29;
	private static final String TAG = "GetNewMsgSender";

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "local_id = " + new String(this.local_id));
		dos.writeBytes(new String(this.local_id));
	}
	
	public static int GetSenderList(String localid) {
		Log.d(TAG, "GetNewMsgSender: GetSenderList(), lid = " + localid);
		GetNewMsgSender gnms = new GetNewMsgSender(localid);
		SrvPKTBuf pkt = new SrvPKTBuf(size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 0x19, gnms);
    	int ret = -1;
    	// Without a client the request is dropped and -1 is returned, with no reconnect attempt.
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
}
