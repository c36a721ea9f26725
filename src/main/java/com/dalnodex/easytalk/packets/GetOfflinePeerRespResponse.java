/*
 * Parses the server's list of remote-id/message-id pairs: an int count, then count
 * RemoteIdMsgIdPair records, each read by the pair itself. The ids are trimmed into a String array
 * and the message ids narrowed into a parallel int array. Both arrays are posted through
 * onOffLinePeerRespResponse under TYPE_OFFLINE_PEER_RESP_RESPONSE. getPacket never assigns the
 * remoteid_msgids field; only its setter does.
 */
package com.dalnodex.easytalk.packets;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.StartService;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//From the server.
public class GetOfflinePeerRespResponse implements ResponsePacket {

	private static final String TAG = "GetOfflinePeerRespResponse";
	private int count;
	private RemoteIdMsgIdPair[] remoteid_msgids;

	// Reads the raw data packet and populates the packet object.
	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// count
		count = dis.readInt();
		Log.v(TAG, "count = " + count);
		// A count of zero passes this check, so empty arrays are still posted to the handler.
		if (count < 0) {
			throw new IOException("Invalid peer count: " + count);
		}

		// Both values are collected in the same loop pass, so rids[i] and msgids[i] always come
		// from the same pair.
		List<String> ridList = new ArrayList<String>();
		List<Integer> msgidList = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			RemoteIdMsgIdPair rmip = new RemoteIdMsgIdPair();
			rmip.getPacket(dis);
			ridList.add(new String(rmip.getRemote_id()).trim());
			// The cast keeps the low 32 bits of the pair's message id.
			msgidList.add((int) rmip.getMsgid());
		}

		String[] rids = ridList.toArray(new String[ridList.size()]);
		int[] msgids = new int[msgidList.size()];
		// Each element is unboxed by hand, because toArray on a List<Integer> cannot produce an
		// int[].
		for (int i = 0; i < msgids.length; i++) {
			msgids[i] = msgidList.get(i);
		}

		// Call back function get data back to UI
		onOffLinePeerRespResponse(rids, msgids);
	}

	/**
	 * The logging loop indexes msgids with the rids indices, so the two arrays must be the same
	 * length; getPacket always builds them that way.
	 */
	public static void onOffLinePeerRespResponse(String[] rids, int[] msgids) {
		Message msg = new Message();

		Log.v(TAG, "********rid.length=" + rids.length);
		for (int i = 0; i < rids.length; i++) {
			Log.v(TAG, "onOffLinePeerRespResponse rid[" + i + "] = " + rids[i]
					+ " msgids[" + i + "] = " + msgids[i]);
		}

		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_OFFLINE_PEER_RESP_RESPONSE);
		data.putStringArray("rids", rids);
		data.putIntArray("msgids", msgids);

		msg.setData(data);

		// Call back via UI handle
		if (Luncher.cbHandler != null) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			// Only the fallback path copies the type into arg1; on the cbHandler path the type
			// travels only in the Bundle.
			msg.arg1 = general.TYPE_OFFLINE_PEER_RESP_RESPONSE;
			StartService.mHandler.sendMessage(msg);
		}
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
