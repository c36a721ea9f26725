/*
 * Runs as a background Android service that keeps the app's socket link and call registration in
 * step with the network, and dispatches events that other code posts to mHandler. Static fields
 * hold the shared state (context, the TCP client, registration flags, the cached account), so
 * activities and the handler reach it without binding. onCreate must run first: it sets context,
 * resolves the server list, reads or creates the device id, binds EasytalkService and starts
 * listening for connectivity changes. Connectivity broadcasts post OPEN_SOCKET or CLOSE_SOCKET to
 * mHandler, which opens or closes the socket and schedules call registration after a 3-second
 * delay.
 */
package com.dalnodex.easytalk;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.rallanex.asip.general.TCPClient;
import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.packets.KeepAlivePacket;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class StartService extends Service {
	private static final String TAG = "StartService";

	/**
	 * Set by mConnection when EasytalkService connects and cleared on disconnect, so it stays null
	 * until that callback has run.
	 */
	public static EasytalkService mService;
	public static boolean mIsBound = false;	
	public static String UDID = "";

	private static AudioManager audioManager;
	/**
	 * Each flag is true from the start of its attempt until it succeeds or gives up, including
	 * through its 3-second retries, so a registration and a deregistration wait for each other.
	 */
	private static boolean unRegistering = false, registering = false;
	/**
	 * Network type and Wi-Fi IP from the last CONNECTED broadcast; both start at -1, so the first
	 * connection always counts as a change.
	 */
	private static int lastType = -1, lastIp = -1;
	/**
	 * Set to the service instance in onCreate; the handler casts it back to StartService, so
	 * mHandler and the static helpers need onCreate to have run.
	 */
	public static Context context;

	private static SharedPreferences macPreferences;
	public static final String SENDER_ID = "YOUR_C2DM_SENDER_ID";//使用C2DM的时候需要对应Server端

	/**
	 * Custom codes placed in Message.arg1 by the connectivity receiver, since mHandler switches on
	 * arg1 rather than what.
	 */
	public static final int OPEN_SOCKET = 111;
	public static final int CLOSE_SOCKET = 222;
	
	public static final String MESSAGE_KEY_ONE = "msg";


	public static Account acc = null;
	public static boolean regflag = false;
	public static boolean menuContext = false;
	
	private static String proxyserver = "";
	private static int nat = 0;
	/**
	 * Registration timeout passed to CallRegister; unRegisterCallSystem passes 0 instead.
	 */
	private static int timeout = 300;
	/**
	 * Written by the connectivity receiver; RegisterCallSystem returns without registering while
	 * it is false.
	 */
	public static boolean hasNetwork = false;
	public static TCPClient tCPClient = null;
	public static WeakReference<TCPClient> wrTCPClient = null;

	/**
	 * Selects the case by msg.arg1; for ADD_ACCOUNT_RESPONSE the what field carries the result
	 * code instead.
	 */
	public static final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case general.TYPE_INCOMING_MESSAGE:	// 收到新消息
				// Closes any open screens before the message is handed to Luncher and, unless a
				// call screen is up, shown in the background window.
				if (Luncher.luncherActivity != null) {
					Luncher.luncherActivity.finish();
				}
				if (RegActivity.regActivity != null) {
					RegActivity.regActivity.finish();
				}
				if (VoiceActivity.voiceActivity != null) {
					VoiceActivity.voiceActivity.finish();
				}
				if (NewMsgActivity.newMsgActivity != null) {
					NewMsgActivity.newMsgActivity.finish();
				}
				if (ImageReviewActivity.imageActivity != null) {
					ImageReviewActivity.imageActivity.finish();
				}
				// 只有设备支持Google地图时才关闭地图界面
				try {
					// Class.forName throws when the maps library is absent, so the catch logs and
					// the map screen is not touched.
					Class.forName("com.google.android.maps.MapActivity");
					if (GoogleMapView.googleMapView != null) {
						GoogleMapView.googleMapView.finish();
					}
				} catch (Exception e) {
					Log.v("StartService", context.getString(R.string.google_map_cannot_use));
				}
				Luncher.incomingMessage(msg);
				Log.v("StartService", "IncomingCallActivity.curActivity = " + IncomingCallActivity.curActivity);
				if(IncomingCallActivity.curActivity == null)	//如果有来电，就不调用
					((StartService)context).startMsgWindow(msg);	//程序处于后台时的信息显示
				break;

			case RegActivity.ADD_ACCOUNT_RESPONSE:	// 增加账号的响应
				Log.v("StartService", "mHandler:RegActivity.ADD_ACCOUNT_RESPONSE");
				String sid = msg.getData().getString("sid");
				// The result code travels in msg.what, while arg1 only selected this case.
				RegActivity.ADD_RESPONSE = msg.what;
				// A start packet is sent only for an ADD_OK_UPGRADE result with a non-empty sid;
				// every other result falls through to the log line.
				if (!"".equals(sid) && sid != null && RegActivity.ADD_RESPONSE == RegActivity.ADD_OK_UPGRADE) {
					KeepAlivePacket.SendStartPacket(sid);
					break;
				}
				Log.e("test", "----sid---- is null, StartPkt failed!");
				break;
				
			case general.TYPE_CALL_TERMINATED:
				Luncher.callTerminated(msg);
				break;

			case general.TYPE_MESSAGE_RESPONSE:
				Luncher.messageResponse(msg);
				break;
				
			case general.TYPE_MESSAGE_PEER_RESPONSE:
				Luncher.messagePeerResponse(msg);
				break;
				
			case general.PHONE_ACTION_SESSION:	// 主session 注册						
				Log.v("StartService", "mHandler:P2PLib.PHONE_ACTION_SESSION");
				SharedPreferences sippreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME",
						MODE_PRIVATE);
				// needreg defaults to 0, which triggers registration; any other stored value skips
				// it.
				int needreg = sippreferences.getInt("needreg", 0);
				Log.i(TAG, ":needreg = " + needreg);

				if(needreg == 0){
					sippreferences = context.getSharedPreferences("REG_STORE", MODE_PRIVATE);
					String accountid = sippreferences.getString("accountid", "");
					System.out.println("StartServicemHandler:accountid = " + accountid);
					// The second argument is an MD5 digest of UDID joined with the current time in
					// milliseconds, so each call passes a different value.
					RegActivity.sipRegister(accountid, 
							Consts.Methods.getMD5Str(UDID+System.currentTimeMillis()));	//进行注册
				}
				break;

			case general.PHONE_ACTION_CALL_REGISTER:
				Log.v("StartService", "mHandler:RegActivity.PHONE_ACTION_CALL_REGISTER");
				// Registration itself runs after a 3-second timer; the account balance lookup runs
				// on a background thread only while the launcher activity exists.
				registerSipCall();
				if(Luncher.luncherActivity != null){
					new AsyncTask<Object, Object, Object>(){
						protected Object doInBackground(Object... params) {
							Luncher.getSipAccountOverage();
							return true;
						};
					}.execute();
				}
				break;
				
			case general.TYPE_LAST_MESSAGE_ID:
				// Peer replies go to the latest offline-message task and are dropped while none
				// has been started.
				if(getOffMsg != null){
					getOffMsg.getLastMsgIdFromPeer(msg);
				}				
				break;
				
			case general.TYPE_SENDER_LIST:
				if(getOffMsg != null){
					getOffMsg.getSenderListFromPeer(msg);
				}
				break;
								
			case general.TYPE_OFFLINE_PEER_RESP_RESPONSE:
				if(getOffMsg != null){
					getOffMsg.getOffPeerRespFromPeer(msg);
				}
				break;

			case general.TYPE_GET_OFF_LINE_MSG:	// 获取离线消息
				// Each request replaces getOffMsg with a new task, so the three reply cases above
				// feed only the most recent one.
				getOffMsg = new GetOffMsgAyn();
				getOffMsg.execute();
				break;
			
			case OPEN_SOCKET:
				Log.v("StartService", "mHandler : OPEN_SOCKET");
				// The socket is opened before registration is scheduled; the account overage fetch
				// runs on an AsyncTask thread because it may block.
				openSocket();
				registerSipCall();
				//取得剩余分钟和状态信息
		        new AsyncTask<Object, Object, Object>()
		        {
		            protected Object doInBackground(final Object... args)
		            {
		            	Luncher.getSipAccountOverage();				
		                return true;
		            }
		        }.execute();	        
				break;
				
			case CLOSE_SOCKET:
				Log.v("StartService", "mHandler : CLOSE_SOCKET");				
				// Resetting the stored regid to -1 lets the next RegisterCallSystem register again
				// instead of returning early on the old id.
				closeSocket();				
				SharedPreferences sipPreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME",
						MODE_PRIVATE);
				sipPreferences.edit().putInt("regid", -1).commit();
				break;

			case general.TYPE_MAKE_CALL:
				general.StartRecord();
				break;
			}
		};
	};	
	
	/**
	 * Does nothing while TCPClient.isOpening is set or no client exists; otherwise closes the
	 * client, drops the strong and weak references and requests a garbage collection.
	 */
	public static void closeSocket() {
		System.out.println("StartService: closeSocket()");
		if (!TCPClient.isOpening && tCPClient != null) {
			tCPClient.close();
			tCPClient = null;
			wrTCPClient.clear();
			System.gc();
		}
	}

	/**
	 * Skipped entirely while a client is still opening; an existing client is closed first, then a
	 * new one is created and started with execute().
	 */
	public static void openSocket() {
		if (!TCPClient.isOpening){			
			if(tCPClient != null){
				closeSocket();
			}
			System.out.println("StartService: openSocket()");
			tCPClient = new TCPClient();
			wrTCPClient = new WeakReference<TCPClient>(tCPClient);
			wrTCPClient.get().execute();
		}
	}

	/**
	 * If the background window already shows the same rid, its text is updated in place; otherwise
	 * the fields are copied into a new bundle and the window is started. FLAG_ACTIVITY_NEW_TASK is
	 * needed because the activity is started from a Service context.
	 */
	final void startMsgWindow(android.os.Message msg) {
		Log.v("StartService", "BackgroundMsgsWindow.rid = " + BackgroundMsgsWindow.rid + ";rid = " + msg.getData().getString("rid"));
		if (BackgroundMsgsWindow.rid != null && BackgroundMsgsWindow.rid.equals(msg.getData().getString("rid"))) {
			BackgroundMsgsWindow.setMsgText(msg.getData().getString("msg"), msg.getData().getInt("ts"),
					msg.getData().getShort("msgtype"), msg.getData().getString("dname"));
		} else {			
			Bundle data = new Bundle();
			data.putString("rid", msg.getData().getString("rid"));
			data.putLong("msgid", msg.getData().getLong("msgid"));
			data.putString("msg", msg.getData().getString("msg"));
			data.putString("dname", msg.getData().getString("dname"));
			// ts is read as an int but stored as a long, so readers of this bundle find it with
			// getLong.
			data.putLong("ts", msg.getData().getInt("ts"));
			data.putShort("msgtype", msg.getData().getShort("msgtype"));
			Intent intent = new Intent();
			intent.setClass(this, BackgroundMsgsWindow.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("message", data);
			startActivity(intent);
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Hands the enclosing StartService instance to code that holds this binder.
	 */
	public class StartBinder extends Binder {

		StartService getService() {
			return StartService.this;
		}
	}
	
	public static long ipToInt(String addr) {
        String[] addrArray = addr.split("\\.");
        long num = 0;
        for (int i=0;i<addrArray.length;i++) {
            int power = 3-i;
            num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
        }
        return num;
    }	

	private void UpdateFBAccount(){
	}
	
	protected static GetOffMsgAyn getOffMsg = null;
	/**
	 * Uses the account id stored at AB_ACC_INDEX in the database; if that is blank, falls back to
	 * the id saved in REG_STORE, sends with it and writes it into the database. Nothing is sent
	 * when both are blank.
	 */
	public static void sendStartPacket() {
		// 找出第一个账户并发送startpacket
		DatabaseManager db = new DatabaseManager(context);
		String accid = db.getAccountLocalIdStr(Consts.Ints.AB_ACC_INDEX);
		Log.v("StartPkt", "StartService accid = " + accid);
		if (accid != null && !"".equals(accid.trim())) {
			KeepAlivePacket.SendStartPacket(accid);
		} else {
			SharedPreferences preferences = context.getSharedPreferences("REG_STORE", MODE_PRIVATE);
			accid = preferences.getString("accountid", "");
			Log.v("StartPkt", "StartService preferences.getString(accountid) = " + accid);
			if(accid != null && !"".equals(accid.trim())){
				KeepAlivePacket.SendStartPacket(accid);
				db.updateAccountItemFromId(accid);
			}
		}
		db.close();
	}
	
	public void onCreate() {
		super.onCreate();
		// context is assigned first because C2DM registration, the handler and every static helper
		// read it.
		context = this;		
		System.out.println("StartService------>onCreate()");
		
		if(Consts.Ints.SDK >= 8){	//C2DM needs sdk >= 8
			Log.v(TAG, "---- C2DM Register Start ... ----");
			C2DMessaging.register(context, SENDER_ID);
			Log.v(TAG, "---- C2DM Register Finished. ----");
		}
		
		macPreferences = getBaseContext().getSharedPreferences("macaddress", MODE_PRIVATE);
        // Fetches the server list off the main thread; a non-empty result is cached under
        // SERVER_URLS, otherwise the cached value, possibly null, is used, and either goes to
        // getBestServerUrl.
        new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				String serverUrls = HttpRequest.getServerUrl();
				Log.i("test", " Download : serverUrls = " + serverUrls);
				if(serverUrls != null && !"".equals(serverUrls)) {
					macPreferences.edit().putString("SERVER_URLS", serverUrls).commit();
				}else {
					serverUrls = macPreferences.getString("SERVER_URLS", null);
					Log.v(TAG, "serverUrls = " + serverUrls);
				}
				Consts.Methods.getBestServerUrl(serverUrls);
				return true;
			}
		}.execute();
        
        // The asip library is loaded before general.getInstance() is first called.
        loadNativeLibrary();
        //测试声音
        general.getInstance();
        
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Mutes and then unmutes the microphone, logging the state after each call, so the
		// microphone ends unmuted.
		audioManager.setMicrophoneMute(true);
		Log.v(TAG, "mic mute" + audioManager.isMicrophoneMute());
		audioManager.setMicrophoneMute(false);
		Log.v(TAG, "mic mute" + audioManager.isMicrophoneMute());
		// The id lives in device-wide system settings under ET_UDID; when absent, generateUDID
		// writes one there and it is read back.
		UDID = android.provider.Settings.System.getString(getContentResolver(), "ET_UDID");
		Log.d(TAG, "StartService getContentResolver() = " + getContentResolver());
		Log.d(TAG, "StartService UDID = " + UDID);
		
		if(UDID == null || "".equals(UDID)){//UDID is empty on the first run, so create one.
			generateUDID();
			UDID = android.provider.Settings.System.getString(getContentResolver(), "ET_UDID");
			Log.d(TAG, "StartService UDID = " + UDID);
		}
		
		UpdateFBAccount();
		
        // Binds through the application context with BIND_AUTO_CREATE; mService is filled later by
        // mConnection's callback, not by this call.
        getApplicationContext().bindService(new Intent(StartService.this,
    			EasytalkService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        // The receiver has to exist before startListening registers it.
        mReceiver = new ConnectivityBroadcastReceiver();
        startListening(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Unregisters the connectivity receiver through the context saved in startListening.
		stopListening();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * Hashes ANDROID_ID, the Wi-Fi MAC, the current time and a random 12-character hex string,
	 * then right-pads the digest with '0' to 40 characters, so a 32-character digest gets 8 zeros;
	 * the result is written to system settings under ET_UDID.
	 */
	public void generateUDID(){
		
		String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String macAddress = getLocalMacAddress();
		String randomMac = getRandomMac();
		Log.d(TAG, "StartService androidId=" + androidId);
		Log.d(TAG, "StartService macAddress=" + macAddress);
		Log.d(TAG, "StartService randomMac=" + randomMac);
		UDID = Consts.Methods.getMD5Str((androidId+macAddress+System.currentTimeMillis()+randomMac));
		
		// 用0补足40位
		StringBuilder sb = new StringBuilder(UDID);
		// The bound uses UDID.length(), which stays fixed while sb grows, so exactly 40 minus that
		// length zeros are appended, and none when the digest already has 40 or more.
		for(int i = 0 ; i < (40-UDID.length()) ; i++){
			sb.append("0");
		}
		UDID = sb.toString();
		
		Log.d(TAG, "StartService MD5(UDID) = " + UDID);
		// The result of putString is only logged; onCreate rereads the setting afterwards.
		boolean succ = android.provider.Settings.System.putString(getContentResolver(),"ET_UDID", UDID);
		Log.v(TAG, "succ = " + succ);

	}
	
	/**
	 * Synchronized on the class. Returns early when an id is already stored (regid > 0), when
	 * there is no network or when the username is empty. When CallRegister returns -1 it schedules
	 * itself again in 3 seconds and leaves registering true, so retries continue until success,
	 * network loss or an empty username.
	 */
	public static synchronized void RegisterCallSystem() {
		registering = true;
		SharedPreferences sipPreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME",
				MODE_PRIVATE);
		Log.v(TAG, "sipPreferences.getString(username) = "
				+ sipPreferences.getString("username", "") + ";sipPreferences.getString(password) = "
				+ "***" + ";sipPreferences.getString(displayname) = "
				+ sipPreferences.getString("displayname", "") + ";sipPreferences.getString(authuser) = " 
				+ sipPreferences.getString("authuser", "") + ";proxyserver = "
				+ proxyserver + ";timeout = " + timeout + ";nat = " + nat);
		int regid = sipPreferences.getInt("regid", -1);
		Log.v(TAG, "RegisterCallSystem(): regid = " + regid);
		if (regid > 0 || !hasNetwork) {
			registering = false;
			return;
		}
		if (sipPreferences.getString("username", "") != null
				&& !"".equals(sipPreferences.getString("username", ""))) {
			regid = general.getInstance().CallRegister(Consts.Https.PHONE_DOMAIN,
					sipPreferences.getString("username", ""),
					sipPreferences.getString("displayname", ""),
					sipPreferences.getString("authuser", ""), 
					sipPreferences.getString("password", ""), "*",
					proxyserver, timeout, nat);
			
			Log.i("StartService", "---------------StartEasytalkNetwork--------------- regid = "
					+ regid);
			if (regid != -1) {
				sipPreferences.edit().putInt("regid", regid).commit();
				registering = false;
			} else {
				// 注册失败，3秒后重试
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						RegisterCallSystem();
					}
				}, 3000);
			}
		} else {
			registering = false;
		}
	}
	
	/**
	 * Does nothing while a registration is running; otherwise waits 3 seconds, then registers, or,
	 * if a deregistration is still in progress, reschedules itself and checks again 3 seconds
	 * later.
	 */
	public static void registerSipCall(){
		Log.v(TAG, "registerSipCall(): unRegistering = " + unRegistering + "and registering = " + registering);
		if (!registering) {
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					if (!unRegistering) {
						RegisterCallSystem();
					} else {
						registerSipCall();
					}
				}
			}, 3000);
		}
	}
	
	/**
	 * Mirror of registerSipCall: waits for any running registration to finish before
	 * deregistering, rechecking every 3 seconds.
	 */
	public static void unRegisterSipCall(){
		Log.v(TAG, "unRegisterSipCall(): registering = " + registering + " and unRegistering = " + unRegistering);
		if (!unRegistering) {
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					if (!registering) {
						unRegisterCallSystem();
					} else {
						unRegisterSipCall();
					}
				}
			}, 3000);
		}
	}
	
	/**
	 * Returns at once when no id is stored (regid -1). On success the stored id is reset to -1;
	 * when CallRegister returns -1 it retries every 3 seconds with unRegistering kept true.
	 */
	public static void unRegisterCallSystem() {
		unRegistering = true;
		SharedPreferences sipPreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME",
				MODE_PRIVATE);
		Log.v(TAG, "sipPreferences.getString(username) = "
				+ sipPreferences.getString("username", "") + ";sipPreferences.getString(password) = "
				+ "***");
		int regid = sipPreferences.getInt("regid", -1);
		Log.v(TAG, "unRegisterCallSystem(): regid = " + regid);
		if (regid == -1) {
			unRegistering = false;
			return;
		}
		if (sipPreferences.getString("username", "") != null
				&& !"".equals(sipPreferences.getString("username", ""))) {
			// timeout为0表示注销
			regid = general.getInstance().CallRegister(Consts.Https.PHONE_DOMAIN,
					sipPreferences.getString("username", ""),
					sipPreferences.getString("displayname", ""),
					sipPreferences.getString("authuser", ""),
					sipPreferences.getString("password", ""), "*",
					proxyserver, 0, nat);
			
			Log.i("test", "---------------unRegisterCallSystem--------------- regid = "
					+ regid);
			if (regid != -1) {
				sipPreferences.edit().putInt("regid", -1).commit();
				unRegistering = false;
			} else {
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						unRegisterCallSystem();
					}
				}, 3000);
			}
		} else {
			unRegistering = false;
		}
	}
	
	/**
	 * Guards startListening and stopListening so the receiver is registered and unregistered at
	 * most once each.
	 */
	private boolean mListening;

	private Context mContext;

	private ConnectivityBroadcastReceiver mReceiver;

	private NetworkInfo mNetworkInfo;
	
	/**
	 * unregisterReceiver throws for a receiver that is not registered, so the mListening flag is
	 * what lets stopListening run after any number of start calls.
	 */
	public synchronized void startListening(Context context) {
        if (!mListening) {
            mContext = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//"android.net.conn.CONNECTIVITY_CHANGE"
            context.registerReceiver(mReceiver, filter);
            mListening = true;
        }
    }
	
	 public synchronized void stopListening() {
        if (mListening) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mNetworkInfo = null;
            mListening = false;
        }
    }
	 
	/**
	 * Acts only on the CONNECTED and DISCONNECTED states; other states leave hasNetwork and the
	 * socket unchanged.
	 */
	public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            Log.e("StartService", "onReceived() called with " + intent);
	            return;
	        }else{
				mNetworkInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				String state = mNetworkInfo.getState().toString();
				Log.v(TAG, "ConnectivityBroadcastReceiver ---> state = " + state);
				if ("CONNECTED".equals(state)) {
					hasNetwork = true;
					Message msg = new Message();
					msg.arg1 = OPEN_SOCKET;
					mHandler.sendMessage(msg);
					int type = mNetworkInfo.getType();
					// The IP is taken from the Wi-Fi connection info whatever the network type,
					// and only feeds the change check below.
					WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
					WifiInfo wifiInfo = wm.getConnectionInfo();
					int ip = wifiInfo.getIpAddress();
					Log.v(TAG, "type = " + type);
					Log.v(TAG, "ip = " + ip);
					Log.v(TAG, "lastType = " + lastType);
					Log.v(TAG, "lastIp = " + lastIp);
					// 通话中网络发生变化时提示用户结束通话
					if (type != -1 && (type != lastType || ip != lastIp)) {
						// The prompt appears only during an active call while the dial pad
						// activity exists; its button ends the call through that activity.
						if (general.isInCall() && DialPadActivity.dialActivity != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DialPadActivity.dialActivity);
							builder.setTitle(getText(R.string.Attention));
							builder.setMessage(getText(R.string.network_changed));
							builder.setNeutralButton(getText(R.string.YES),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											((DialPadActivity) DialPadActivity.dialActivity)
													.endCall();
										}
									});
							builder.show();
						}
					}
					// Stored after the check so the next broadcast compares against this one.
					lastType = type;
					lastIp = ip;
				} else if ("DISCONNECTED".equals(state)) {
					hasNetwork = false;
					Message msg = new Message();
					msg.arg1 = CLOSE_SOCKET;
					mHandler.sendMessage(msg);
				}
	        }
		}
		
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("StartService", "StartService: onStart");
	}

	/*
	 * 获得服务连接句柄，通过这个句柄来和Service进行通信
	 */
	public static ServiceConnection mConnection = new ServiceConnection() {

		// The binder is cast to EasytalkBinder, so this connection only fits EasytalkService.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// 这里获得service的实例，mService就是我们需要使用的service
			mService = ((EasytalkService.EasytalkBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	
	private void loadNativeLibrary() {
		Log.e("easytalk", "Load Native Library.... ");
		try {
			// Called before general.getInstance() in onCreate; a failure is logged and startup
			// continues.
			System.loadLibrary("asip");
		} catch (Exception ex) {
			Log.e("easytalk", "failed to copy native library: " + ex);
		}
	}

	/**
	 * 获取本地mac地址
	 * @return
	 */
	public String getLocalMacAddress() {

		// Reads the MAC of the Wi-Fi interface from the current connection info.
		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wifi.getConnectionInfo();

		return info.getMacAddress();

	}
	
	/**
	 * 获取本地WLanMAC地址.
	 * 
	 * @return
	 */
	public String getWLANMAC() {
		// Removes dots, or failing that colons, from the MAC; a MAC with neither separator yields
		// an empty string.
		String wlanMac = "";
		if (getLocalMacAddress().indexOf(".") != -1) {
			wlanMac = getLocalMacAddress().replace(".", "");
		} else if (getLocalMacAddress().indexOf(":") != -1) {
			wlanMac = getLocalMacAddress().replaceAll(":", "");
		}
		Log.v("start service", "wlanMac=" + wlanMac);
		return wlanMac;
	}
	
	public static String getRandomMac(){
		StringBuilder sb = new StringBuilder();
		// Twelve picks from these 16 hex digits give a value the length of a MAC without
		// separators.
		String[] chars = new String[]{"a","b","c","d","e","f","0","1","2","3","4","5","6","7","8","9"};
		Random rand = new Random();
		for(int i = 0 ; i < 12 ; i++){
			int rInt = rand.nextInt(chars.length);
			sb.append(chars[rInt]);
		}
		return sb.toString();
	}
	
	public static void getAccountInfo(Context context) {
		SharedPreferences sipPreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME",
				MODE_PRIVATE);
		// Replaces the cached acc with values from SIP_PREFERENCE_NAME, using defaults such as
		// timeout 300, priority 1, regid -1 and PHONE_DOMAIN for missing keys.
		acc = new Account();
		acc.username = sipPreferences.getString("username", "");
		acc.displayname = sipPreferences.getString("displayname", "");
		acc.domain = sipPreferences.getString("domain", Consts.Https.PHONE_DOMAIN);
		acc.password = sipPreferences.getString("password", "");
		acc.authuser = sipPreferences.getString("authuser", "");
		acc.proxyserver = sipPreferences.getString("proxyserver", "");
		acc.timeout = sipPreferences.getInt("timeout", 300);
		acc.voicemail = sipPreferences.getString("voicemail", "");
		acc.phonenumber = sipPreferences.getString("phonenumber", "");
		acc.nat = sipPreferences.getInt("nat", 0);
		acc.prefixtext = sipPreferences.getString("prefixtext", "");
		acc.prefix = sipPreferences.getInt("prefix", 0);
		acc.ringtone = sipPreferences.getInt("ringtone", 0);
		acc.needreg = sipPreferences.getInt("needreg", 0);
		acc.priority = sipPreferences.getInt("priority", 1);
		acc.regid = sipPreferences.getInt("regid", -1);
	}

	public static Account getRegisteredAccount(Context context) {
		// Loads acc only when it is null; later calls return the same cached object until
		// getAccountInfo runs again.
		if(acc == null){
			getAccountInfo(context);
		}
		Log.v("getRegisteredAccount", "displayname=" + acc.displayname);
		return acc;
	}
	
	public static void setRegisterResult(int regid, String result){
		SharedPreferences sipPreferences = context.getSharedPreferences("SIP_PREFERENCE_NAME",
				MODE_PRIVATE);
		// Both the id and the result text are stored; regflag becomes true for any id other than
		// -1.
		sipPreferences.edit().putInt("regid", regid).commit();
		sipPreferences.edit().putString("resultstr", result).commit();
		if (regid != -1) {
			regflag = true;
		} else {
			regflag = false;
		}
	}
	
	
}
