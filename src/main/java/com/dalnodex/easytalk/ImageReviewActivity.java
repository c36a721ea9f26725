/*
 * Shows one image from the EasyTalk folder on external storage, named by the "fileName" extra.
 * onCreate builds the screen and hands that extra to showImage, which trims the name, decodes the
 * file at reduced size and sets it as the view's background. When decoding yields nothing, it
 * shows an error toast and closes instead. The decoded bitmap stays in bm until onDestroy recycles
 * it.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageReviewActivity extends Activity {
	
	protected Button backButton;
	protected ImageView imageView;
	
	protected Bitmap bm = null;
	
	
	public static final String TAG = "ImageReviewActivity";
	
	public static ImageReviewActivity imageActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate");
		imageActivity = this;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_image_review);

		// Bind the variables to the UI components
		backButton = (Button)findViewById(R.id.message_image_back);
		imageView = (ImageView)findViewById(R.id.msg_image_review);
		

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = this.getIntent();
		if (intent != null) {

			String fileName = intent.getStringExtra("fileName");
	      
	        showImage(fileName);
		}
		
	
	}
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
        // Frees the decoded pixels when the screen closes; bm is null here if decoding failed or
        // showImage never ran.
        if (bm != null) {
            bm.recycle();
            bm = null;
        }
		
	}
	
	
	
    private void showImage(String fileName) {

		Log.v(TAG, "filename = " + fileName);

		String filePath = Environment.getExternalStorageDirectory()
				+ File.separator + "EasyTalk" + File.separator;

		Log.v(TAG, "filePath = " + filePath);
		if (fileName != null) {

			// A name holding "&" keeps the part before its first "&". That part starts after the
			// last "%" if there is one, so "a%b.jpg&x" gives "b.jpg"; otherwise it starts at the
			// tenth character, so "123456789c.jpg&x" gives "c.jpg".
			if (fileName.indexOf("&") != -1) {
				
				if (fileName.indexOf("%") != -1) {
					fileName = fileName.substring(fileName.lastIndexOf("%") + 1, fileName
							.indexOf("&"));
				} else {
					fileName = fileName.substring(9, fileName
							.indexOf("&"));
				}
				
			}

			
			// A name with no "&" keeps what follows its last "%", so "a%b.jpg" gives "b.jpg";
			// names already cut above pass this test but hold no "%" any more.
			if (fileName.indexOf("&") == -1) {
				
				if (fileName.indexOf("%") != -1) {
					fileName = fileName.substring(fileName.lastIndexOf("%") + 1);
				} 
			}
			
			
			filePath = filePath + fileName;
			Log.v(TAG, "filePath + fileName= " + filePath);

			BitmapFactory.Options opt = new BitmapFactory.Options();
	
			opt.inPreferredConfig = Bitmap.Config.RGB_565;   
			opt.inPurgeable = true;
			opt.inInputShareable = true; 

			FileInputStream is = null;
			try {
				is = new FileInputStream(filePath);//从指定的路径读入文件，filePath指的是路径
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Each side shrinks by four, so a 1600x1200 photo decodes to 400x300. At RGB_565's two
			// bytes per pixel, that takes 240,000 bytes.
			opt.inSampleSize = 4;//自动下采样    
			bm = BitmapFactory.decodeStream(is, null,opt);
	

			if(bm == null){
				Toast.makeText(getBaseContext(), getText(R.string.image_error),
						Toast.LENGTH_LONG).show();
				
				finish();
				
			} else {
				Drawable d = new BitmapDrawable(bm);
				imageView.setBackgroundDrawable(d);
			}
		}
	}
	
	
	
	
}
