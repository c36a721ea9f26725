/*
 * Checks the packets' binary layout with DataInputStream and DataOutputStream, which are
 * big-endian. wire writes a SrvPKTBuf header and then its body into one array. The first test
 * reads back the header fields. The second checks field offsets and how a long message is cut. The
 * third feeds four replies through a stream that returns one byte per read and reports nothing
 * available, then confirms the int after them is still unread.
 */
package com.dalnodex.easytalk.packets;

import static java.util.Arrays.copyOf;
import static org.junit.Assert.assertEquals;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.Luncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** The bytes the client puts on the wire: the 12-byte header, then the body, adding up to the length; replies read whole. */
@RunWith(RobolectricTestRunner.class)
public class PacketsTest {

	/**
	 * Header and body go through two separate sendPacket calls on the same stream, so their bytes
	 * sit back to back as they would on the socket.
	 */
	static byte[] wire(SrvPKTBuf pkt) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		pkt.sendPacket(out);
		pkt.getData().sendPacket(out);
		return bytes.toByteArray();
	}

	@Test
	public void headerThenBodyFillTheDeclaredLength() throws Exception {
		SrvPKTBuf[] pkts = {
				new SrvPKTBuf(GetLastMessageID.size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 0x17, new GetLastMessageID("100001", "100002")),
				new SrvPKTBuf(Message.size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 7, new Message(5, "u", "100002", "hello", 3, (short) 0)),
				new SrvPKTBuf(AddAccount.size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short) 0x12, new AddAccount((short) 1, (short) 0, 1, "", "0", "Ann", "test.wav", "447700900123", "", "", "", "u", "t", "p", 0)) };
		for (SrvPKTBuf pkt : pkts) {
			byte[] b = wire(pkt);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			// The header is a length int, a signature int, a version short and a type short, 12
			// bytes in all; the length includes the header, so it equals the array size.
			assertEquals(b.length, in.readInt());
			assertEquals(Consts.Pkt.FBTALK_SIG, in.readInt());
			assertEquals(Consts.Pkt.FBTALK_VER, in.readShort());
			assertEquals(pkt.getType(), in.readShort());
		}
	}

	@Test
	public void messageTextSitsAtItsOffsetAndIsCutAt256Bytes() throws Exception {
		// A two-byte UTF-8 character followed by 300 x characters, so the text exceeds the
		// 256-byte field.
		String text = "é" + new String(new char[300]).replace('\0', 'x');
		byte[] b = wire(new SrvPKTBuf(Message.size, 1, (short) 1, (short) 7, new Message(5, "u", "100002", text, 3, (short) 0)));
		assertEquals(Message.size, b.length);
		// The remote id starts 45 bytes into the body, which begins after the 12-byte header.
		assertEquals("100002", new String(b, 12 + 45, 6, "UTF-8"));
		// The text field is 256 bytes from body offset 62; with the nulls removed, its first 255
		// characters must match, é included as two bytes.
		assertEquals(text.substring(0, 255), new String(b, 12 + 62, 256, "UTF-8").replace("\0", "").substring(0, 255));
		assertEquals(0, b[12 + 62 + 256]);
	}

	@Test
	public void repliesArrivingAByteAtATimeAreReadWhole() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Four replies are written back to back, followed by an int 42 that none of the parsers
		// may consume.
		out.writeInt(9); out.writeInt(1); out.write(new byte[40]); out.write(copyOf("100002".getBytes(), 16));
		out.write(copyOf("Ann".getBytes(), 32)); out.write(copyOf("hi".getBytes(), 256 + 4)); out.writeInt(0); // 11
		out.writeInt(7); out.writeInt(5); out.write(copyOf("100002".getBytes(), 20)); // 27
		out.writeInt(7); out.write(copyOf("100002".getBytes(), 16)); out.write(copyOf("100001".getBytes(), 20)); // 28
		out.writeShort(0); out.write(new byte[67]); out.writeInt(42); // 22, then what follows
		// a slow socket: one byte a read, nothing said to be buffered
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			// Returning 0 from available and at most one byte per read breaks any parser that
			// trusts available or a single read; every field must be read in a loop until full.
			public int available() { return 0; }
			public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1)); }
		});
		Luncher.myLocalID = 1;
		Luncher.myLocalName = "";
		Luncher.accountIsValid = false; // parsed only
		IncomgMsgPacket im = new IncomgMsgPacket();
		im.getPacket(in);
		assertEquals("hi", new String(im.getMessage()));
		MessageResponse mr = new MessageResponse();
		mr.getPacket(in);
		assertEquals("100002", new String(mr.getRemote_id()));
		MessagePeerResponse mpr = new MessagePeerResponse();
		mpr.getPacket(in);
		assertEquals("100001", new String(mpr.getSender_id()));
		new GetOfflineMessageResponse().getPacket(in);
		// Finding 42 next shows that each parser consumed exactly its own packet's bytes, no fewer
		// and no more.
		assertEquals(42, in.readInt());
	}
}
