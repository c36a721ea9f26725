package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 6, transfers cut short: an upload cancelled and resent, a download cancelled and accepted again. */
@RunWith(RobolectricTestRunner.class)
public class MsgPictureCancelTest {

	static String status(int incoming) {
		return Chat.query("SELECT filestatus FROM MessageDetails WHERE type = 3 AND incoming = ?", "" + incoming).get(0)[0];
	}

	@Test
	public void cancelsAndRetriesTransfers() throws Exception {
		Chat.register("7700900116");
		String me = Chat.myId();
		Peer ann = Chat.openedBy("447700900221", "hi");

		Uri picked = Chat.gallery("images", "dog.jpg", Chat.jpeg());
		Chat.media(R.id.msgPicture, R.id.picture_choose_exist);
		synchronized (stubserver.Accounts.class) { // the web server is slow to answer
			Host.answer(Activity.RESULT_OK, new Intent().setData(picked));
			Chat.click(Chat.record(1).findViewById(R.id.megd_send_cancel));
		}
		assertTrue(Host.until(() -> "4".equals(status(1)), 5000));
		Host.run(1000);
		assertEquals("4", status(1));
		View row = Chat.record(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.msgd_resend).getVisibility());
		Chat.click(row.findViewById(R.id.msgd_resend));
		byte[] got = ann.expect(11);
		assertEquals(3, Peer.type(got));
		assertTrue(Peer.text(got).matches("filename=\\d+_\\d{14}\\.jpg&objectid=\\d+"));
		assertTrue(Host.until(() -> "3".equals(status(1)), 5000));

		byte[] photo = Chat.jpeg();
		String objid = Peer.upload("cat.jpg", photo);
		ann.sendMessage(me, "filename=" + photo.length + "_cat.jpg&objectid=" + objid, 2, (short) 3);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 3, 5000));
		synchronized (stubserver.Accounts.class) {
			Chat.click(Chat.record(2).findViewById(R.id.msgd_accept));
			Chat.click(Chat.record(2).findViewById(R.id.megd_send_cancel));
		}
		assertTrue(Host.until(() -> "8".equals(status(0)), 5000));
		Host.run(1000);
		File kept = Chat.easyTalk(photo.length + "_cat.jpg");
		assertFalse(kept.exists());
		TextView accept = (TextView) Chat.record(2).findViewById(R.id.msgd_accept);
		assertEquals(Messages.messagesActivity.getString(R.string.ReAccept), accept.getText().toString());
		Chat.click(accept);
		assertTrue(Host.until(() -> "7".equals(status(0)) && kept.length() == photo.length, 5000));

		// Ann's picture picked from the gallery is sent as a copy: her message keeps its file
		Host.run(1000);
		Chat.media(R.id.msgPicture, R.id.picture_choose_exist);
		Host.answer(Activity.RESULT_OK, new Intent().setData(Chat.listed("images", kept)));
		assertEquals(3, Peer.type(ann.expect(11)));
		assertEquals(photo.length, kept.length());
		assertEquals(4, Chat.detail().getCount());

		// a camera shot over 5 MB is not sent
		Host.run(1000);
		Chat.media(R.id.msgPicture, R.id.picture_take);
		Chat.write(Chat.easyTalk("temp.jpg"), new byte[5 * 1024 * 1024 + 1]);
		Host.answer(Activity.RESULT_OK, null);
		Host.run(500);
		assertEquals(4, Chat.detail().getCount());
		ann.close();
	}
}
