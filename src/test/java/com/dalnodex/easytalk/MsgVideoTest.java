package com.dalnodex.easytalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 7: videos from the gallery and the camera are uploaded and sent; a received one plays in VideoReviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class MsgVideoTest {

	static void sent(Peer ann, byte[] clip) throws Exception {
		byte[] got = ann.expect(11);
		assertEquals(2, Peer.type(got));
		Matcher m = Pattern.compile("filename=(\\d+)_\\d{14}\\.mp4&objectid=(\\d+)").matcher(Peer.text(got));
		assertTrue(Peer.text(got), m.matches());
		assertEquals(clip.length, Integer.parseInt(m.group(1)));
		assertArrayEquals(clip, Peer.download(m.group(2)));
	}

	@Test
	public void sendsAndReviewsVideos() throws Exception {
		Chat.register("7700900107");
		String me = Chat.myId();
		Peer ann = Chat.openedBy("447700900222", "hi");

		byte[] walk = "a short walk, as MPEG-4".getBytes();
		Chat.media(R.id.msgVideo, R.id.video_choose_exist);
		assertEquals("video/*", Host.other().getType());
		Host.answer(Activity.RESULT_OK, new Intent().setData(Chat.gallery("video", "walk.mp4", walk)));
		sent(ann, walk);

		Host.run(1000);
		byte[] shot = "a clip the camera just took".getBytes();
		Chat.media(R.id.msgVideo, R.id.video_record);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, Host.other().getAction());
		assertEquals(60, Host.other().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		Host.answer(Activity.RESULT_OK, new Intent().setData(Chat.gallery("video", "VID_0001.mp4", shot)));
		sent(ann, shot);

		byte[] party = "the party, as MPEG-4".getBytes();
		ann.sendMessage(me, "filename=" + party.length + "_party.mp4&objectid=" + Peer.upload("party.mp4", party), 2, (short) 2);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 4, 5000));
		Chat.click(Chat.record(3).findViewById(R.id.msgd_accept));
		assertTrue(Host.until(() -> Chat.easyTalk(party.length + "_party.mp4").length() == party.length
				&& "7".equals(Chat.query("SELECT filestatus FROM MessageDetails WHERE incoming = 0 AND type = 2").get(0)[0]), 5000));
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		assertTrue(Host.top() instanceof VideoReviewActivity);
		ShadowVideoView video = shadowOf((VideoView) Host.top().findViewById(R.id.videoView));
		assertEquals(Chat.easyTalk(party.length + "_party.mp4").getPath(), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		Chat.click(Host.top().findViewById(R.id.message_video_back));
		assertTrue(Host.top() instanceof Luncher);

		// the app's own recorder screen: left while recording, it frees the recorder; send needs a take
		Host.start(new Intent(Host.top(), VideoRecorderTestActivity.class), null, -1);
		Chat.click(Host.top().findViewById(R.id.video_record));
		MediaRecorder recorder = ReflectionHelpers.getField(Host.top(), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		Chat.click(Host.top().findViewById(R.id.msgvideocancel));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		Host.start(new Intent(Host.top(), VideoRecorderTestActivity.class), null, -1);
		Activity rec = Host.top();
		Chat.click(rec.findViewById(R.id.msgvideosend));
		assertSame(rec, Host.top());
		ann.close();
	}
}
