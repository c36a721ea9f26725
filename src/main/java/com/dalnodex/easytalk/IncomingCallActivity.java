/*
 * Shows the ringing screen for an incoming SIP call and ends it by answer, decline, a 30-second
 * timeout, a headset button press or procTerminatedCall. onCreate inserts a call-log row from the
 * launching bundle and sets up ringtone and vibration from the sound preferences. It then attaches
 * a press-and-release listener to each button and starts the timer. Each ending route rewrites
 * that row by callRowId or hands the call on. Static flags shared with the rest of the app drive
 * the lifecycle: CALL_STOPPED gates onCreate, and is_Running_In_Background makes onStop choose
 * between posting an ongoing notice that reopens the screen and tearing everything down. Each
 * ending route clears is_Running_In_Background and then calls onStop directly, which stops sound
 * and vibration, cancels the timer and finishes this screen and several other activities.
 */
package com.dalnodex.easytalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class IncomingCallActivity extends Activity
{
	/**
	 * Preference key in spSoundSetting for the ring stream level. showIncomingDetail writes 3 and
	 * applies it, and finish() stores the level the stream has when the screen closes.
	 */
	private static final String RINGVOLUMN = "RINGVOLUMN";
	private static final String TAG = "IncomingCallActivity";
	private int eport;
	private int iip;
	private int eip;
	private int iport;
	/**
	 * SIP call number from the bundle's callNo. AnswerCall accepts or rejects the call by this
	 * number.
	 */
	private int callid;
	private int ring;
	private String incomingCallInfo = "";
	private String displayName = "";
	/**
	 * Vibrator pattern in milliseconds: wait 1000, then vibrate 1000. With repeat index 0 it loops
	 * from the start until vibrator.cancel() in onStop.
	 */
	private long[] pattern = { 1000, 1000 };
	int RingStatus;
	int VibrationStatus;
	int ringtone;
	ImageView answerButton, declineButton;
	Bitmap photo;
	TextView callerText;
	ImageView image;
	private View incoming;
	public static Chronometer mChronometer;
	/**
	 * The live incoming screen, or null after teardown. insertCall, updateCall and
	 * insertMissedCall open the database with it and the toasts use it, so those calls must come
	 * before onStop clears it.
	 */
	public static Activity curActivity;
	/**
	 * Set once and kept across instances. Every notice in this class uses id 331079241, so each
	 * one replaces the last.
	 */
	private static NotificationManager notificationManager;
	private AudioManager audioManager;
	private int ringerMode;
	private LayoutInflater inflater;
	/**
	 * Created in showIncomingDetail only when the ring mode is 1, started in onStart, and stopped
	 * and nulled during teardown.
	 */
	public static MediaPlayer mMediaPlayer;
	/**
	 * Read only by onStop. The lifecycle methods set it true, and each ending route sets it false
	 * just before its own onStop call.
	 */
	public static boolean is_Running_In_Background = true;
	/**
	 * Starts true, and this class only ever sets it true, so onCreate shows the screen only after
	 * other code has set it false.
	 */
	public static boolean CALL_STOPPED = true;
	private SharedPreferences soundPrefs;
	private Timer timerout;
	/**
	 * When true, a pending timeout message is ignored. Answer, decline and teardown set it true;
	 * onCreate and onResume reset it to false.
	 */
	public static boolean timeoutflag;
	/**
	 * Put into the reopen notice's intent under "bundle", which onCreate reads back. It is cleared
	 * to null when the call ends.
	 */
	public static Bundle data = null;
	public static int role = 1;
	private String udid;
	/**
	 * Only ever reset to 0 in this class. The timeout toast shows only when it is 1.
	 */
	public static int rtn = 0;
	public static int IncomingCall = 1;
	int ts;
	/**
	 * Count shown in the missed-call notice. Each timeout or procTerminatedCall adds one, and
	 * onDestroy checks it for zero.
	 */
	public static int missCallNum = 0;
	Vibrator vibrator;
	public Handler mhandler = null;
	public Handler lhandler = null;
	public Intent intent = null;
	private long starttime = 0;
	private long endtime = 0;
	private String rid = "";
	/**
	 * Row id returned by insertNewCall, or -1 if the insert failed. updateCall and
	 * insertMissedCall rewrite the row with this id.
	 */
	private long callRowId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// CALL_STOPPED is true whenever no call is ringing, because answer, decline and timeout
		// all set it. Here the activity closes without reading the intent bundle. soundPrefs and
		// audioManager then stay null, which finish() relies on.
		if (CALL_STOPPED)
		{
			finish();
		}
		else
		{
			is_Running_In_Background = true;

			if (notificationManager == null)
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			curActivity = this;
			Log.d(TAG, "------>onCreate<------");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			Log.v(TAG, "isScreenOn = " + pm.isScreenOn());
			// When the screen is off, a dim wake lock with ACQUIRE_CAUSES_WAKEUP turns it on. The
			// 60000 ms timeout passed to acquire releases it on its own after a minute.
			if (!pm.isScreenOn())
			{
				@SuppressWarnings("deprecation")
				PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
				mWakeLock.acquire(1 * 60 * 1000L);
			}

			inflater = getLayoutInflater();
			incoming = inflater.inflate(R.layout.incoming_call, null);
			setContentView(incoming);
			incoming.setAnimation(AnimationUtils.loadAnimation(curActivity, R.anim.slide_up));

			callerText = (TextView) findViewById(R.id.incoming_call_phonenumber);
			answerButton = (ImageView) findViewById(R.id.answer_incoming_call);
			declineButton = (ImageView) findViewById(R.id.decline_incoming_call);
			timeoutflag = false;

			intent = getIntent();
			Log.v(TAG, "intent = " + intent);
			// The bundle carries phone (the remote id), callNo and displayName. It comes from
			// whatever launched the activity or from the notice built in showNotification.
			Bundle b = intent.getBundleExtra("bundle");
			Log.v(TAG, "b = " + b);
			rid = b.getString("phone");
			callid = b.getInt("callNo");
			incomingCallInfo = b.getString("displayName");
			// This must run before any answer, decline or timeout handling. Those paths update the
			// row whose id insertCall() stores in callRowId, and callRowId stays -1 if the insert fails.
			insertCall(b);
			// Seconds since the epoch, e.g. 12,345,678 ms gives 12345. updateCall and
			// insertMissedCall write this as calltime, while insertCall takes its own timestamp.
			ts = (int) (System.currentTimeMillis() / 1000);
			Log.v(TAG, "IncomingCallActivity: incomingCall(), rid = " + rid + ", callid = " + callid);
			Log.v(TAG, "IncomingCallActivity: incomingCall(), incomingCallInfo = " + incomingCallInfo);
			showIncomingDetail(rid);

			// Index 0 marks the answer button and 1 the decline button; gestureListener switches
			// on this index.
			answerButton.setOnTouchListener(new gestureListener(this, answerButton, 0));
			declineButton.setOnTouchListener(new gestureListener(this, declineButton, 1));
			// The timer starts only after the row and the sound are set up, because the timeout
			// path rewrites the row and stops the sound.
			isTimeOut(rid, callid);
		}
	}

	// treats the call as missed if it is not answered within 30 seconds
	public void isTimeOut(final String rid, final long callid)
	{
		// Timer runs its task on its own background thread, so the task only posts a message.
		timerout = new Timer();

		// Created during onCreate, the handler is bound to the main thread's looper, so the
		// missed-call work below runs on the UI thread.
		mhandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// timerout.cancel() does not remove a message that was already posted, so this
				// check makes a message arriving after answer or decline do nothing.
				if (!timeoutflag)
				{
					CALL_STOPPED = true;
					data = null;
					// Rejects the SIP call, so the stack stops ringing.
					general.getInstance().AnswerCall(IncomingCallActivity.this.callid, false);
					Log.v(TAG, "IncomingCallActivity: isTimeOut : The ongoing phone call timeout! + rtn = " + rtn);
					if (rtn == 1)
					{
						Toast.makeText(curActivity, "The ongoing phone call timeout!", Toast.LENGTH_LONG).show();
					}

					// Order matters here. The row update and the toast use curActivity, which
					// onStop clears, and is_Running_In_Background must be false first so that
					// onStop tears down instead of posting the ongoing notice.
					insertMissedCall(rid, callid, ts, iip, iport, eip, eport, incomingCallInfo, udid);
					Log.v(TAG, "isTimeOut(): onStop()");
					is_Running_In_Background = false;
					onStop();
					// Posted after teardown, this replaces the ongoing notice with the missed-call
					// notice under the same id.
					showMissedCallNotification();
				}
				super.handleMessage(msg);
			}
		};

		// Fires once after 30000 ms. The handler does not check message.what.
		timerout.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 1;
				mhandler.sendMessage(message);
			}
		}, 30000);
	}

	private void showIncomingDetail(String rid)
	{
		// When a value is unset, the defaults are ring mode 1, vibration 0 and ringtone 0.
		soundPrefs = getSharedPreferences("spSoundSetting", 0);
		RingStatus = soundPrefs.getInt("RINGING MODE", 1);
		VibrationStatus = soundPrefs.getInt("VIBRATION MODE", 0);
		ringtone = soundPrefs.getInt("RINGTONE", 0);

		Log.v(TAG, "IncomingCallActivity ringStatus " + RingStatus + " vibrationstatus " + VibrationStatus + " ringtone " + ringtone);

		// The value just committed is read back, so the ring stream is set to level 3 each time.
		soundPrefs.edit().putInt(RINGVOLUMN, 3).commit();
		int ring_volumn = soundPrefs.getInt(RINGVOLUMN, 3);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		audioManager = (AudioManager) curActivity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_RING, ring_volumn, 0);
		setVolumeControlStream(AudioManager.STREAM_RING);
		// the device's own ringer mode, given back by finish()
		ringerMode = audioManager.getRingerMode();
		// The device ringer stays in vibrate mode while this screen shows; the ringtone here comes
		// from mMediaPlayer.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		// A name that DialPadActivity.getCallInfo finds for rid wins. If it returns null or empty,
		// the bundle's displayName is used.
		displayName = DialPadActivity.getCallInfo(curActivity, rid);
		if (displayName == null || "".equals(displayName))
		{
			displayName = incomingCallInfo;
		}
		Log.v(TAG, "IncomingCallActivity: displayName = " + displayName);
		callerText.setText(displayName + "  Calling . . .");

		// Only ring mode 1 creates a player. With any other value mMediaPlayer is null and onStart
		// plays nothing.
		if (RingStatus == 1)
		{
			audioManager.setSpeakerphoneOn(true);
			switch (ringtone)
			{
			case 0:
				ring = R.raw.ringin;

				Log.v("incall", "<<<<<<<<<getring0<<<<<");
				break;
			case 1:
				ring = R.raw.ringin1;
				Log.v("incall", "<<<<<<<<<getring1<<<<<");
				break;
			case 2:
				ring = R.raw.ringin2;
				Log.v("incall", "<<<<<<<<<getring2<<<<<");
				break;
			case 3:
				ring = R.raw.ringin3;
				Log.v("incall", "<<<<<<<<<getring3<<<<<");
				break;
			case 4:
				ring = R.raw.ringin4;
				Log.v("incall", "<<<<<<<<<getring4<<<<<");
				break;
			default:
			}
			// create returns a prepared player; onStart starts it, not this method.
			mMediaPlayer = MediaPlayer.create(this, ring);

			if (VibrationStatus == 1)
				vibrator.vibrate(pattern, 0);
		}
		else
		{
			mMediaPlayer = null;
		}

		if (VibrationStatus == 1)
		{
			vibrator.vibrate(pattern, 0);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Setting the flag again here means a later system onStop posts the reopen notice again.
		is_Running_In_Background = true;
		Log.d(TAG, "------>onRestart<------");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "------>onStart<------");
		Log.d(TAG, "curActivity = " + curActivity);

		// onStart runs after onCreate and on each return from the background, and each time it
		// calls start() on the looping player.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setLooping(true);
			Log.d(TAG, "IncomingCallActivityincomingCall isLooping(): " + mMediaPlayer.isLooping());
			mMediaPlayer.start();
			is_Running_In_Background = true;
		}
	}

	@Override
	protected void onResume()
	{
		// Reopening the screen resets rtn and timeoutflag and cancels id 331079241. Both the
		// ongoing notice and the missed-call notice use that id, so both are removed.
		rtn = 0;
		timeoutflag = false;
		is_Running_In_Background = true;
		notificationManager.cancel(331079241);
		super.onResume();
		Log.d(TAG, "------>onResume<------");

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "------>onPause<------");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "------>onStop<------");

		// True when the system stopped the activity, for example when the user switched away while
		// it rang. The screen stays alive and a notice can reopen it.
		if (is_Running_In_Background)
		{
			showNotification();
		}
		else
		{
			// Teardown: stop the sound, mark the timeout as handled, cancel the timer and
			// vibration, then finish this screen and each other activity whose static reference is
			// set.
			if (mMediaPlayer != null)
			{
				mMediaPlayer.setLooping(false);
				mMediaPlayer.stop();
				mMediaPlayer = null;
			}
			rtn = 0;
			timeoutflag = true;
			if (timerout != null)
			{
				timerout.cancel();
			}
			curActivity = null;
			if (vibrator != null)
			{
				vibrator.cancel();
				vibrator = null;
			}
			finish();
			if (RegActivity.regActivity != null)
			{
				RegActivity.regActivity.finish();
			}
			if (VoiceActivity.voiceActivity != null)
			{
				VoiceActivity.voiceActivity.finish();
			}
			if (NewMsgActivity.newMsgActivity != null)
			{
				NewMsgActivity.newMsgActivity.finish();
			}
			if (ImageReviewActivity.imageActivity != null)
			{
				ImageReviewActivity.imageActivity.finish();
			}
			try
			{
				// Class.forName throws when the Maps class is not on the device, and the catch
				// then logs instead of touching GoogleMapView.
				Class.forName("com.google.android.maps.MapActivity");
				if (GoogleMapView.googleMapView != null)
				{
					GoogleMapView.googleMapView.finish();
				}
			}
			catch (Exception e)
			{
				Log.v(TAG, getString(R.string.google_map_cannot_use));
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "------>onDestroy<------");
		// A missed call's notice stays in place of the ongoing one.
		if (missCallNum == 0)
			Luncher.showNotification(IncomingCallActivity.this);
	}

	@Override
	public void finish()
	{
		Log.d(TAG, "------>onFinish<------");
		// soundPrefs is null only when onCreate() finished early. audioManager is unset in that case
		// too, so this check guards both.
		if (soundPrefs != null)
		{
			soundPrefs.edit().putInt(RINGVOLUMN, audioManager.getStreamVolume(AudioManager.STREAM_RING)).commit();
			audioManager.setRingerMode(ringerMode);
		}
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d(TAG, "onNewIntent ~~~~~~~ intent = " + intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
		{
			// A held headset button sends repeats, and this acts only on the first press. It stops
			// the ringing and rejects the call.
			if (event.getRepeatCount() == 0)
			{
				Log.i("incomingCall", "eventing:=================" + event.toString());
				general.getInstance().AnswerCall(callid, false);
				answerButton.setClickable(false);
				Log.i("IncomingCallActivity", "onKeyDown(): onStop()");
				is_Running_In_Background = false;
				onStop();
			}
		}
		// Returns true for every key code, so no key reaches Activity's default onKeyDown.
		return true;
	}

	public void showNotification()
	{
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this activity forward
		// instead of stacking a new one. data travels as the "bundle" extra that onCreate reads.
		Intent intent = new Intent(this, IncomingCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("bundle", data);
		PendingIntent pdIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification noti = new Notification(R.drawable.icon, getText(R.string.notice1), System.currentTimeMillis());
		noti.setLatestEventInfo(this, StartService.context.getText(R.string.app_name), getText(R.string.notice2), pdIntent);
		// FLAG_NO_CLEAR keeps the notice through a clear-all; onResume removes it by its id.
		noti.flags = Notification.FLAG_NO_CLEAR;
		notificationManager.notify(331079241, noti);
	}

	/**
	 * Ends a ringing call from message data holding rid, callid and eventmsg. It shows eventmsg,
	 * marks the row missed, tears down and posts the missed-call notice. The call state is only
	 * read and logged, and the method always returns 1.
	 */
	public int procTerminatedCall(Message msg)
	{
		String rid = msg.getData().getString("rid");
		long callid = msg.getData().getLong("callid");
		String eventmsg = msg.getData().getString("eventmsg");

		Log.i(TAG, "IncomingCallActivity: procTerminatedCall(), rid = " + rid);
		Log.i(TAG, "IncomingCallActivity: procTerminatedCall(), callid = " + callid);
		Log.i(TAG, "IncomingCallActivity: procTerminatedCall(), eventmsg = " + eventmsg);

		Toast.makeText(curActivity, eventmsg, Toast.LENGTH_LONG).show();

		// check the call state
		int state = general.getCallState(rid);
		Log.i(TAG, "IncomingCallActivity: procTerminatedCall(), call state = " + state);

		// call terminated
		endtime = SystemClock.elapsedRealtime();
		long difftime = (endtime - starttime) / 1000;
		Log.i(TAG, "procTerminatedCall(): onStop()");
		is_Running_In_Background = false;
		// This must run before onStop, which clears the curActivity that insertMissedCall uses.
		insertMissedCall(rid, callid, ts, iip, iport, eip, eport, incomingCallInfo, udid);

		CALL_STOPPED = true;
		data = null;
		onStop();
		showMissedCallNotification();
		Log.i(TAG, "IncomingCallActivity: procTerminatedCall(), call terminated after = " + difftime + " seconds");
		return 1;
	}

	/**
	 * Rewrites the row from insertCall with status PICKUP and the remote id, call id, local id and
	 * name, remote name and ts. The row is chosen by callRowId, not by the callid argument, and
	 * iip, iport, eip, eport and udid are not written.
	 */
	public void updateCall(String remoteid, long callid, int ts, int iip, int iport, int eip, int eport, String incomingCallInfo, String udid)
	{
		Log.v(TAG, "IncomingCallActivity: updateCall(): " + remoteid);

		DatabaseManager dbm = new DatabaseManager(curActivity);
		ContentValues values = new ContentValues();
		values.put("callremoteid", remoteid);
		values.put("callerid", callid);
		values.put("calllocalid", Luncher.myLocalID);
		values.put("calllocalname", Luncher.myLocalName);
		values.put("callremotename", incomingCallInfo);
		values.put("carrier", "isEasyTalkCall");
		values.put("calltime", Integer.toString(ts));
		values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_PICKUP));

		Log.i(TAG, "IncomingCallActivity: updateCall() CALL_REMOTEID = " + remoteid);
		Log.i(TAG, "IncomingCallActivity: updateCall() CALL_CALLID = " + callid);
		Log.i(TAG, "IncomingCallActivity: updateCall() CALL_REMOTENAME = " + incomingCallInfo);
		Log.i(TAG, "IncomingCallActivity: updateCall() CALL_STATUS = " + values.getAsString("callstatus"));
		// callRowId is a long and the cast keeps only the low 32 bits of the row id.
		dbm.updateCall((int) callRowId, values);
		dbm.close();
	}

	/**
	 * Writes the same fields as updateCall plus calldirection INCOMING, with status MISSED.
	 * Decline, timeout and procTerminatedCall each call it before onStop.
	 */
	public void insertMissedCall(String remoteid, long callid, int ts, int iip, int iport, int eip, int eport, String incomingCallInfo, String udid)
	{
		Log.v(TAG, "IncomingCallActivity: insertMissedCall(): " + remoteid);

		// mark the call row inserted in insertCall() as missed
		DatabaseManager dbm = new DatabaseManager(curActivity);
		ContentValues values = new ContentValues();
		values.put("callremoteid", remoteid);
		values.put("callerid", callid);
		values.put("calllocalid", Luncher.myLocalID);
		values.put("calllocalname", Luncher.myLocalName);
		values.put("callremotename", incomingCallInfo);
		values.put("carrier", "isEasyTalkCall");
		values.put("calltime", Integer.toString(ts));
		values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_MISSED));
		values.put("calldirection", Integer.toString(DatabaseHelper.CALL_DIRECTION_INCOMING));
		Log.i(TAG, "IncomingCallActivity: insertMissedCall() CALL_REMOTEID = " + remoteid);
		Log.i(TAG, "IncomingCallActivity: insertMissedCall() CALL_CALLID = " + callid);
		Log.i(TAG, "IncomingCallActivity: insertMissedCall() CALL_REMOTENAME = " + incomingCallInfo);
		dbm.updateCall((int) callRowId, values);
		dbm.close();
	}

	/**
	 * Adds one to missCallNum and posts under the ongoing notice's id, replacing it. After two
	 * timeouts, for example, the text joins you_have, 2 and missed_call with spaces.
	 * FLAG_UPDATE_CURRENT reuses the pending intent that opens Start.
	 */
	public void showMissedCallNotification()
	{
		missCallNum = missCallNum + 1;
		int noti_id = 331079241;
		Intent intent = new Intent(this, Start.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pdIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new Notification(R.drawable.icon, getText(R.string.notice1), System.currentTimeMillis());
		noti.setLatestEventInfo(this, getText(R.string.app_name), getText(R.string.you_have) + " " + missCallNum + " " + getText(R.string.missed_call), pdIntent);
		noti.flags = Notification.FLAG_NO_CLEAR;
		notificationManager.notify(noti_id, noti);

	}

	/**
	 * Acts only when the finger lifts near where it went down. The press shows the pressed image,
	 * and moving more than 75% of the button's width or height away restores the normal image.
	 * Release within that range answers for no 0 or declines for no 1.
	 */
	class gestureListener implements View.OnTouchListener, GestureDetector.OnGestureListener
	{
		/**
		 * The detector supplies onDown, which records the start point; the other gesture callbacks
		 * do nothing.
		 */
		private GestureDetector gd = new GestureDetector(this);
		private Context context;
		private ImageView view;
		private int no = -1;
		private int lastX;
		private int lastY;
		private int dx;
		private int dy;

		public gestureListener(Context context, ImageView v, int no)
		{
			gd.setIsLongpressEnabled(true);
			view = v;
			this.context = context;
			this.no = no;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int ea = event.getAction();

			switch (ea)
			{
			case MotionEvent.ACTION_MOVE:
				// The offset is measured in raw screen coordinates from the press point, so it
				// stays valid once the finger leaves the view. On a 100 px wide button, 80 px
				// sideways is over 75 and cancels, while 60 px does not.
				dx = Math.abs((int) event.getRawX() - lastX);
				dy = Math.abs((int) event.getRawY() - lastY);
				if (dx > v.getWidth() * 0.75 || dy > v.getHeight() * 0.75)
				{// finger moved too far off the button
					Log.i("test", "Change Image!");
					changeImage((ImageView) v, no);
				}
				break;
			case MotionEvent.ACTION_UP:
				Log.i("test", "ACTION_UP");
				changeImage((ImageView) v, no);
				// dx and dy are not recomputed on release; they hold the offset from the last
				// ACTION_MOVE.
				if (dx < v.getWidth() * 0.75 && dy < v.getHeight() * 0.75)
				{
					switch (no)
					{
					// Answer: if Luncher's tab host is not up yet, launch Luncher with the call
					// bundle. Otherwise switch to the Calls tab and start the call in
					// DialPadActivity directly.
					case 0:
						callerText.setText(displayName);
						DialPadActivity.currentRemoteName = displayName;

						Bundle bundle = new Bundle();
						bundle.putString("phoneInfo", displayName);
						bundle.putString("remoteid", rid);
						bundle.putLong("callid", callid);
						bundle.putInt("type", IncomingCall);
						if (Luncher.tabHost == null)
						{
							Intent intent = new Intent(IncomingCallActivity.this, Luncher.class);
							intent.putExtra("incoming_call", bundle);
							startActivity(intent);
						}
						else
						{
							Luncher.tabHost.setCurrentTabByTag("Calls");
							((DialPadActivity) DialPadActivity.dialActivity).startCall(bundle);
						}

						// The row update comes before onStop clears curActivity. finish() does not
						// stop this method, so AnswerCall(callid, true) still accepts the call
						// after teardown.
						updateCall(rid, callid, ts, iip, iport, eip, eport, incomingCallInfo, udid);

						if (Luncher.radioGroup != null)
						{
							Luncher.radioGroup.setVisibility(View.VISIBLE);
						}
						answerButton.setClickable(false);
						timeoutflag = true;
						timerout.cancel();
						Log.i(TAG, "onTouch() 0: onStop()");
						CALL_STOPPED = true;
						data = null;
						is_Running_In_Background = false;
						onStop();
						general.getInstance().AnswerCall(callid, true);
						DialPadActivity.isPhoneCall = true;
						break;
					case 1:
						// Decline rejects the SIP call, records it as missed and tears down.
						// Unlike the timeout path, it posts no missed-call notice.
						general.getInstance().AnswerCall(callid, false);

						insertMissedCall(rid, callid, ts, iip, iport, eip, eport, incomingCallInfo, udid);

						timeoutflag = true;
						timerout.cancel();
						Log.i(TAG, "onTouch() 1: onStop()");
						CALL_STOPPED = true;
						data = null;
						is_Running_In_Background = false;
						onStop();
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}

			// Each event also goes to the detector, which is how ACTION_DOWN reaches onDown after
			// the switch. The true that onDown returns keeps later events of the gesture coming to
			// this listener.
			return gd.onTouchEvent(event);
		}


		@Override
		public boolean onDown(MotionEvent e)
		{
			Log.i("test", "onDown");
			touchImage(view, no);
			lastX = (int) e.getRawX();
			lastY = (int) e.getRawY();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		/**
		 * Both image helpers post through runOnUiThread, which runs the code at once when the
		 * caller is already on the UI thread.
		 */
		public void touchImage(final ImageView v, final int no)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.v(TAG, "IncomingCallActivity: touchImage");
					switch (no)
					{
					case 0:
						v.setBackgroundResource(R.drawable.answer_down);
						break;
					case 1:
						v.setBackgroundResource(R.drawable.decline_down);
						break;
					default:
						break;
					}
				}
			});
		}

		public void changeImage(final ImageView v, final int no)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.v(TAG, "IncomingCallActivity: touchImage");
					switch (no)
					{
					case 0:
						v.setBackgroundResource(R.drawable.answer_normal);
						break;
					case 1:
						v.setBackgroundResource(R.drawable.decline_normal);
						break;
					default:
						break;
					}
				}
			});
		}

	}

	/**
	 * Inserts the first call-log row with status PICKUP, direction INCOMING and callduration 60,
	 * and keeps its id in callRowId for the later rewrites.
	 */
	public void insertCall(Bundle bundle)
	{
		Log.v(TAG, "IncomingCallActivity: insertCall");

		long callNo = bundle.getInt("callNo");
		String accid = bundle.getString("phone");
		String displayName = bundle.getString("displayName");

		Log.v(TAG, "IncomingCallActivity: incomingCall(), accid = " + accid);
		Log.v(TAG, "IncomingCallActivity: incomingCall(), callNo = " + callNo);
		Log.v(TAG, "IncomingCallActivity: imcomingCall(), displayName = " + displayName);

		long ts = System.currentTimeMillis() / 1000;

		// When the local id or name is missing, they are fetched first so that the row carries
		// them.
		if (Luncher.myLocalID == 0 || Luncher.myLocalName == null)
			Luncher.fetchLocalID();

		ContentValues values = new ContentValues();
		values.put("callerid", Long.toString(callNo));
		values.put("calllocalid", Integer.toString(Luncher.myLocalID));
		values.put("calllocalname", Luncher.myLocalName);
		values.put("callremoteid", accid);
		values.put("callremotename", displayName);
		values.put("calltime", Long.toString(ts));
		values.put("callduration", Integer.toString(60));
		values.put("carrier", "isEasyTalkCall");
		values.put("calldirection", Integer.toString(DatabaseHelper.CALL_DIRECTION_INCOMING));
		values.put("callstatus", Integer.toString(DatabaseHelper.CALL_STATUS_PICKUP));

		DatabaseManager dbm = new DatabaseManager(curActivity);
		callRowId = dbm.insertNewCall(values);
		if (callRowId == -1)
		{
			Log.v(TAG, "IncomingCallActivity: insertCall(), insert failed");
		}
		else
		{
			Log.v(TAG, "IncomingCallActivity: insertCall(), rc = " + callRowId);
		}
		dbm.close();
	}
}
