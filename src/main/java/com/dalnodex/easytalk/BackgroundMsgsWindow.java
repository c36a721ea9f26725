/*
 * Shows one incoming message in a small window. onCreate reads a "message" bundle, records the
 * sender id in the static rid and renders the text through the static setMsgText. Taps on the
 * message open the conversation in Luncher and close the window, and the close icon just closes
 * it. Sending builds a message row, hands it to Luncher.sendOneMsg, shows the sent text in place
 * and closes the window two seconds later. onDestroy restores the keyguard and clears both
 * statics, so the statics are meaningful only while a window is alive.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pop-up for one incoming message. It turns the screen on and lifts the keyguard until it
 * closes. The static bgMsgWindow and rid let the static setMsgText and other classes reach the
 * live window.
 */
public class BackgroundMsgsWindow extends Activity implements View.OnClickListener{

	private LinearLayout msg_bg_content;
	private EditText editText;
	private Button sendButton;
	private ImageView closeButton;
	/**
	 * Static so the static setMsgText can write into it; it is set in onCreate before setMsgText
	 * is first called.
	 */
	private static TextView msgBody;
	
	public static Activity bgMsgWindow;
	public static final String TAG  = "BackgroundMsgsWindow";
	private String remoteName;
	/**
	 * Sender id of the shown message. It is set in onCreate, read by gotoMsgDetail and sendOneMsg,
	 * and reset to null in onDestroy.
	 */
	public static String rid;
	private KeyguardManager.KeyguardLock keyguardLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate()");
		// Must be set before setMsgText runs below, because setMsgText uses bgMsgWindow as the
		// dialog context and to finish the window.
		bgMsgWindow = this;
		setContentView(R.layout.message_background_window);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		KeyguardManager kg = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The lock is kept in a field because onDestroy must re-enable the same lock object.
		keyguardLock = kg.newKeyguardLock("unLock");
		keyguardLock.disableKeyguard();
		
		msg_bg_content = (LinearLayout)findViewById(R.id.msg_bg_content);
		msg_bg_content.setOnClickListener(this);
		
		editText = (EditText)findViewById(R.id.InputText);
		sendButton = (Button)findViewById(R.id.SendButton);
		sendButton.setOnClickListener(this);
		
		closeButton = (ImageView)findViewById(R.id.close_window);
		closeButton.setOnClickListener(this);
		
		msgBody = (TextView)findViewById(R.id.msgd_content);
		msgBody.setOnClickListener(this);

