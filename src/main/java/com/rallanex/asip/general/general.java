/*
 * Connects the app to a native SIP call stack and keeps the state of the one current call in
 * static fields. getInstance builds the singleton, and that runs the native init before any other
 * native call. Public methods register accounts, place, answer and end calls, and send DTMF
 * through private native functions. The private on* methods take stack events, update callState,
 * callid and related fields, and post Bundle messages to Luncher.cbHandler, or to
 * StartService.mHandler or a new IncomingCallActivity when that handler is absent. Audio is
 * switched to in-call mode after a call is placed or answered, and back to normal on every
 * teardown path.
 */
package com.rallanex.asip.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dalnodex.easytalk.IncomingCallActivity;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.RegActivity;
import com.dalnodex.easytalk.StartService;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class general {
	private static String TAG = "general";

	private static int isPushCall = 0;

	private static final int PUSH_CALL_YES = 1;
	private static final int PUSH_CALL_NO = 0;

	public static boolean isMute = false;
	public static boolean isHold = false;
	
	public static boolean libready = false;
	public static boolean tcpConnected = false; // P2P TCP connection state
	private static boolean sysConnected = false; 
	
	private static int regid = -1;
	/**
	 * Native call id of the current call, -1 when there is none. It is set from makecall's return,
	 * from AnswerCall, and from the incoming and connected events. The busy, invalid-number and
	 * hangup teardown paths reset it to -1; HangUp leaves it as is.
	 */
	public static int callid = -1;
	public static int num = 0;
	public static boolean CallType = false;

	public static String device_token = "1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234";

	public static String product_type = "1";
	public static String status;
	public static String session;
	private static String aphonenum;
	private static String dtmfkey;
	public static Timer reSendStartPKtTimer;
	public static Timer reSendAddAccTimer;
	public static final int PHONE_ACTION_SESSION = 29;
	public static final int PHONE_ACTION_START_ERROR = 30;
	public static final int PHONE_ACTION_RESEND_STARTPKT = 31;
	public static final int PHONE_ACTION_CALL_REGISTER = 32;
	public static final int PHONE_SIP_ACTION_ERROR = 117;

	public static final int TYPE_REDRAW_MSG = 0;
	public static final int TYPE_INCOMING_CALL = 1;
	public static final int TYPE_INCOMING_MESSAGE = 2;
	public static final int TYPE_MESSAGE_RESPONSE = 3;
	public static final int TYPE_MESSAGE_PEER_RESPONSE = 4;
	public static final int TYPE_CALL_RESPONSE = 5;
	public static final int TYPE_CONNECTED_CALL = 6;
	public static final int TYPE_REJECTED_CALL = 7;
	public static final int TYPE_BUSY_CALL = 8;
	public static final int TYPE_CALL_CANCELLED = 9;
	public static final int TYPE_ACCOUNT_INFO = 10;
	public static final int TYPE_CALL_MISSED = 11;
	public static final int TYPE_CALL_ESTABLISHED = 12;
	public static final int TYPE_CALL_TERMINATED = 13;
	public static final int TYPE_LAST_MESSAGE_ID = 14;
	public static final int TYPE_OFFLINE_MESSAGES = 15;
	public static final int TYPE_SENDER_LIST = 16;
	public static final int TYPE_OFFLINE_PEER_RESP_RESPONSE = 17;
	public static final int TYPE_MESSAGE_FILE_UPLOAD = 18;
	public static final int TYPE_MESSAGE_FILE_DOWNLOAD = 19;
	public static final int TYPE_GET_OFF_LINE_MSG = 20;
	public static final int TYPE_GET_SIP_BALANCE = 21;
	public static final int TYPE_CONNECTED_SIP_CALL = 115;

	private static int action;
	private static int actionret;

	/**
	 * Holds the accid of the last incoming call as a string. getCallState compares against it, and
	 * stopOngoingCallWithReason sends it as "rid". No method here sets it for outgoing calls.
	 */
	public static String call_remoteid = "";

	/**
	 * -1 until the first call, then CALL_OUTGOING or CALL_INCOMING. stopOngoingCallWithReason
	 * passes it on in the termination bundle.
	 */
	public static int callDirection = -1;
	/**
	 * Holds one of the Call* constants. This class only ever writes CallIdle, CallIncomingRinging,
	 * CallOutgoingCalling, CallEstablished and CallEnding.
	 */
	public static int callState = 0;

	public static long local_callid = 0;
	public static long svr_callid = 0;
	
	public static boolean noincallmode = false;
	
	public static final int CALL_OUTGOING = 0;
	public static final int CALL_INCOMING = 1;

	public static final int IncomingMediaReceived = 7;
	public static final int ConnectCallSucceeded = 2;
	public static final int MediaIdleTimeout = 9;

	public static final int PrepareCallSucceeded = 0;
	public static final int PrepareCallFailed = 1;

	public static final int ConnectCallNeedMediaProxy = 3;
	public static final int ConnectCallFailed = 4;
	public static final int ConnectCallContinueSucceeded = 5;
	public static final int ConnectCallContinueFailed = 6;

	public static final int OngoingCallEvent_First = 0;
	public static final int RemoteHangup = 8;
	public static final int StatusUpdate = 10;
	/**
	 * Aliases StatusUpdate, so ongoing-call event codes run from 0 to 10.
	 */
	public static final int OngoingCallEvent_Last = StatusUpdate;

	public static final int CallIdle = 0;
	public static final int CallIncomingRinging = 1;
	public static final int CallPreparing = 2;
	public static final int CallOutgoingCalling = 3;
	public static final int CallOutgoingRinging = 4;
	public static final int CallConnecting = 5;
	public static final int CallExpectingIncomingMedia = 6;
	public static final int CallEstablished = 7;
	public static final int CallEnding = 8;

	public static final int DEFAULT_SAMPLE_RATE = 8000;
	public static final int DEFAULT_BUFFER_SIZE = 4096;
	public static final int DEFAULT_FRAME_SIZE = 320;
	/**
	 * Set once at class load to the device's native output rate for the voice-call stream.
	 * setSampleRate can replace it later.
	 */
	public static int samplerate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);

	/**
	 * record keeps the running recorder reachable, while wrRecord is only a weak handle to the
	 * same object. StopRecord drops both.
	 */
	private static RecordRun record = null;
	private static WeakReference<RecordRun> wrRecord = null;

	private static final int CALL_P2P_YES = 1;
	private static final int CALL_P2P_NO = 0;
	// Hang-up error code that triggers a redial.
	private static final int RECALL_CODE = 480;
	public static final int TYPE_MAKE_CALL = 555;
	
	/**
	 * The last number passed to MakeSipCall. onHangupCall redials it after a 480 hangup.
	 */
	public static String sipCallNumber = null;
	
	/**
	 * Starts true, and HangUp is the only writer in this class. While it is true, pending
	 * MakeSipCallAgain tasks return at once and a 480 hangup is torn down instead of redialled.
	 */
	public static boolean isHungup = true;
	
	/**
	 * Switches native logging on, then initialises the stack with a log file in the app's files
	 * directory, "ring.wav", empty server strings and 0 for the last argument.
	 * StartService.context must already be set. The init status is only logged.
	 */
	protected general() {
		enablelog(1);
		System.out.println("InitJNI: start");
		String stun = "";
		String logfile = StartService.context.getFilesDir() + "/etlog.txt";
		String wav = "ring.wav";
		String proxy = "";
		String outproxy = "";
		String local = "";
		String rtp = "";
		int ec = 0;
		int status = callsysteminit(logfile, wav, stun, proxy, outproxy, local,
				rtp, ec);
		Log.v(TAG, "status = " + status);
				
		// Case-sensitive substring tests on the model name. For example, "GT-I9300" matches "GT-"
		// and sets the flag, but a lowercase "samsung" would not.
		noincallmode =(Build.MODEL.contains("SAMSUNG")||Build.MODEL.contains("SPH-")||Build.MODEL.contains("SGH-")||Build.MODEL.contains("GT-")||Build.MODEL.contains("MB"));
		

	}

	private static general instance = null;

	/**
	 * Synchronised on the class, so only one instance is ever built. The first call pays for the
	 * native init in the constructor.
	 */
	public static synchronized general getInstance() {
			System.out.println("getInstance called");
		if (instance == null) {
				System.out.println("instance == null");
			instance = new general();
		}

		return instance;
	}

	/**
	 * Logs every argument with the password masked, then registers through the native stack and
	 * returns its result unchanged. If auth is null or empty, the user name doubles as the auth
	 * user: auth "" with user "100" gives authuser "100".
	 */
	public synchronized int CallRegister(String host, String user,
			String display, String auth, String pass, String realm,
			String proxy, int timeout, int allow_contact_rewrite) {
		
				Log.v("test", ";host="+host+";user="+user+";display="+display+";auth="+auth+";pass=***"+";realm="+realm
						+";proxy="+proxy+";timeout="+timeout+";allow_contact_rewrite="+allow_contact_rewrite);
		/* authuser is necessary */
		String authuser = (auth != null && auth.length() != 0) ? auth : user;
		Log.v(TAG, "authuser = " + authuser);
		return callregister(host, user, display, authuser, pass, realm,
				proxy, timeout, allow_contact_rewrite);
	}

	/**
	 * Saves the number and marks an outgoing call before calling makecall. Events that arrive in
	 * the meantime, such as a hangup checked against callid, therefore already see
	 * CallOutgoingCalling. The native result is returned on both branches.
	 */
	public int MakeSipCall(int rid, String phonenumber) {
		Log.v(TAG, "MakeSipCall() : rid = " + rid + "; phonenumber = " + phonenumber);
		int i;

		sipCallNumber = phonenumber;
		
		callDirection = CALL_OUTGOING;
		callState = CallOutgoingCalling;
		i = makecall(rid, phonenumber);

		Log.e(TAG, "aSip makecall() = " + i);
		// Only -1 counts as failure; any other return is kept as the call id, and audio is
		// switched to in-call mode.
		if(i != -1){
			callid = i;
			StartAudioDevice();
		}else{
			// On -1 the SIP account is re-registered and the call is retried after 5 s. The
			// unregister runs now, so the registration 3 s later cannot come before it.
			StartService.unRegisterCallSystem();
			StartService.registerSipCall();
			MakeSipCallAgain(phonenumber);
		}
		return i;
	}

	/**
	 * Each attempt creates a new Timer and waits 5 s. regId is read when the task is scheduled,
	 * not when it runs. The -1 branch schedules a fresh attempt that reads the preference again.
	 * Retries continue for as long as the stored regid is -1 or makecall keeps returning -1, until
	 * the user hangs up.
	 */
	private void MakeSipCallAgain(final String phonenumber){
		System.out.println("MakeSipCallAgain()");
		// Same preference file and key that onHangupCall reads. A missing key gives -1, which
		// sends the task down the reschedule branch.
		SharedPreferences sip_accounts = StartService.context
				.getSharedPreferences("SIP_PREFERENCE_NAME",
						Context.MODE_PRIVATE);
		final int regId = sip_accounts.getInt("regid", -1);
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				// The user ended the call: no more attempts.
				if (isHungup) {
					return;
				}
				if(regId != -1){
					Log.v(TAG, "make sip call again");
					// Runs on the Timer's thread. If makecall fails again here, MakeSipCall
					// re-registers and schedules another MakeSipCallAgain.
					MakeSipCall(regId, phonenumber);
				}else{
					MakeSipCallAgain(phonenumber);
				}
			}
		};
	    //finally schedule the task that this method has created
		timer.schedule(task, 5000);
	}

	/**
	 * true adopts callNo as the current call, answers it natively and starts audio. false stops
	 * audio, which leaves callState at CallEnding, and then hangs up natively.
	 */
	public synchronized void AnswerCall(int callNo, boolean state) {
		if (state) {
			callid = callNo;
			answercall(callid, true);
			StartAudioDevice();
		}else{
			StopAudioDevice();
			hangupcall();
		}
	}

	/**
	 * Every state except CallIdle counts, so CallEnding still reports a call in progress.
	 */
	public static boolean isInCall() {
		return (callState != CallIdle);
	}

	/**
	 * Reports the live state only for the remote id of the current incoming call. With
	 * call_remoteid "12", rid "12" returns callState and rid "13" returns CallIdle. A null rid
	 * throws NullPointerException.
	 */
	public static int getCallState(String rid){
		int currentCallState = CallIdle;
		Log.v(TAG, TAG + ": getCallState(), rid = " + rid);
		
		if(rid.equals(call_remoteid)){
			Log.v(TAG, TAG + ": getCallState(), call_remoteid matches rid = " + rid);
			currentCallState = callState;
		}else{
			currentCallState = CallIdle;
			Log.v(TAG, TAG + ": getCallState(), call_remoteid = " + call_remoteid + ", not match rid = " + rid);
		}
		return currentCallState;
	}
	
	/**
	 * Swaps in the new rate and returns the old one: with 48000 stored, setSampleRate(8000)
	 * returns 48000.
	 */
	public static int setSampleRate(int sr) {
		int prev = samplerate;
		samplerate = sr;
		return prev;
	}

	public static int getSampleRate() {
		return samplerate;
	}

	private void staticWait() {
		try {
			instance.wait();
		} catch (Exception e) {
		}
	}

	private void staticNotify() {
		instance.notify();
	}

	/**
	 * sts 1 means up and any other value means down. Only the up case reads LOG_FLAG from
	 * "REG_STORE"; an empty or absent value becomes -1, and a non-numeric one throws
	 * NumberFormatException. The start packet goes out when the flag is 0 or 1, or
	 * RegActivity.ADD_RESPONSE is 0, 2 or 3. For example, flag -1 with ADD_RESPONSE 1 sends
	 * nothing.
	 */
	public static void onTcpConnectChange(int sts) {

		Log.i(TAG, TAG + ": onTcpConnectChange(), P2P TCP is " + (sts == 1 ? "UP" : "Down"));
		tcpConnected = (sts == 1);

		if (tcpConnected) {
			SharedPreferences sp = StartService.context.getSharedPreferences(
					"REG_STORE", Context.MODE_PRIVATE);
			 String log_flag = sp.getString("LOG_FLAG", "");
			 Log.v(TAG, "RegActivity.log_flag = " + log_flag);
			 int flag = -1;
			 if(log_flag != null && !"".equals(log_flag)){
				 flag = Integer.parseInt(log_flag);
			 }
			
			
			 Log.v(TAG, "flag = " + flag);
			 if (flag == 0 || flag == 1 || RegActivity.ADD_RESPONSE == 0 || RegActivity.ADD_RESPONSE == 2 || RegActivity.ADD_RESPONSE == 3) {
				 Log.v(TAG, "onTcpConnectChange : sendStartPacket()");
				 StartService.sendStartPacket();
			 }

			sysConnected = false;
		}
	}

	/**
	 * Stops any running recorder first, so at most one RecordRun is held at a time.
	 */
	public static void StartRecord() {
		Log.v(TAG, TAG + ": StartRecord()");
		if (record != null)
			StopRecord();

		record = new RecordRun();
		wrRecord = new WeakReference<RecordRun>(record);
		record.execute();
	}

	/**
	 * Does nothing when no recorder is held. Otherwise it stops the recorder, drops both
	 * references and asks the VM for a collection.
	 */
	public static void StopRecord() {
		Log.v(TAG, TAG + ": StopRecord()");
		if (null != record) {
			record.stopRecord();
			record = null;
			wrRecord.clear();
			System.gc();
		}
	}
	/**
	 * Puts the audio system in MODE_IN_CALL, then posts a message with arg1 TYPE_MAKE_CALL to
	 * StartService.mHandler. If that handler is null, the mode still changes and the message is
	 * dropped.
	 */
	private static void StartAudioDevice(){
		Log.v(TAG, "StartAudioDevice()");
		AudioManager audioMgr = (AudioManager) StartService.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioMgr.setMode(AudioManager.MODE_IN_CALL);
		
		Message callMsg = new Message();
		callMsg.arg1 = TYPE_MAKE_CALL;
		
		if(StartService.mHandler != null)
			StartService.mHandler.sendMessage(callMsg);
	}
	
	/**
	 * Marks the call as ending, stops recording and restores MODE_NORMAL. Callers then move
	 * callState to CallIdle, either themselves or through stopOngoingCallWithReason.
	 */
	private static void StopAudioDevice(){
		Log.v(TAG, "StopAudioDevice()");
		callState = CallEnding;
		
		StopRecord();
		AudioManager audioMgr = (AudioManager) StartService.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioMgr.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * Passes the status text on to StartService.setRegisterResult. Any errcode other than 200, for
	 * example 401, unregisters and registers again; result is only logged.
	 */
	private static void onRegister(int regid, int result, int errcode,
			String status) {
		Log.v(TAG, "onregister, regid=" + regid + " result=" + result
				+ " errcode=" + errcode + " status=" + status);
		Log.v("---------------------------------", status);
		StartService.setRegisterResult(regid, status);
		if (errcode != 200){
			StartService.unRegisterSipCall();
			StartService.registerSipCall();
		}
	}

	/**
	 * An event is dropped when the account is invalid or another call is in any state besides idle
	 * or ending. Otherwise the call becomes the current one and is announced.
	 */
	private static void onIncomingCall(String disp, String phone, int callNo,
			int accid) {
		Log.v(TAG, "onincomingcall, display=" + disp + " phone=" + phone
				+ " call no=" + callNo + " accid=" + accid);

		Log.v(TAG, TAG + ": onIncomingCall(), callState = " + callState);
		if (!Luncher.accountIsValid) {
			Log.v(TAG, TAG + ": onIncomingCall(), account is invalid");
			return;
		} else {
			if (callState == CallIdle || callState == CallEnding) {
				// callid takes callNo only for a call taken, so an ignored one leaves it be.
				callid = callNo;
				callDirection = CALL_INCOMING;
				callState = CallIncomingRinging;
				Log.v(TAG, TAG + ": onIncomingCall(), callState is CallIncomingRinging");
			}else{
				Log.v(TAG, TAG + ": onIncomingCall(), callState is not CallIdle or CallEnding");
				return;
			}
		}

		Message msg = new Message();
		Bundle data = new Bundle();

		data.putInt("type", TYPE_INCOMING_CALL);
		data.putString("accid", String.valueOf(accid));
		data.putInt("callNo", callNo);
		data.putString("displayName", disp);
		data.putString("phone", phone);
		
		// Records this call's id and remote id for the termination message that
		// stopOngoingCallWithReason builds later.
		svr_callid = callid;
		call_remoteid = String.valueOf(accid);
		msg.setData(data);

		// The bundle is parked in IncomingCallActivity's static fields with CALL_STOPPED cleared.
		// stopOngoingCallWithReason sets CALL_STOPPED and nulls data when the call ends.
		IncomingCallActivity.CALL_STOPPED = false;
		IncomingCallActivity.data = data;
		IncomingCallActivity.is_Running_In_Background = false;

		// Goes through Luncher's handler while it exists and ET_stoped is false. Otherwise it
		// finishes any launcher activity and opens IncomingCallActivity directly.
		// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
		if (Luncher.cbHandler != null && !Luncher.ET_stoped) {
			Luncher.cbHandler.sendMessage(msg);
		} else {
			Log.v(TAG, "onIncomingCall : Luncher.cbHandler = " + null);
			
			if(Luncher.luncherActivity != null){
				Luncher.luncherActivity.finish();
			}
			
			Context context = StartService.context;
			Intent iCallIn = new Intent(Luncher.ACTION_CALL_INCOMING)
			.setClass(context,IncomingCallActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);
			iCallIn.putExtra("bundle", data);			
			
			context.startActivity(iCallIn);
		}
	}

	private static void onConnectedCall(String phonenum, int regid, int callNo) {
		Log.i(TAG, "connectedcall: phonenum" + phonenum + " regid=" + regid
				+ " callNo=" + callNo);
		// Goes straight to CallEstablished. Without Luncher's handler the message is dropped.
		callid = callNo;
		
		callState = CallEstablished;

		Log.v(TAG, TAG + ": onConnectedCall, callState is CallConnecting, connecting the media ...");

		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("type", TYPE_CONNECTED_SIP_CALL);
		data.putLong("callid", callid);
		msg.setData(data);
		if (Luncher.cbHandler != null)
			Luncher.cbHandler.sendMessage(msg);
	}

	/**
	 * Teardown order: audio stops (state CallEnding), then stopOngoingCallWithReason sets CallIdle
	 * and notifies, and only then is callid cleared.
	 */
	private static void onBusyCall(int callNo) {
		Log.i(TAG, "busycall: callNo=" + callNo);


		StopAudioDevice();
		stopOngoingCallWithReason("Remote Peer is busy.", callNo);
		callid = -1;
	}

	/**
	 * Same teardown sequence as onBusyCall, with a different reason text.
	 */
	private static void onInvalidNumberCall(int callNo) {
		Log.v(TAG, "onInvalidNumber, callid=" + callNo);
		
		StopAudioDevice();
		stopOngoingCallWithReason("Invalid Number Call.", callNo);
		callid = -1;
	}
	/**
	 * Sets CallIdle and sends a TYPE_CALL_TERMINATED bundle with the stored rid, svr_callid,
	 * reason and direction. The StartService.mHandler fallback also sets arg1, the field that
	 * handler's other messages in this class are tagged with.
	 */
	private static void stopOngoingCallWithReason(String reason , int callNo){
		callState = CallIdle;
		
		IncomingCallActivity.CALL_STOPPED = true;
		IncomingCallActivity.data = null;

		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("type", TYPE_CALL_TERMINATED);
		data.putString("rid", call_remoteid);
		data.putLong("callid", svr_callid);
		data.putString("eventmsg", reason);
		data.putInt("callDirection", callDirection);
		msg.setData(data);
		
		if(Luncher.cbHandler != null){
			Luncher.cbHandler.sendMessage(msg);
		}else{
			Log.v(TAG, "stopOngoingCallWithReason : Luncher.cbHandler == null ");
			msg.arg1 = TYPE_CALL_TERMINATED;
			StartService.mHandler.sendMessage(msg);
		}
	}
	

	/**
	 * Only logs the voicemail notification.
	 */
	private static void onVMNotification(int regid, String uri, int num,
			String username) {
		Log.i(TAG, "regid=" + regid + " uri=" + uri + " num=" + num
				+ " username=" + username);
	}

	/**
	 * A 480 hangup that the user did not start is turned into a redial of sipCallNumber. Every
	 * other hangup of the current call tears the call down.
	 */
	private static void onHangupCall(int callNo, int errcode) throws InterruptedException {

		Log.v(TAG, "onhangupcall, callid=" + callid + ";callNo =" + callNo + ";errcode = " + errcode 
				+";isHungup = " + isHungup);
		// The end of another call, one ignored while this one rang, was placed or was established,
		// leaves this one alone.
		if ((callState == CallIncomingRinging || callState == CallOutgoingCalling || callState == CallEstablished)
				&& callNo != callid) {
			return;
		}
		
		// Redial path: ends the native call, sleeps 1.5 s, reads the stored regid, sleeps 1 s more
		// and dials sipCallNumber again. That blocks the calling thread for about 2.5 s. Audio
		// mode and callState are left alone, and callid takes makecall's return even when it is
		// -1. errcode 480 with isHungup false redials, while 480 with isHungup true tears down.
		if(errcode == RECALL_CODE && isHungup == false){
			Log.v(TAG, "onHangupCall() : recall");
			hangupcall();
			try {
				// This sleep swallows an interrupt, but the one before the makecall propagates it
				// through the method's throws clause.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SharedPreferences sip_accounts = StartService.context.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);
			int regId = sip_accounts.getInt("regid", -1);
			Thread.sleep(1000);
			callid = makecall(regId, sipCallNumber);
		}else{
			// Every other case ends the call, including a 480 after the user hung up.
			StopAudioDevice();
			
			stopOngoingCallWithReason("Remote hangup the call.", callNo);
			
			Log.v(TAG, "------end   outcall-------");
			callid = -1;
		}
	}

	/**
	 * Only logs.
	 */
	private static void onDisableStunServer() {
		Log.v(TAG, "on disable stun server");
	}

	/**
	 * Forwards a stack error to Luncher.cbHandler as a PHONE_SIP_ACTION_ERROR bundle carrying the
	 * state code, text and account name.
	 */
	private static void onDisplayError(int errstate, String errtext,
			String accname) {
		Log.v(TAG, TAG + ": onDisplayError(), errstate =" + errstate + " errtext=" + errtext + " accname=" + accname);

		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("type", PHONE_SIP_ACTION_ERROR);
		bundle.putInt("errstate", errstate);
		bundle.putString("errtext", errtext);
		bundle.putString("accname", accname);
		msg.setData(bundle);
		Luncher.cbHandler.sendMessage(msg);
	}

	/**
	 * Only sets isHold; UnHoldCurrentCall clears it again.
	 */
	public void HoldCurrentCall()	{
		Log.v(TAG, TAG + ": HoldCurrentCall()");
		isHold = true;
	}
	public void UnHoldCurrentCall()	{
		Log.v(TAG, TAG + ": UnHoldCurrentCall()");
		isHold = false;
	}
	/**
	 * isHungup is set first, so pending MakeSipCallAgain tasks and the 480 redial in onHangupCall
	 * stand down. StopAudioDevice leaves CallEnding behind, so callState is forced to CallIdle
	 * last.
	 */
	public void HangUp(){		
		Log.e(TAG, "aSip hangupcall()");
		isHungup = true;
		callState = CallEnding;
		hangupcall();
		
		StopAudioDevice();
		// The call is over here; the stack reports nothing when it had already ended.
		callState = CallIdle;
	}
	/**
	 * Sends the keys on whatever callid currently holds; the native return value is dropped.
	 */
	public void SendDtmf(String keys){
		Log.v(TAG, TAG + ": SendDtmf()");
		senddtmf(callid, keys);
	}
	public synchronized void TransferCall(String num) {
			Log.v(TAG, TAG + ": TransferCall()");
	}

	public synchronized void SetStunServer(String num) {
			Log.v(TAG, TAG + ": SetStunServer()");
	}

	public synchronized void SetCodecs(int[] list, int size) {
			Log.v(TAG, TAG + ": SetCodecs()");			
	}

	public synchronized void SetLogSync(int flag) {
			Log.v(TAG, TAG + ": SetLogSync()");			
	}

	public void SetLog(int flag) {
			Log.v(TAG, TAG + ": SetLog()");			
	}

	public static native int initcallback();

	public static native int audioreadfrompjsip(byte[] data, int dataSize);
	public static native void audiowritetopjsip(byte[] data, int dataSize);

	private static native int callunregister(int regid);

	private static native int callsystemrestart();

	/**
	 * Arguments bind by position: the constructor's logfile, wav, stun, proxy, outproxy, local,
	 * rtp and ec fill these parameters in that order.
	 */
	public static native int callsysteminit(String logfile, String wav,
			String stun, String sbc, String DNS, String certfile,
			String privfile, int configfd);

	private static native void setcodec(int codec);

	/**
	 * MakeSipCall and the 480 redial treat the return as the new call id, with -1 meaning failure.
	 */
	private static native int makecall(int regid, String phone);

	private static native void hangupcall();

	private static native void holdcall();

	private static native void unholdcall();

	private static native int senddtmf(int callid, String keys);

	private static native void transfercall();

	private static native void transfercall(String phone, int callid);

	private static native int setstunserver(String stuns);

	private static native void setcodecs(int[] list, int size);

	private static native void answercall(int callid, boolean yes);

	/**
	 * Called only by CallRegister, after it has chosen the auth user.
	 */
	private static native int callregister(String host,
			String user, String display, String authuser,
			String pass, String realm, String proxy, int timeout, int allow_contact_rewrite);


	private static native void enablelog(int flag);
}
