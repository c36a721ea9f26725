package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 8: a voice clip recorded in VoiceActivity, previewed and sent (or cancelled), and a received clip played. */
@RunWith(RobolectricTestRunner.class)
public class MsgVoiceTest {

	/** Files of this kind in the app's folder. */
	static File[] files(String ext) {
		return Chat.easyTalk("").listFiles((d, n) -> n.endsWith(ext));
	}

	static void playable(File f) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	static Activity voice() {
		Chat.click(Messages.messagesActivity.findViewById(R.id.msgVoice));
		assertTrue(Host.top() instanceof VoiceActivity);
		return Host.top();
	}

	@Test
	public void recordsSendsAndPlaysVoice() throws Exception {
		Chat.register("7700900108");
		String me = Chat.myId();
		// the microphone delivers 8 kHz, 16-bit mono in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		Peer ann = Chat.openedBy("447700900223", "hi");
		Chat.click(Messages.messagesActivity.findViewById(R.id.Image_Add));

		Activity v = voice();
		TextView notice = (TextView) v.findViewById(R.id.voice_notice);
		Chat.click(v.findViewById(R.id.msgrecord));
		assertEquals(v.getString(R.string.Voice_Recording), notice.getText().toString());
		// a message meanwhile leaves the recording going
		ann.sendText(me, "waiting", 2);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 2, 5000));
		assertTrue(Host.top() == v);
		Host.run(1000);
		assertTrue(Chat.text(v.findViewById(R.id.voice_timer)).startsWith("00:0"));
		Chat.click(v.findViewById(R.id.msgrecord));
		assertEquals(v.getString(R.string.Voice_Preview), notice.getText().toString());
		assertTrue(Host.until(() -> files(".raw").length == 0 && files(".aac").length == 1, 5000));
		File clip = files(".aac")[0];
		playable(clip);
		Chat.click(v.findViewById(R.id.msgrecord));
		assertEquals(v.getString(R.string.Voice_Playing), notice.getText().toString());
		ShadowMediaPlayer preview = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(clip.getPath()), preview.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
		Chat.click(v.findViewById(R.id.msgrecordsend));
		assertEquals(ShadowMediaPlayer.State.END, preview.getState()); // the preview stops with the screen

		byte[] got = ann.expect(11);
		assertEquals(1, Peer.type(got));
		Matcher m = Pattern.compile("filename=(\\d+)_%(\\d+)%" + clip.getName() + "&objectid=(\\d+)").matcher(Peer.text(got));
		assertTrue(Peer.text(got), m.matches());
		assertTrue(Integer.parseInt(m.group(2)) >= 2);
		byte[] wav = Peer.download(m.group(3));
		assertEquals(clip.length(), wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		assertEquals(2, header.getShort(32)); // bytes per frame, mono 16-bit
		assertEquals(wav.length - 44, header.getInt(40)); // the data chunk, nothing after it

		// cancelled while recording: the microphone is released and nothing is sent
		Host.run(1000);
		Activity again = voice();
		Chat.click(again.findViewById(R.id.msgrecord));
		Host.run(1500);
		Chat.click(again.findViewById(R.id.msgrecordcancel));
		assertTrue(Host.top() instanceof Luncher);
		assertTrue(Host.until(() -> files(".raw").length == 0 && files(".aac").length == 2, 5000));
		assertEquals(3, Chat.detail().getCount());

		// Ann's clip: accepted, then played for its length
		byte[] hers = "RIFF and three seconds of voice".getBytes();
		ann.sendMessage(me, "filename=" + hers.length + "_%3%clip.aac&objectid=" + Peer.upload("%3%clip.aac", hers), 2, (short) 1);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 4, 5000));
		Chat.click(Chat.record(3).findViewById(R.id.msgd_accept));
		assertTrue(Host.until(() -> Chat.easyTalk("clip.aac").length() == hers.length
				&& "7".equals(Chat.query("SELECT filestatus FROM MessageDetails WHERE incoming = 0 AND type = 1").get(0)[0]), 5000));
		TextView label = (TextView) Chat.record(3).findViewById(R.id.msgd_send_cancel);
		// drawing the voice rows makes no player; a clip the player cannot open does not show as playing
		assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.IDLE));
		String play = v.getString(R.string.msg_voice_play);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		assertEquals(play, label.getText().toString());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		playable(Chat.easyTalk("clip.aac"));
		assertEquals("3''", Chat.text(Chat.record(3), R.id.msgd_voice_time));
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		assertEquals(v.getString(R.string.msg_voice_playing), label.getText().toString());
		ShadowMediaPlayer played = null;
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(Chat.easyTalk("clip.aac").getPath()).equals(p.getDataSource()))
				played = p;
		assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
		assertTrue(Host.until(() -> play.equals(label.getText().toString()), 8000));
		assertEquals(ShadowMediaPlayer.State.END, played.getState());
		// played, stopped and played again: the stopped run's timer does not cut the new one short
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		Host.run(500);
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		Chat.click(Chat.record(3).findViewById(R.id.msgd_voice_pic));
		Host.run(2600);
		assertEquals(v.getString(R.string.msg_voice_playing), label.getText().toString());
		assertTrue(Host.until(() -> play.equals(label.getText().toString()), 8000));
		ann.close();
	}
}
