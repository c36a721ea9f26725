/*
 * Receives push messages and turns each one into a notification. onMessage parses the "msg"
 * extra's JSON into a C2DMBean, copies the bean into the bund field and picks an effect and text
 * by push type. showNotification then builds a notification that opens C2DMShowWindow with that
 * bundle. Text messages also append their body to a history kept in the "pushPre" preferences, and
 * that history becomes the notification body. onRegistered stores the registration id in the
 * "C2dmReg" preferences.
 */
package com.dalnodex.easytalk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	private static final String TAG = "C2DMReceiver";
	public SharedPreferences pushPreference = null;
	
	private NotificationManager _notificationManager = null;
	/**
	 * Effect codes combine lights 1, sound 2 and vibrate 4, so 3 = 1+2, 5 = 1+4, 6 = 2+4 and 7 =
	 * 1+2+4. showNotification matches each exact value rather than testing bits.
	 */
	private static final int _VIBRATE = 4;
	private static final int _LIGHTS = 1;
	private static final int _SOUND = 2;

	private static final int _LIGHTS_VIBRATE = 5;
	private static final int _SOUND_VIBRATE = 6;
	private static final int _LIGHTS_SOUND = 3;
	private static final int _LIGHTS_SOUND_VIBRATE = 7;
	public static final int _NOTIFICATION_CALL_ID = 0;
	public static final int _NOTIFICATION_MSG_ID = 1; 
	/**
	 * showNotification receives these action values and uses them as both the notification id and
	 * the PendingIntent request code. As a result, calls and messages each keep a single
	 * notification that a newer one replaces.
	 */
	public static final int _ACTION_RECEIVE_CALLS = 0;
	public static final int _ACTION_RECEIVE_MESSAGES = 1; 
	/**
	 * Count shown on message notifications. It is static, so it is shared across receiver
	 * instances, and it only increases here.
	 */
	public static int number = 0;
	/**
	 * Push type codes, read from the "t" key of the payload.
	 */
	public static final int VOICE_CALL = 0;
	public static final int VOICE_ANSWER = 1;
	public static final int VOICE_HANGUP = 2;
	public static final int TEXT_MESSAGE = 3;
	public static final int MSG_SIGNEDOUT = 4;
	public static final int VOICE_RINGING = 5;
	
	
	/**
	 * Written by onMessage just before showNotification reads it into the tap intent, so the two
	 * must run in that order.
	 */
	private Bundle bund = null;
	
	/**
	 * Fields that the current push type does not carry keep these defaults.
	 */
	class C2DMBean{
		private String displayname = "";
		private String udid = "";
		private String remoteId = "";
		private String sound = "";
		private String body = "";
		private int codec = -1; 
		private int externalPort = -1; 
		private int localPort = -1;
		private int type = -1;
		
		private long messageId = 0;
		private long callId = 0;
		private long externalIp = 0;
		private long localIp = 0;
		private long timestamp = 0;
	}
	
	
	private StringBuilder pushBody = null;

	/**
	 * Android creates the service through the no-argument constructor, which passes a fixed sender
	 * id.
	 */
	public C2DMReceiver() {
		super("c2dm-sender@example.com");
	}

	public C2DMReceiver(String senderId) {
		super(senderId);
	}
	
	/**
	 * Expects an object with "aps", which holds "sound" and an "alert" containing "body", plus
	 * "s", "r" and "t" and the keys for that type. On a JSON error the bean keeps the fields
	 * filled so far and defaults for the rest. It is never null, so a failure before "t" leaves
	 * type -1.
	 */
	private C2DMBean parseJson(String json){
		C2DMBean cb = null;
		
		try {
			cb = new C2DMBean();
			JSONObject obj_json = new JSONObject(json);
			JSONObject obj_aps = obj_json.getJSONObject("aps");
			JSONObject obj_alert = obj_aps.getJSONObject("alert");
			
			// aps
			cb.sound = obj_aps.getString("sound");
			
	        // alert
			cb.body = obj_alert.getString("body");
			// Takes the text after the first colon, trimmed: "x: hello" gives "hello". With no
			// colon, indexOf returns -1, so the whole body is trimmed.
			cb.displayname = cb.body.substring(cb.body.indexOf(":") + 1).trim();
			
			// json
			cb.timestamp = obj_json.getLong("s");
			cb.remoteId = obj_json.getString("r");
			cb.type = obj_json.getInt("t");
			switch(cb.type){
				case TEXT_MESSAGE:
					cb.messageId = obj_json.getLong("m");
	
					break;
	
				case VOICE_CALL:
					cb.localIp = obj_json.getLong("i");
					cb.localPort = obj_json.getInt("p");
					cb.externalIp = obj_json.getLong("ei");
					cb.externalPort = obj_json.getInt("ep");
					cb.codec = obj_json.getInt("c");
					cb.udid = obj_json.getString("u");
					cb.callId = obj_json.getLong("a");
	
					break;
	
				case VOICE_ANSWER:
				case VOICE_HANGUP:
				case MSG_SIGNEDOUT:
				case VOICE_RINGING:
					break;
					
				default:
				Log.e(TAG, "No push type match.");
				break;
			}
			
			Log.d(TAG, "--- Json Analy Successed ---");
			Log.d(TAG, "type = " + cb.type + 
					", timestamp = " + cb.timestamp +
					", localIp = " + cb.localIp +
					", localPort = " + cb.localPort +
					", externalIp = " + cb.externalIp +
					", externalPort = " + cb.externalPort +
					", remoteId = " + cb.remoteId +
					", codec = " + cb.codec +
					", callId = " + cb.callId +
					", udid = " + cb.udid +
					", messageId = " + cb.messageId +
					", displayname = " + cb.displayname +
					", sound = " + cb.sound + 
					", body = " + cb.body );

		} catch (JSONException e) {
			Log.e(TAG, "Json Analy Error, error = " + e.toString());
		}
		
		return cb;
	}
	
	/**
	 * Narrows addresses to int and ports to short. An address keeps its low 32 bits, and port
	 * 40000 becomes -25536, which is 40000 - 65536.
	 */
	private Bundle getBundleFromBean(final C2DMBean bean){
		final Bundle bund = new Bundle();
		
		bund.putLong("timestamp",	bean.timestamp);
		bund.putString("rid",		bean.remoteId);
		bund.putInt("type",			bean.type);
		
		bund.putInt("iip",			(int)		bean.localIp);
		bund.putShort("iport",		(short)		bean.localPort);
		bund.putInt("eip",			(int)		bean.externalIp);
		bund.putShort("eport",		(short)		bean.externalPort);
		bund.putInt("codec",		bean.codec);
		
		
		bund.putLong("callid",		bean.callId);
		bund.putString("udid",		bean.udid);
		bund.putString("displayName",	bean.displayname);
		
		bund.putLong("messageId",	bean.messageId);
		
		return bund;
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v(TAG, "C2DMReceiver message");
		String pushMsg = "";

		// Mode 0 is Context.MODE_PRIVATE.
		pushPreference = getBaseContext().getSharedPreferences("pushPre", 0);

		String pushHistory = pushPreference.getString("pushMsg", "");
		pushBody = new StringBuilder(pushHistory);
		Bundle extras = intent.getExtras();
		
		String tickerText = "";
		String title = "";
		String contentText = "";
		
		if (extras != null) {
			pushMsg = (String) extras.get("msg");
			
			Log.v(TAG, "The received msg = " + pushMsg);

            _notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			C2DMBean bean = parseJson(pushMsg);
			bund = getBundleFromBean(bean);
			
			tickerText = getResources().getString(R.string.c2dm_ticker);
	        title = getResources().getString(R.string.app_name);
	         
			switch(bean.type){
				case TEXT_MESSAGE:
					contentText = getResources().getString(R.string.c2dm_new_msg);
	
	                // The stored history gets a trailing newline and the in-memory text does not.
	                // For example, stored "a\n" plus body "b" shows "a\nb" and stores "a\nb\n", so
	                // later bodies land on new lines.
	                pushBody.append(bean.body);
	                pushPreference.edit().putString("pushMsg", new StringBuilder(pushBody.toString()).append("\n").toString()).commit();
	                Log.d(TAG, "<=====================>body = " + pushBody.toString());
	                
	                showNotification(tickerText, title, contentText, R.drawable.minimsg, pushBody.toString(), bean.sound, _SOUND_VIBRATE, _ACTION_RECEIVE_MESSAGES);
	
					break;
	
				case VOICE_CALL:
					contentText = getResources().getString(R.string.c2dm_new_call);
					// Calls show only the current body, not the message history.
					showNotification(tickerText, title, contentText, R.drawable.minicall, bean.body, bean.sound, _SOUND_VIBRATE, _ACTION_RECEIVE_CALLS);
					break;
					
				// These types are parsed but raise no notification.
				case VOICE_ANSWER:
				case VOICE_HANGUP:
				case MSG_SIGNEDOUT:
				case VOICE_RINGING:
					break;
					
				default:
					Log.e(TAG, "No push type match.");
					break;
			}
		}
	}

	/**
	 * The effect code picks flags and defaults, and every listed effect also sets auto-cancel. A
	 * value outside the listed codes leaves flags and defaults as built.
	 */
	private void showNotification(final String aContentTickerText, final String aContentTitle,
			final String aContentText, final int aContentIcon, final String aNotificationBody, final String aSound, final int aNotificationEffect,
			final int aNotificationId) {
		final Notification n = new Notification(aContentIcon, aContentTickerText, System.currentTimeMillis()); // create the notification
		switch (aNotificationEffect) {
			case _LIGHTS:
				n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				n.defaults = Notification.DEFAULT_LIGHTS;
				break;
			case _SOUND:
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.defaults = Notification.DEFAULT_SOUND;
				break;
			case _LIGHTS_SOUND:
				n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				n.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
				break;
			case _VIBRATE:
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.defaults = Notification.DEFAULT_VIBRATE;
				break;
			case _SOUND_VIBRATE:
				n.flags = Notification.FLAG_AUTO_CANCEL;
				// When no bundled sound matches, defaults is replaced by DEFAULT_SOUND alone. So
				// vibrate stays among the defaults only when a bundled sound is found.
				n.defaults = Notification.DEFAULT_VIBRATE;
				int sound_id = getSoundID(aSound);
				// fall back to the default sound when no bundled sound matches
				if (sound_id == -1)
					n.defaults = Notification.DEFAULT_SOUND;
				else
					n.sound = Uri.parse("android.resource://" + getPackageName() + "" + File.separator + "" + sound_id + "");
				break;
			case _LIGHTS_SOUND_VIBRATE:
				n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				n.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				break;
			case _LIGHTS_VIBRATE:
				n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				n.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
				break;
		}

        // Only message notifications carry the running count.
        if (aNotificationId == _ACTION_RECEIVE_MESSAGES)
            n.number = ++number;

        Intent notifyIntent = new Intent(this, C2DMShowWindow.class);
        // NEW_TASK is needed because the activity is started from a service rather than an
        // activity.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("c2dmparams", bund);
        notifyIntent.putExtra("c2dmbody", aNotificationBody);

        // FLAG_UPDATE_CURRENT swaps in the newest extras when a pending intent with the same
        // request code already exists.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, aNotificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(this, aContentTitle, aContentText, contentIntent);

		_notificationManager.notify(aNotificationId, n);
	}
	
	/**
	 * The first character picks the family ("l" or "r") and the second picks 0 to 5. For example,
	 * "r2" maps to ringin2 and "l9" gives -1. Null or empty input also gives -1.
	 */
	private int getSoundID(final String aSound){
		int sound_id = -1;

		if ( !("".equals(aSound)) && aSound != null) {
			Log.v(TAG, "getSoundID: " + aSound);
			String soundtype = aSound.substring(0, 1).trim();
			String soundnum = aSound.substring(1, 2).trim();

			if("l".equals(soundtype)){
				if("0".equals(soundnum)){
					sound_id = R.raw.l0;
				}else if("1".equals(soundnum)){
					sound_id = R.raw.l1;
				}else if("2".equals(soundnum)){
					sound_id = R.raw.l2;
				}else if("3".equals(soundnum)){
					sound_id = R.raw.l3;
				}else if("4".equals(soundnum)){
					sound_id = R.raw.l4;
				}else if("5".equals(soundnum)){
					sound_id = R.raw.l5;
				}
			}else if("r".equals(soundtype)){
				if("0".equals(soundnum)){
					sound_id = R.raw.ringin;
				}else if("1".equals(soundnum)){
					sound_id = R.raw.ringin1;
				}else if("2".equals(soundnum)){
					sound_id = R.raw.ringin2;
				}else if("3".equals(soundnum)){
					sound_id = R.raw.ringin3;
				}else if("4".equals(soundnum)){
					sound_id = R.raw.ringin4;
				}else if("5".equals(soundnum)){
					sound_id = R.raw.ringin5;
				}
			}
		}
		
		return sound_id;
	}

	@Override
	public void onError(Context context, String errorId) {
		// Errors are only logged.
		Log.v(TAG, "C2DMReceiver error");
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		super.onRegistered(context, registrationId);
		Log.v(TAG, "C2DMReceiver Register");
		// KeepAlivePacket.SendStartPacket reads the id from here.
		context.getSharedPreferences("C2dmReg", Context.MODE_PRIVATE).edit()
				.putBoolean("isRegFlag", true).putString("c2dmRegId", registrationId).commit();
	}

	@Override
	public void onUnregistered(Context context) {
		super.onUnregistered(context);
		Log.v(TAG, "C2DMReceiver UnRegister");
	}

	
}
