/*
 * Parses a batch of offline messages from one remote peer. The header is a short count, 16-byte
 * local and remote ids, a 32-byte remote name and 3 padding bytes, followed by count
 * OneMessagePacked records. Each record is dispatched through IncomgMsgPacket.onIncomingMessage as
 * soon as it is read. So delivery and the per-message peer response happen inside the loop, before
 * the summary logging at the end.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetOfflineMessageResponse implements ResponsePacket {

	private static final String TAG = "GetOfflineMessageResponse";
	private short num;
	private char[] local_id;
	private char[] remote_id;
	private char[] remote_name;
	private OneMessagePacked[] messages;

	// This will invoke a callback function to let UI to read the data.
	@Override
	public void getPacket(DataInputStream dis) throws IOException {
		// num
		num = dis.readShort();
		// Rejecting a negative count turns what would be a NegativeArraySizeException at the array
		// allocation into an IOException.
		if (num < 0) {
			throw new IOException("Invalid message count: " + num);
		}

		byte buffer[] = new byte[16];

		// local id
		dis.readFully(buffer, 0, buffer.length);
		local_id = new String(buffer).trim().toCharArray();
		// remote id
		dis.readFully(buffer, 0, buffer.length);
		remote_id = new String(buffer).trim().toCharArray();

		// remote name
		buffer = new byte[32];

		// The buffer was replaced with a 32-byte one, so it is large enough both for the name and
		// for the 3 padding bytes read next into its first slots.
		dis.readFully(buffer, 0, buffer.length);
		remote_name = new String(buffer).trim().toCharArray();

		// padding
		dis.readFully(buffer, 0, 3);

		// Messages
		messages = new OneMessagePacked[num];

		// Messages are handed on in wire order. If a read fails partway through, the earlier
		// messages have already been dispatched and only the IOException reports the rest.
		for (int i = 0; i < num; i++) {
			OneMessagePacked msg = new OneMessagePacked();
			msg.getPacket(dis);
			messages[i] = msg;
			// Call back function to send message & other info to UI.
			IncomgMsgPacket.onIncomingMessage(new String(remote_id), msg
					.getMessagetype(), msg.getMessageid(), new String(
					remote_name), new String(msg.getData()), msg.getTimestamp());
		}

		Log.v(TAG, "num = " + num);
		Log.v(TAG, "local_id = " + new String(local_id));
		Log.v(TAG, "remote_id = " + new String(remote_id));
		Log.v(TAG, "remote_name = " + new String(remote_name));
	}

}
