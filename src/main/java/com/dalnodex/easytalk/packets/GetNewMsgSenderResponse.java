/*
 * Parses a server reply that lists the senders of offline messages. The reply is a signed short
 * count followed by that many 16-byte id fields, each turned into a trimmed String. The finished
 * array goes straight to onGetSenderListResponse. That method wraps it in a Bundle tagged
 * TYPE_SENDER_LIST and posts it to Luncher.cbHandler when one is set, and otherwise to
 * StartService.mHandler.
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

//Get sender ID's response packet, which was sent from the server when we 
//asked to get those id's of the offline messages.
public class GetNewMsgSenderResponse implements ResponsePacket {

	private static final String TAG = "GetNewMsgSenderResponse";
	private short num;
	private String[] id;

	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// num
		num = dis.readShort();
		// A negative count would fail at the array allocation with NegativeArraySizeException, so
		// it is reported here as an IOException instead.
		if (num < 0) {
			throw new IOException("Invalid sender count: " + num);
		}
		id = new String[num];
		Log.v(TAG, "num = " + num);

		// id's
		byte buffer[] = new byte[16];
		for (int i = 0; i < num; i++) {
			// The one 16-byte buffer is reused for every id, and each String is built from the
			// whole buffer. trim() then strips trailing NUL and space padding, since it removes
			// every char at or below U+0020.
			dis.read(buffer);
			id[i] = new String(buffer).trim();
			Log.v(TAG, "id[" + i + "] = " + id[i]);
		}

		onGetSenderListResponse(id);
	}

	// Call back function to send sender id's to UI.
	public static void onGetSenderListResponse(String[] senders) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("type", general.TYPE_SENDER_LIST);

		data.putStringArray("senders", senders);

		msg.setData(data);

		if (Luncher.cbHandler != null) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			// Only the fallback path copies the type into arg1; on the cbHandler path the type
			// travels only in the Bundle.
			msg.arg1 = general.TYPE_SENDER_LIST;
			StartService.mHandler.sendMessage(msg);
		}
	}

	public short getNum() {
		return num;
	}

	public void setNum(short num) {
		this.num = num;
	}

	public String[] getId() {
		return id;
	}

	public void setId(String[] id) {
		this.id = id;
	}
}
