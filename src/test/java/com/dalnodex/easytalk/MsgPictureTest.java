package com.dalnodex.easytalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 6: pictures from the gallery and the camera are uploaded and sent; a received one is fetched and viewed. */
@RunWith(RobolectricTestRunner.class)
public class MsgPictureTest {

	static final Pattern SENT = Pattern.compile("filename=(\\d+)_(\\d{14}\\.jpg)&objectid=(\\d+)");

	/** The picture Ann's app receives: the uploaded object matches its size and the app keeps its copy. */
	static Matcher received(Peer ann) throws Exception {
		byte[] got = ann.expect(11);
		assertEquals(3, Peer.type(got));
		Matcher m = SENT.matcher(Peer.text(got));
		assertTrue(Peer.text(got), m.matches());
		assertEquals(Integer.parseInt(m.group(1)), Peer.download(m.group(3)).length);
		assertTrue(Chat.easyTalk(m.group(2)).exists());
		return m;
	}

	@Test
	public void sendsAndReceivesPictures() throws Exception {
		Chat.register("7700900106");
		String me = Chat.myId();
		Peer ann = Chat.openedBy("447700900220", "send me a picture");

		// from the gallery: the picture is copied into the app's folder, uploaded and sent
		Uri picked = Chat.gallery("images", "beach.jpg", Chat.jpeg());
		Chat.media(R.id.msgPicture, R.id.picture_choose_exist);
		assertEquals(Intent.ACTION_GET_CONTENT, Host.other().getAction());
		assertEquals("image/*", Host.other().getType());
		Host.answer(Activity.RESULT_OK, new Intent().setData(picked));
		received(ann);
		assertTrue(new File(Chat.MediaFiles.path(picked)).exists());
		String files = "SELECT filestatus FROM MessageDetails WHERE type = 3";
		assertTrue(Host.until(() -> "3".equals(Chat.query(files).get(0)[0]), 5000));
		assertEquals(Messages.messagesActivity.getString(R.string.click_image_review), Chat.text(Chat.record(1), R.id.msgd_send_cancel));

		// from the camera: the shot it saved in the app's folder is moved to the message's name
		Host.run(1000);
		Chat.media(R.id.msgPicture, R.id.picture_take);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Host.other().getAction());
		File shot = new File(Chat.MediaFiles.path((Uri) Host.other().getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals(Chat.easyTalk("temp.jpg"), shot);
		Chat.write(shot, Chat.jpeg());
		Host.answer(Activity.RESULT_OK, null);
		received(ann);
		assertFalse(shot.exists());

		// Ann sends one: the row offers to accept it, then shows it
		byte[] photo = Chat.jpeg();
		String objid = Peer.upload("sunset.jpg", photo);
		ann.sendMessage(me, "filename=" + photo.length + "_sunset.jpg&objectid=" + objid, 2, (short) 3);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 4, 5000));
		View in = Chat.record(3);
		assertEquals(View.VISIBLE, in.findViewById(R.id.msgd_accept).getVisibility());
		Chat.click(in.findViewById(R.id.msgd_accept));
		File kept = Chat.easyTalk(photo.length + "_sunset.jpg");
		assertTrue(Host.until(() -> kept.length() == photo.length && "7".equals(Chat.query(files + " AND incoming = 0").get(0)[0]), 5000));
		assertArrayEquals(photo, java.nio.file.Files.readAllBytes(kept.toPath()));
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		assertTrue(Host.top() instanceof ImageReviewActivity);
		assertNotNull(((ImageView) Host.top().findViewById(R.id.msg_image_review)).getBackground());
		// a message meanwhile leaves the picture open
		ann.sendText(me, "nice?", 3);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 5, 5000));
		assertTrue(Host.top() instanceof ImageReviewActivity);
		Chat.click(Host.top().findViewById(R.id.message_image_back));
		assertTrue(Host.top() instanceof Luncher);
		ann.close();
	}
}
