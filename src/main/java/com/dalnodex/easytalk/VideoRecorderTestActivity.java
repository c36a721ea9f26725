package com.dalnodex.easytalk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Records a short clip to a temp file in the EasyTalk folder and returns its path as the "video"
 * extra with RESULT_OK.
 */
public class VideoRecorderTestActivity extends Activity {

	private MediaRecorder recorder;
	private ImageButton buttonStart;
	private ImageButton buttonStop;
	private ImageView videoCancel, videoSend;
	private File dir;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private File videoFile;
	/**
	 * True while a take runs: stop() needs a started recorder, and the setup calls an idle one.
	 */
	private boolean recording = false;

	public static final String TAG = "VideoRecorderTestActivity";

	public static final String VIDEO = "video";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.message_video_record_test);

		mSurfaceView = (SurfaceView) findViewById(R.id.sView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		buttonStart = (ImageButton) findViewById(R.id.video_record);
		buttonStop = (ImageButton) findViewById(R.id.video_stop);
		videoSend = (ImageView) findViewById(R.id.msgvideosend);
		videoCancel = (ImageView) findViewById(R.id.msgvideocancel);
		String filePath = Environment.getExternalStorageDirectory()
				+ File.separator + "EasyTalk" + File.separator;
		dir = new File(filePath);
		if (!dir.exists()) {
			// mkdir creates only the last level, so the storage root must already exist.
			dir.mkdir();
		}
		recorder = new MediaRecorder();

		buttonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startRecording();
			}
		});
		buttonStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After stopping, the recorder is released and nulled; startRecording() makes a fresh
				// one for the next take. Before a take has started there is nothing to stop.
				if (recorder != null && recording) {
					recorder.stop();
					recorder.reset();
					recorder.release();
					recorder = null;
					recording = false;
				}
			}
		});

		videoSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// videoFile is null until recording has started at least once; until then
				// there is nothing to send.
				if (videoFile == null) {
					return;
				}
				Intent intent = new Intent();
				System.out.println(TAG + videoFile.getAbsolutePath());
				intent.putExtra(VIDEO, videoFile.getAbsolutePath());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		videoCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A take still running is stopped, and the camera and microphone are given back.
		if (recorder != null) {
			if (recording) {
				recorder.stop();
			}
			recorder.release();
			recorder = null;
		}
	}

	public void startRecording() {
		// A take is running already; its recorder takes no new setup.
		if (recording) {
			return;
		}
		try {

			// the recorder is released when recording is stopped
			if (recorder == null) {
				recorder = new MediaRecorder();
			}
			
			// Each take gets a new file such as "video123.mp4"; earlier takes are kept.
			videoFile = File.createTempFile(VIDEO, ".mp4", dir);
			
		
			// MediaRecorder needs sources, then output format, then size, rate and encoders, then
			// the output file before prepare and start. Other orders throw IllegalStateException.
			recorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoSize(800, 480);
			recorder.setVideoFrameRate(15);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 10000 ms is a 10-second cap, after which recording halts.
			recorder.setMaxDuration(10000);
	
			recorder.setOutputFile(videoFile.getAbsolutePath());
	
			recorder.prepare();
	
			recorder.start();
			recording = true;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
