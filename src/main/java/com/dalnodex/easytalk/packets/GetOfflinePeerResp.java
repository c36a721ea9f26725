/*
 * Builds the request that reports, for each remote id, a message id back to the server.
 * GetMsgPeerReponseOffline pairs two parallel arrays into RemoteIdMsgIdPair objects and uses
 * Luncher.myLocalID as the local id. It sends the request as command 30, with a length of size
 * plus count times RemoteIdMsgIdPair.size. sendPacket writes the 17-byte local id, three '0'
 * filler bytes, the int count, and then each pair's own encoding.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;

//Client sends a request to server tell who sent the offline message.
public class GetOfflinePeerResp implements RequestPacket {
	private static final String TAG = "GetOfflinePeerResp";
	private char[] local_id;
	private int count;
	private RemoteIdMsgIdPair[] remoteid_msgids;

	public static final int size = 36;

	public GetOfflinePeerResp(String local_id, int count,
			RemoteIdMsgIdPair[] remoteid_msgids) {
		// Pads with NULs or truncates the id so it always occupies exactly 17 bytes on the wire.
		this.local_id = new char[17];
		local_id.getChars(
				0,
				this.local_id.length < local_id.length() ? this.local_id.length
						: local_id.length(), this.local_id, 0);
		this.count = count;
		this.remoteid_msgids = remoteid_msgids;
	}

	// This method will send packet content to socket.
	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "local_id = " + new String(local_id));
		Log.v(TAG, "count = " + count);
		dos.writeBytes(new String(local_id));
		// The 17 id bytes plus these 3 filler bytes put count at byte offset 20.
		dos.writeBytes("000");
		dos.writeInt(count);
		// Loops over count, not the array length; when built through GetMsgPeerReponseOffline the
		// two are equal.
		for (int i = 0; i < count; i++) {
			remoteid_msgids[i].sendPacket(dos);
		}
	}

	public static int GetMsgPeerReponseOffline(String[] remoteid, int[] msgid) {
		for (int i = 0; i < remoteid.length; i++) {
			Log.v(TAG, "GetMsgPeerReponseOffline rid[" + i + "] = "
					+ remoteid[i] + " msgids[" + i + "] = " + msgid[i]);
		}
		// When the array lengths differ, the method returns 0 and nothing is sent.
		if (remoteid.length != msgid.length) {
			return 0;
		}

		int count = remoteid.length;
		RemoteIdMsgIdPair[] remoteid_msgids = new RemoteIdMsgIdPair[count];
		for (int i = 0; i < count; i++) {
			remoteid_msgids[i] = new RemoteIdMsgIdPair(remoteid[i], msgid[i]);
		}
		// The local id is the decimal text of myLocalID; for example, 1234 becomes "1234" followed
		// by 13 NULs.
		GetOfflinePeerResp golpr = new GetOfflinePeerResp(Integer
				.toString(Luncher.myLocalID), count, remoteid_msgids);
		// The length grows with the pair count; for example, 3 pairs give size + 3 ×
		// RemoteIdMsgIdPair.size.
		SrvPKTBuf pkt = new SrvPKTBuf(GetOfflinePeerResp.size + count * RemoteIdMsgIdPair.size, 
				Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 30, golpr);
		int ret = -1; 
		if(StartService.tCPClient != null) {
			ret = StartService.tCPClient.sendPacket(pkt);
		}
		return ret;
	}

	public char[] getLocal_id() {
		return local_id;
	}

	public void setLocal_id(char[] local_id) {
		this.local_id = local_id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public RemoteIdMsgIdPair[] getRemoteid_msgids() {
		return remoteid_msgids;
	}

	public void setRemoteid_msgids(RemoteIdMsgIdPair[] remoteid_msgids) {
		this.remoteid_msgids = remoteid_msgids;
	}
}
