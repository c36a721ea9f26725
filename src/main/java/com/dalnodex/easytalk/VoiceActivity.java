/*
 * Records a voice message to a time-stamped .aac file, lets the user preview it, and returns its
 * path and length in seconds to the caller. One record button moves through a static state. A tap
 * while RECORD_PREPARE starts recording. A tap while RECORDING calls stop(), which goes to
 * PLAY_PREPARE. A tap while PLAY_PREPARE plays the file and sets RECORDING again, so the next tap
 * stops playback. A java.util.Timer ticks every second on its own thread and posts messages to
 * mhandler, which updates the views on the main thread. Recording ends by itself after 60 ticks.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanex.asip.general.VoiceRecord;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceActivity extends Activity implements View.OnClickListener {

	public static final String VOICE = "voice";
	// voice text
	protected TextView voiceNotice;
	protected TextView voiceTimer;
	// voice button
	protected ImageView voiceSend;
	protected ImageView voiceCancel;
	protected ImageView voiceRecord;


	/**
	 * Message codes for mhandler. STOP_RECORDING is also what ends a preview once playback has run
	 * past the recorded length.
	 */
	public static final int VOICETIMER = 0;

	public static final int STOP_RECORDING = 1;
	public static final int VOICE_PLAYING = 2;
	/**
	 * Static, so it outlives this instance. It is set when recording starts and read by the
	 * preview and by send. Before a recording in this instance, it holds null or the previous
	 * path.
	 */
	private static String filePath = null;

	/**
	 * Seconds recorded, raised once per tick. It also bounds how long the preview ticks before
	 * stopping.
	 */
	private long time = 0L;
	/**
	 * Seconds of preview played. stop() resets it to zero.
	 */
	private long playedSeconds = 0;

	/**
	 * The playback step reuses RECORDING, so a tap during a preview goes through stop() just as a
	 * tap during recording does.
	 */
	private static final int RECORD_PREPARE = 1;
	private static final int RECORDING     = 2;
	private static final int PLAY_PREPARE = 3;
	/**
	 * Static and shared by the recording and playback ticks. Each start makes a new Timer, and
	 * every exit path cancels it.
	 */
	private static Timer ticktimer;
	MediaRecorder mediaRecorder = null;
	MediaPlayer mediaPlayer = null;
	
	public static VoiceActivity voiceActivity;
	/**
	 * The state is static; send, cancel and onDestroy reset it to RECORD_PREPARE.
	 */
	private static int voiceState = RECORD_PREPARE;
	public static final String TAG = "VoiceActivity";
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VOICETIMER:
				// The timer's first tick fires with no delay, so the display shows 1 at once. Tick
				// 60 comes about 59 seconds after the start.
				time++;
				voiceTimer.setText(Consts.Methods.formatTime(time));
				// At the 60-second limit, recording ends by clearing VoiceRecord.isVoice and the
				// screen switches to preview. stop() is not called, so the timer text keeps
				// showing the last value.
				if (time == 60) {
					ticktimer.cancel();
					VoiceRecord.isVoice = false;
					voiceState = PLAY_PREPARE;
					voiceNotice.setText(getText(R.string.Voice_Preview));
					voiceRecord.setBackgroundResource(R.drawable.msgplayprepare);
					break;
				}
				break ;

			case STOP_RECORDING:
				stop();
				break ;

			case VOICE_PLAYING:
				voiceTimer.setText(Consts.Methods.formatTime(playedSeconds));
				break ;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		
		setContentView(R.layout.message_voice);	
		voiceActivity = this;
		time = 0L;
		// getting component
		voiceTimer = (TextView) findViewById(R.id.voice_timer);
		voiceNotice = (TextView) findViewById(R.id.voice_notice);
		voiceNotice.setText(getText(R.string.Voice_Speak));
		// send button
		voiceSend = (ImageView) findViewById(R.id.msgrecordsend);
		voiceSend.setOnClickListener(this);
		// cancel button
		voiceCancel = (ImageView) findViewById(R.id.msgrecordcancel);
		voiceCancel.setOnClickListener(this);
		// recording button
		voiceRecord = (ImageView) findViewById(R.id.msgrecord);
		voiceRecord.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by send, cancel or BACK stops a recording and a preview, and the next visit
		// starts afresh.
		if (ticktimer != null) {
			ticktimer.cancel();
		}
		VoiceRecord.isVoice = false;
		voiceState = RECORD_PREPARE;
		// Releases the player used by the latest preview.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msgrecord:
			switch (voiceState) {
			
			// preparing
			case RECORD_PREPARE:
				voiceNotice.setText(R.string.Voice_Recording);
				// The file is named by the current time to the second, so each new recording gets
				// its own name in the EasyTalk folder.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				filePath = Environment.getExternalStorageDirectory()
						+ File.separator + "EasyTalk";
				filePath += File.separator+ sdf.format(new Date()) + ".aac";
				// VoiceRecord writes to filePath until VoiceRecord.isVoice is cleared, which
				// happens in stop(), at the time limit, on send and in onDestroy.
				VoiceRecord record = new VoiceRecord(true, filePath);
				record.execute();
				voiceState = RECORDING;
				voiceRecord.setBackgroundResource(R.drawable.msgrecording);

				ticktimer = new Timer();
				// Delay 0 and a period of 1000 ms: one VOICETIMER message per second, starting
				// now.
				ticktimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs off the main thread, so it posts a message instead of
						// touching voiceTimer.
						Message msg = new Message();
						msg.what = VoiceActivity.VOICETIMER;
						mhandler.sendMessage(msg);

					}
				}, 0, 1000);
				break;
				
			case RECORDING:
				// stop() cancels ticktimer too. The cancel here is just a repeat, and Timer.cancel
				// may be called more than once.
				if (ticktimer != null) {
					ticktimer.cancel();
				}
				stop();
				break;
				
			case PLAY_PREPARE:
				// A new player for each preview, because stop() leaves the previous one stopped
				// and it would need preparing again.
				mediaPlayer = new MediaPlayer();
				// A failure to open the file is only logged, and the screen stays in preview with
				// no playback timer.
				try {
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					break;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				// Setting RECORDING makes the next tap on the button stop playback through stop().
				voiceState = RECORDING;
				voiceNotice.setText(getText(R.string.Voice_Playing));
				voiceRecord.setBackgroundResource(R.drawable.msgrecording);
				Log.v(TAG, "time = "+time);
				voiceTimer.setText(Consts.Methods.formatTime(0));
				ticktimer = new Timer();
				ticktimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Suppose time is 5. The ticks with playedSeconds 1 to 5 show progress, and the
						// sixth tick stops playback.
						playedSeconds++;
						if (playedSeconds <= time) {
							Message msg = new Message();
							msg.what=VoiceActivity.VOICE_PLAYING;
							mhandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what=VoiceActivity.STOP_RECORDING;
							mhandler.sendMessage(msg);
						}
					}
				}, 0,1000);
				break;

			default:
				break;
			}
			break;

		case R.id.msgrecordsend:
			// Send cancels the ticks and ends recording. It returns filePath under VOICE and the
			// length as a decimal string under "time", then closes the screen.
			if (ticktimer != null) {
				ticktimer.cancel();
			}
			VoiceRecord.isVoice = false;
			voiceState = RECORD_PREPARE;
			Intent intent = new Intent();
			intent.putExtra(VOICE, filePath);
			intent.putExtra("time", String.valueOf(time));
			// Cleared after its value is copied into the extra.
			time = 0;
			setResult(RESULT_OK, intent);
			finish();
			break;

		case R.id.msgrecordcancel:
			// Cancel sets no result, so the caller gets the default RESULT_CANCELED. onDestroy
			// then clears VoiceRecord.isVoice.
			if (ticktimer!=null) {
				ticktimer.cancel();
			}
			voiceState = RECORD_PREPARE;
			finish();
			break;
			
			default:

		}
	}

	/**
	 * Shared end of recording and of playback, reached from a tap in RECORDING or from a
	 * STOP_RECORDING tick. It resets the preview counters and views and returns to PLAY_PREPARE.
	 * ticktimer is non-null on both paths.
	 */
	private void stop() {
		playedSeconds = 0;
		voiceTimer.setText(null);
		voiceNotice.setText(getText(R.string.Voice_Preview));
		ticktimer.cancel();
		voiceTimer.setText(null);
		if (mediaPlayer!=null) {
			// A stopped player cannot restart without being prepared again, which is why each
			// preview creates a new one.
			mediaPlayer.pause();
			mediaPlayer.stop();			
		}
		VoiceRecord.isVoice = false;
		voiceState = PLAY_PREPARE;
		voiceRecord.setBackgroundResource(R.drawable.msgplayprepare);
	}
}
