/*
 * Plays the video file named by the "fileName" intent extra from the EasyTalk folder on external
 * storage. It plays in a VideoView with a MediaController and starts at once. The back button
 * closes the screen.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class VideoReviewActivity extends Activity {

	protected VideoView videoView;
	protected Button videoBack;
	protected MediaController mc;
	
	/**
	 * Set to the newest instance in onCreate so that other classes can reach the screen.
	 */
	public static VideoReviewActivity videoActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_video_review);
		videoView=(VideoView) findViewById(R.id.videoView);
		videoBack = (Button)findViewById(R.id.message_video_back);
		videoBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        mc=new MediaController(this);
        videoView.setMediaController(mc);
        Intent intent = getIntent();
        if (intent!=null) {
        	String fileName = intent.getStringExtra("fileName");
        	// The base path is the EasyTalk folder at the root of external storage, ending in a
        	// separator so the file name can be appended directly.
        	String path = Environment.getExternalStorageDirectory()+File.separator+"EasyTalk"+File.separator;
        	if (fileName!=null) {
        		// When the name holds "&", only the characters from index 9 up to the first "&"
        		// are kept. For example, with "&" at index 20, characters 9 to 19 become the file
        		// name.
        		if (fileName.indexOf("&")!=-1) {
        			fileName = fileName.substring(9,fileName.indexOf("&"));
        		}
        		path+=fileName;
        		// The plain file path is parsed as a URI, and playback starts right after focus is
        		// taken.
        		videoView.setVideoURI(Uri.parse(path));
        		videoView.requestFocus();
        		videoView.start();
        	}
        	
        }
     
        
	}
	
}
