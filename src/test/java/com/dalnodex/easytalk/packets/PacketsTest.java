package com.dalnodex.easytalk.packets;

import static org.junit.Assert.assertEquals;

import com.dalnodex.easytalk.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

/** The bytes the client puts on the wire: the 12-byte header, then the body, adding up to the length. */
@RunWith(RobolectricTestRunner.class)
public class PacketsTest {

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
			assertEquals(b.length, in.readInt());
			assertEquals(Consts.Pkt.FBTALK_SIG, in.readInt());
			assertEquals(Consts.Pkt.FBTALK_VER, in.readShort());
			assertEquals(pkt.getType(), in.readShort());
		}
	}

	@Test
	public void messageTextSitsAtItsOffsetAndIsCutAt256Bytes() throws Exception {
		String text = "é" + new String(new char[300]).replace('\0', 'x');
		byte[] b = wire(new SrvPKTBuf(Message.size, 1, (short) 1, (short) 7, new Message(5, "u", "100002", text, 3, (short) 0)));
		assertEquals(Message.size, b.length);
		assertEquals("100002", new String(b, 12 + 45, 6, "UTF-8"));
		assertEquals(text.substring(0, 255), new String(b, 12 + 62, 256, "UTF-8").replace("\0", "").substring(0, 255));
		assertEquals(0, b[12 + 62 + 256]);
	}
}
