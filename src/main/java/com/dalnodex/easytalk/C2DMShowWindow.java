/*
 * Shows a title-less popup for an incoming push, built from the "c2dmparams" bundle and the
 * "c2dmbody" text carried by the launching intent. onCreate reads the bundle, sets the button
 * labels and icon for the push type, and publishes the static Handler mhandler, which other code
 * can message to act on that type: it opens the incoming-call screen for a voice call or switches
 * the launcher to its Messages tab for a text. Both buttons use one touch listener class. Accept
 * sets acceptPressed, starts StartService and the launcher, then closes the window; reject only
 * closes it.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class C2DMShowWindow extends Activity {
	private static final String TAG = "C2DMShowWindow";
	/**
	 * Indices handed to ButtonOnClickListener so that one listener class can tell the two buttons
	 * apart.
	 */
	private static final int ACCEPT_BUTTON = 0;
	private static final int REJECT_BUTTON = 1;
	private Bundle bundle = null;
	private Button acceptBtn;
	private Button rejectBtn;
	private TextView notification_msg;
	private ImageView pushImage;
	private int type;
	/**
	 * Static so code outside this activity can post to it; each onCreate replaces it, so it acts
	 * on the newest window's bundle and type.
	 */
	public static Handler mhandler = null;
	/**
	 * Only ever set to true in this class, on accept.
	 */
	public static boolean acceptPressed = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow();
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.c2dm_msg_show);
		// initViews looks up views, so it has to follow setContentView.
		initViews();
		Message msg = new Message();
		// The intent has to carry "c2dmparams", because every read below dereferences this bundle.
		bundle = getIntent().getBundleExtra("c2dmparams");
		msg.setData(bundle);
		String body = getIntent().getStringExtra("c2dmbody");
		long  timestamp = bundle.getLong("timestamp");
		String  remoteId = bundle.getString("rid");
		type = bundle.getInt("type");
		// Addresses are stored as int and ports as short in the bundle and are widened here only
		// for the log line.
		long	localIp = bundle.getInt("iip");
		int localPort = bundle.getShort("iport");
		long externalIp = bundle.getInt("eip");
		int	externalPort = bundle.getShort("eport");
		int codec = bundle.getInt("codec");
		String	udid = bundle.getString("udid");
		long messageId = bundle.getLong("messageId");

		Log.d(TAG, "==== Below params come from C2DMReceiver ====");
		Log.d(TAG, "type = " + type + ", timestamp = "
				+ timestamp +", localIp = "+ localIp +", localPort = "
				+ localPort + ", externalIp = " + externalIp + ", externalPort = "
				+ externalPort + ", remoteId = " + remoteId +", codec = " + codec
				+", udid = " + udid + ", messageId = " + messageId
				+ ", body = " + body);

		{
			// Only a voice call and a text message change the screen; answer, hangup, signed-out
			// and ringing keep the layout's default labels and image, and an unknown type is only
			// logged.
			switch(type){
			case C2DMReceiver.VOICE_CALL:
				acceptBtn.setText(this.getResources().getString(R.string.c2dm_call_answer));
				rejectBtn.setText(this.getResources().getString(R.string.c2dm_call_decline));
				pushImage.setBackgroundResource(R.drawable.minicall);
				notification_msg.setText(body);
				break;
			case C2DMReceiver.VOICE_ANSWER:
			case C2DMReceiver.VOICE_HANGUP:
			case C2DMReceiver.MSG_SIGNEDOUT:
				break;
			case C2DMReceiver.TEXT_MESSAGE:
				// Showing a text message sets C2DMReceiver.number to 0 and clears the "pushPre"
				// preferences before the labels are set.
				initNotificationToken();
				acceptBtn.setText(this.getResources().getString(R.string.c2dm_msg_view));
				rejectBtn.setText(this.getResources().getString(R.string.c2dm_msg_ignore));
				pushImage.setBackgroundResource(R.drawable.minimsg);
				notification_msg.setText(body);
				break;
			case C2DMReceiver.VOICE_RINGING:
				break;
			default:
				Log.e("C2DMShowWindow","No push type match.");
				break;
			}

		}

		// What the handler does depends on the type field read above, not on the Message it
		// receives.
		mhandler = new Handler(){
			public void handleMessage(Message msg) {
				if(type == C2DMReceiver.VOICE_CALL){
					// NO_HISTORY keeps the call screen out of the back stack, SINGLE_TOP reuses it
					// when it is already on top, and NEW_TASK lets it start in its own task.
					Intent incomingCall = new Intent(Luncher.ACTION_CALL_INCOMING).setClass(C2DMShowWindow.this, IncomingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					incomingCall.putExtra("bundle", bundle);
					startActivity(incomingCall);
				}else if(type == C2DMReceiver.VOICE_ANSWER || type == C2DMReceiver.VOICE_HANGUP){

				}else if(type == C2DMReceiver.TEXT_MESSAGE){
					// Needs Luncher.tabHost to exist already, since it is used directly.
					Luncher.tabHost.setCurrentTabByTag("Messages");
				}else if(type == C2DMReceiver.MSG_SIGNEDOUT){

				}
				super.handleMessage(msg);
			}
		};
	}

	void initNotificationToken() {
		C2DMReceiver.number = 0;
		SharedPreferences pushPre = this.getSharedPreferences("pushPre", Context.MODE_PRIVATE);
		pushPre.edit().clear().commit();
	}

	void initViews() {

		acceptBtn = (Button)findViewById(R.id.accept_btn);
		rejectBtn = (Button)findViewById(R.id.reject_btn);
		pushImage = (ImageView)findViewById(R.id.pushImage);
		notification_msg = (TextView)findViewById(R.id.notification_msg);
		acceptBtn.setOnTouchListener(new ButtonOnClickListener(acceptBtn, ACCEPT_BUTTON));
		rejectBtn.setOnTouchListener(new ButtonOnClickListener(rejectBtn, REJECT_BUTTON));
	}

	/**
	 * Handles the press highlight through its GestureDetector's onDown, and the release, with its
	 * button action, directly in onTouch.
	 */
	class ButtonOnClickListener extends ClickGestureListener {

		private Button view;
		private int index;
		/**
		 * The detector reports back to this object, so its onDown below is what runs on a press.
		 */
		private GestureDetector gd = new GestureDetector(this);

		public ButtonOnClickListener(Button btnView, int index) {

			gd.setIsLongpressEnabled(true);
			view = btnView;
			this.index = index;

		}

		public boolean onTouch(View v, MotionEvent event) {

			int eventAction = event.getAction();

			// ACTION_DOWN does nothing here; the light background comes from onDown when the event
			// reaches the detector at the end.
			switch (eventAction) {
			case MotionEvent.ACTION_DOWN:

				break;
			case MotionEvent.ACTION_UP:

				switch (index) {
				case ACCEPT_BUTTON:
					acceptPressed = true;
					v.setBackgroundResource(R.drawable.button_dark);
					Intent itStart = new Intent(C2DMShowWindow.this, StartService.class);
					startService(itStart);
					Intent luncherIntent = new Intent(C2DMShowWindow.this, Luncher.class);
					startActivity(luncherIntent);
					C2DMShowWindow.this.finish();

					break;
				case REJECT_BUTTON:
					v.setBackgroundResource(R.drawable.button_dark);
					C2DMShowWindow.this.finish();
					break;
				}

				break;

			}

			// Every event, the release included, still goes to the detector, and its answer
			// becomes the touch result.
			return gd.onTouchEvent(event);
		}

		public boolean onDown(MotionEvent e) {

			switch (index) {

			case ACCEPT_BUTTON:
				view.setBackgroundResource(R.drawable.button_light);
				break;
			case REJECT_BUTTON:
				view.setBackgroundResource(R.drawable.button_light);

				break;
			}

			// Returning true claims the press, so onTouch returns true and the button keeps
			// getting the rest of the gesture.
			return true;
		}
	}

}
