/*
 * Pops up a small window for texting the phone number passed in the "phone" extra. Pressing Send
 * shows a progress dialog and runs sendPhoneMsg on an AsyncTask. That method shows the typed text
 * with the number and time in msgBody, posts the session key, number and text to the server, and
 * turns the reply into a notification dialog. The close image just finishes the activity.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhoneSMS extends Activity implements View.OnClickListener{
	
	private EditText editText;
	private Button sendButton;
	private TextView msgBody;
	/**
	 * Reply codes from the SMS request; each selects the message of a notification dialog.
	 */
	private final String error = "ERROR";
	private final String ok = "OK";
	private final String app = "APP";
	private final static String TAG = "PhoneSMS";
	private String phone;
	private ImageView close;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.v(TAG, "onCreate()");
		setContentView(R.layout.message_background_window);
		editText = (EditText)findViewById(R.id.InputText);
		sendButton = (Button)findViewById(R.id.SendButton);
		sendButton.setOnClickListener(this);
		msgBody = (TextView)findViewById(R.id.msgd_content);
		close = (ImageView)findViewById(R.id.close_window);
		close.setOnClickListener(this);
		
		Intent intent = this.getIntent();
		if(intent == null){
			
			finish();
		} else {
		
			phone = intent.getStringExtra("phone");
			Log.v(TAG, "phone = " + phone);
			
			// Without a "phone" extra the window closes. The number is the one texted, and is also
			// shown in each message header.
			if(phone == null) {
				finish();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.SendButton:
				// The request runs off the UI thread, and the dialog is dismissed from the task
				// once the request returns. The field is cleared then, after the task has read it.
				final ProgressDialog pd = ProgressDialog.show(this, null, getText(R.string.sending).toString());
				new AsyncTask<Object, Object, Object>(){

					@Override
					protected Object doInBackground(Object... params) {
						sendPhoneMsg();
						pd.dismiss();
						// The result is not used; onPostExecute only clears the field.
						return true;
					}

					@Override
					protected void onPostExecute(Object result) {
						editText.setText("");
					}
					
				}.execute();
				break;
			case R.id.close_window:
				finish();
				break;
		}
		
	}
	
	private void sendPhoneMsg(){
		// Time and text are read once, so the shown message and the posted one match even if the
		// field changes later.
		final long ts = System.currentTimeMillis();
		final String text = editText.getText().toString();
		// Views change on the UI thread only; this runs on the task's thread.
		runOnUiThread(new Runnable() {
			public void run() {
				setMsgText(text, ts);
			}
		});
		Map<String,String> params = new HashMap<String,String>();
		params.put("sessionkey", general.session);
		params.put("num", phone);
		params.put("text", text);
		try {
			String respond = HttpRequest.sendSMStoPhone(params, "https://proxy.example/talksrv/ts_sms_text.php", "utf-8");
			Log.v(TAG,"response = "+respond);
			// Each known reply picks its own string, and an unknown reply falls through to the
			// error string. An exception from the request is only printed, and no dialog appears.
			if(respond.equals(ok)){
				Consts.Methods.showDialog(this, this.getResources().getString(R.string.Notification), this.getResources().getString(R.string.ok));
			}else if(respond.equals(app)){
				Consts.Methods.showDialog(this, this.getResources().getString(R.string.Notification), this.getResources().getString(R.string.app));
			}else if(respond.equals(error)){
				Consts.Methods.showDialog(this, this.getResources().getString(R.string.Notification), this.getResources().getString(R.string.error));
			}else{
				Consts.Methods.showDialog(this, this.getResources().getString(R.string.Notification), this.getResources().getString(R.string.error));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	public  void setMsgText(String body,long ts)
    {
		// This pattern gives 24-hour time, printing ts as year-month-day followed by hours,
		// minutes and seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date(ts));
		date.replace("\n", " ");
		date.replace("\r", " ");
		// For body "hi" the markup is <span><small>PHONE DATE</small><span><br><span><font
		// size=20>hi</font></span>: a small header line above the body text.
		String tmp = 
		 
		             "<span>"
		             + "<small>" + phone  + " " + date + "</small>"
		             + "<span>"
		             ;
		    

		    tmp += ("<br>"
		             + "<span>"
		             + "<font size=20>"
		             + body 
		             + "</font></span>");
		    
		    // The HTML is turned into styled text first; smiley spans are then laid over that
		    // text, which replaces it in the view.
		    msgBody.setText(Html.fromHtml(tmp));
		    msgBody.setText(Consts.Methods.addSmileySpans(BackgroundMsgsWindow.bgMsgWindow, msgBody.getText()));
             		   
    }
	
	

}
