/*
 * Reads one 32-bit message id from the server reply and widens it to long. It then forwards the id
 * to onLastMsgId, which posts a Bundle tagged TYPE_LAST_MESSAGE_ID with key "msgid". The Bundle
 * goes to Luncher.cbHandler, or to StartService.mHandler with arg1 set when cbHandler is null.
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

public class GetOfflineMessageIDResponse implements ResponsePacket {

	private static final String TAG = "GetOfflineMessageIDResponse";
	/**
	 * Filled from a signed readInt, so the value always stays in int range; for example,
	 * 0xFFFFFFFF on the wire becomes -1, not 4294967295.
	 */
	private long messageid;

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// messageid
		messageid = dis.readInt();
		Log.v(TAG, "messageid = " + messageid);

		onLastMsgId(messageid);
	}

	public static void onLastMsgId(long msgid) {
		Log.v(TAG, "GetOfflineMessageIDResponse: onLastmsgId(), msgid = "
				+ msgid);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_LAST_MESSAGE_ID);

		data.putLong("msgid", msgid);

		msg.setData(data);

		if (Luncher.cbHandler != null) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			msg.arg1 = general.TYPE_LAST_MESSAGE_ID;
			StartService.mHandler.sendMessage(msg);
		}
	}

	public long getMessageid() {
		return messageid;
	}

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

}