		Intent intent = getIntent();
		if(intent == null){
			finish();
		}else{
			// The bundle carries msgtype (a short), msgid, rid, msg, dname and ts, where ts is in
			// seconds. Without the bundle the window closes at once.
			Bundle datas = intent.getBundleExtra("message");
			if(datas == null){
				finish();
				return;
			}
			
			// A missing key reads as 0, which setMsgText treats as a plain text message.
			int type = datas.getShort("msgtype");
			long msgid = datas.getLong("msgid");
			rid = datas.getString("rid");
			String body = datas.getString("msg");
			remoteName = datas.getString("dname");
			long ts = datas.getLong("ts");
			
			Log.v(TAG, "type = " + type);
			Log.v(TAG, "msgid = " + msgid);
			Log.v(TAG, "rid = " + rid);
			Log.v(TAG, "body = " + body);
			Log.v(TAG, "remoteName = " + remoteName);
			Log.v(TAG, "ts = " + ts);
			
			setMsgText(body, ts, type, remoteName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// The keyguard lifted in onCreate comes back with the window gone.
		keyguardLock.reenableKeyguard();
		rid = null;
		bgMsgWindow = null;
	}
	
	/**
	 * A non-zero type asks whether to open the conversation instead of showing the text. Type 0
	 * builds an HTML header with the name and time, places the body below it and adds smiley
	 * spans.
	 */
	public static void setMsgText(String body, long ts, int type, String rName){
		if(type != 0){
			// The dialog needs a live window as its context, so this path only works while
			// bgMsgWindow is set.
			new AlertDialog.Builder(bgMsgWindow).setMessage(R.string.mms)
			.setNegativeButton(R.string.No,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					})
			.setPositiveButton(R.string.YES,
					new DialogInterface.OnClickListener() {
						// Yes opens the conversation and then closes the pop-up, in that order, so
						// the launch still has a running activity behind it.
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							((BackgroundMsgsWindow)bgMsgWindow).gotoMsgDetail();
							bgMsgWindow.finish();
						}
					}).show();
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			// ts is in seconds and Date takes milliseconds; for example ts = 90 becomes 90000 ms
			// and is formatted in the device's time zone.
			String timestamp = sdf.format(new Date(1000L*ts));
			timestamp.replace("\n", " ");
			timestamp.replace("\r", " ");
			// Name and body are HTML-escaped so their characters show as text under Html.fromHtml.
			// String.valueOf turns a null value into the text "null" instead of failing.
			String msg = "<span><small>" + TextUtils.htmlEncode(String.valueOf(rName)) + " " + timestamp + "</small><span>";
			msg += "<br><span><font size=20>";
			msg += TextUtils.htmlEncode(String.valueOf(body));
			msg += "</font></span>";
			
			if(msgBody == null){
				bgMsgWindow.finish();
				return;
			}
			
			msgBody.setText(Html.fromHtml(msg));
			// Runs after the HTML text is set, because it adds smiley spans to whatever text the
			// view currently holds.
			msgBody.setText(Consts.Methods.addSmileySpans(bgMsgWindow, msgBody.getText()));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.msg_bg_content:
			gotoMsgDetail();
			finish();
			break;
		case R.id.close_window:
			finish();
			break;
		case R.id.SendButton:
			sendOneMsg();
			// The input is cleared only after sendOneMsg, which reads the field twice: once for
			// the stored row and once for the echo.
			editText.setText("");
			
			// close the window two seconds after sending
			Timer timer = new Timer();
       	    timer.schedule(new TimerTask() {
				public void run(){
					finish();
				}
       	    }, 2000);
			break;
		case R.id.msgd_content:
			gotoMsgDetail();
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens Luncher with incoming_msg set to true, plus the sender id and name of the shown
	 * message.
	 */
	private void gotoMsgDetail(){
		Intent intent = new Intent();
		intent.setClass(this, Luncher.class);
		intent.putExtra("incoming_msg", true);
		intent.putExtra("rid", rid);
		intent.putExtra("rName", remoteName);
		startActivity(intent);
	}
	
	/**
	 * Reads column 6 of the first row that getMessage returns as a running count and stores count
	 * + 1 as messageid. For example, 4 gives "5", and no rows gives "1". Every value except the
	 * names and text goes in as a string, and the timestamp is in seconds.
	 */
	private void sendOneMsg(){
		long ts = System.currentTimeMillis() / 1000;
		
		// The shared database manager is created on first use if no other screen has made it.
		if (Messages.dbM == null)
			Messages.dbM = new DatabaseManager(this);
		Log.v(TAG, "sendOneMsg(): lid = " + rid);
		Cursor sumCursor = Messages.dbM.getMessage(Messages.msgFrom, rid);
		int total = 0;
		if(sumCursor != null && sumCursor.getCount() >= 1){
			sumCursor.moveToFirst();
			total = sumCursor.getInt(6);
		}
		
		ContentValues values = new ContentValues();
		values.put("localid", Luncher.myLocalID);
		// "Me" stands in when the local name is unknown; the echo below uses the same fallback.
		values.put("localname", Luncher.myLocalName==null?"Me":Luncher.myLocalName);
		values.put("remoteid", rid);
		values.put("remotename", remoteName);
		values.put("message", editText.getText().toString());
		values.put("timestamp", Long.toString(ts));
		values.put("incoming", Integer.toString(DatabaseHelper.MSGDETAIL_INCOMING_NO));
		values.put("isfirst", Integer.toString(1));
		values.put("messageid", Integer.toString(total+1));
		values.put("isreceived", Integer.toString(DatabaseHelper.MSGDETAIL_ISRECV_NO));
		values.put("type", Integer.toString(DatabaseHelper.MSGDETAIL_TYPE_TXT));
		values.put("filestatus", Integer.toString(DatabaseHelper.MSGDETAIL_FILE_STATUS_NULL));
		// The result code is only logged.
		long rc = Luncher.sendOneMsg(values);
		Log.v(TAG, "BackgroundMsgsWindow: replyMessage(), rc = " + rc);
		
		setMsgText(editText.getText().toString(), ts, 0, Luncher.myLocalName==null?"Me":Luncher.myLocalName);
	}
}
