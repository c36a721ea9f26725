/*
 * Runs the call's audio on the AsyncTask background thread. It opens a microphone recorder and a
 * voice-call player at general's sample rate, and either one may fail without stopping the other.
 * It then exchanges one frame per turn with general's call hooks until stopRecord clears
 * isRunning, and finally stops and releases whatever it opened. mbps is a static byte counter that
 * any reader or resetter shares.
 */
package com.rallanex.asip.general;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

/**
 * In-call audio pump: microphone frames go to the native call stack, frames from the call stack
 * go to the voice-call stream. Runs until stopRecord(). While muted it sends silence; while on
 * hold it moves nothing. Without a microphone it still plays the far end and sends silence.
 */
public class RecordRun extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "RecordRun";

	// Bytes moved in both directions since the last setMbps(0).
	private static volatile int mbps = 0;

	private volatile boolean isRunning = true;

	public RecordRun() {
	}

	public void stopRecord() {
		isRunning = false;
	}

	public static int getMbps() {
		return mbps;
	}

	public static void setMbps(int value) {
		mbps = value;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// A rate of zero or below from general falls back to DEFAULT_SAMPLE_RATE.
		int rate = general.getSampleRate();
		if (rate <= 0)
			rate = general.DEFAULT_SAMPLE_RATE;
		int frame = general.DEFAULT_FRAME_SIZE;
		AudioRecord recorder = null;
		AudioTrack player = null;

		try {
			// Each buffer is DEFAULT_BUFFER_SIZE bytes, or the device minimum if that is larger.
			int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(min, general.DEFAULT_BUFFER_SIZE));
			// A recorder that fails to initialise is released and set to null, and the loop then
			// sends silence in its place.
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "create AudioRecord error");
				recorder.release();
				recorder = null;
			} else {
				recorder.startRecording();
			}
		} catch (Exception e) {
			Log.e(TAG, "AudioRecord failed: " + e);
			recorder = null;
		}

		try {
			int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(min, general.DEFAULT_BUFFER_SIZE), AudioTrack.MODE_STREAM);
			// A player that fails to initialise is released and set to null, and the loop then
			// still pulls the far end's audio but discards it.
			if (player.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "create AudioTrack error");
				player.release();
				player = null;
			} else {
				player.play();
			}
		} catch (Exception e) {
			Log.e(TAG, "AudioTrack failed: " + e);
			player = null;
		}

		byte[] in = new byte[frame];
		byte[] out = new byte[frame];
		// 16-bit mono: frame / 2 samples per frame. Paces the loop when the audio calls do not block.
		long start = SystemClock.elapsedRealtime();
		long frames = 0;
		while (isRunning) {
			if (!general.isHold) {
				int len = frame;
				if (recorder != null)
					len = recorder.read(in, 0, frame);
				// Silence overwrites the buffer after the read, so while muted the microphone is
				// still drained. A negative read result skips sending for that frame.
				if (general.isMute || recorder == null)
					Arrays.fill(in, (byte) 0);
				if (len > 0) {
					general.audiowritetopjsip(in, len);
					mbps += len;
				}
				// The far end's audio is pulled every frame even without a player, so the call
				// side's output keeps being consumed.
				int n = general.audioreadfrompjsip(out, frame);
				if (n > 0) {
					if (player != null)
						player.write(out, 0, n);
					mbps += n;
				}
			}
			frames++;
			// Each frame holds frame / 2 samples, so frame n is due n × samples × 1000 / rate ms
			// after start. For a 320-byte frame at 8000 Hz that is 20 ms per frame. The count also
			// advances during hold, so timing continues without a burst afterwards.
			long wait = start + frames * (frame / 2) * 1000L / rate - SystemClock.elapsedRealtime();
			if (wait > 0)
				SystemClock.sleep(wait);
		}

		if (recorder != null) {
			try {
				// stop() throws IllegalStateException when the object is in the wrong state. The
				// exception is ignored so that release() still runs.
				recorder.stop();
			} catch (IllegalStateException e) {
			}
			recorder.release();
		}
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
		}
		Log.v(TAG, "stopped");
		return null;
	}
}
