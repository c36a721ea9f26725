/*
 * Does two separate jobs. The KeepAlivePacket singleton writes only the device UDID, held in a
 * static 41-char array filled once at class load. SendStartPacket builds a StartPacket from the
 * given id, the UDID, a push token and the stored password, and sends it as command 2. The first
 * call also installs a Timer that repeats the send every 20 seconds, using the stored "accountid".
 * The Timer is kept in general.reSendStartPKtTimer, so later calls do not start a second one.
 */
package com.dalnodex.easytalk.packets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

// KeepAlive Packet will be sent to server to the TCP link that we don't
// close it.
public class KeepAlivePacket implements RequestPacket {
	private static final String TAG = "KeepAlivePacket";
	/**
	 * Shared by all instances and filled in the static block. StartService.UDID must therefore be
	 * set before this class is first used; if it is null, class initialization fails with
	 * ExceptionInInitializerError.
	 */
	private static char[] udid;

	public static final int size = 53;

	private static KeepAlivePacket kap = null;

	static {
		// A shorter UDID is NUL-padded and a longer one cut, so sendPacket always writes exactly
		// 41 bytes.
		udid = new char[41];
		StartService.UDID
				.getChars(
						0,
						udid.length < StartService.UDID.length() ? udid.length
								: StartService.UDID.length(), udid, 0);
	}

	public static KeepAlivePacket getInstance() {
		if (kap == null) {
			kap = new KeepAlivePacket();
		}

		return kap;
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "udid = " + new String(udid));
		dos.writeBytes(new String(udid));
	}
	
	
	public static void SendStartPacket(String lid) {
		Log.v("SendStartPacket", "KeepAlivePacket StartPkt  lid = " + lid);
		System.out.println("SendStartPacket Time = " + System.currentTimeMillis());
		Log.v(TAG, "SendStartPacket");
		SharedPreferences preferences = StartService.context.getSharedPreferences("C2dmReg", Context.MODE_PRIVATE);   
    	boolean c2dmRegFlag = preferences.getBoolean("isRegFlag", false);
    	String c2dmRegId = preferences.getString("c2dmRegId", "");

		Log.v(TAG, "c2dmRegFlag = " + c2dmRegFlag);
		String token = null;
    	// The token is the stored registration id only when the flag is true and that id is
    	// non-empty. For example, with the flag true but an id of "", the token falls back to
    	// general.device_token.
    	if(c2dmRegFlag) {
    		if(!"".equals(c2dmRegId)) {
    			token = c2dmRegId;
    		} else {
    			token = general.device_token;
    		}
    	} else {
    		token = general.device_token;
    	}
		Log.v(TAG, "lid = " + lid);
		Log.v(TAG, "token = " + token);
		// The password comes from the REG_STORE preferences, and is "" when none is stored.
		StartPacket sp = new StartPacket(lid, StartService.UDID, token, 
				StartService.context.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE)
				.getString("password", ""));
		SrvPKTBuf pkt = new SrvPKTBuf(StartPacket.size,
				Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER,
				(short) 2, sp);
		int ret = -1;
		if (StartService.tCPClient != null) {
			ret = StartService.tCPClient
					.sendPacket(pkt);
		}
		Log.v(TAG, "ret = " + ret);

		// A failed send is only logged. The code still goes on to schedule the timer, so the
		// timer's repeats serve as the retries.
		if (ret<0){
			Log.e("P2PLib","Send Start Packet failed");
		}
		// Only a call that finds no timer creates one. The timer's own run calls this method
		// again, but by then the timer has been stored, so no further Timer is created.
		if (general.reSendStartPKtTimer==null){
			// published once scheduled: the reply, read on another thread, may cancel it any time
			Timer timer = new Timer();
			SharedPreferences preferences1 = StartService.context.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
			// The account id is read once, when the timer is created. Every repeat sends this
			// captured value, defaulting to "-1", rather than the lid passed to the first call.
			final String accountId=preferences1.getString("accountid", "-1");
			Log.e("P2PLib","Re-send Start Packet after 20 seconds");
			// resend start packet every 20 seconds
			timer.schedule(new TimerTask() {            
	            @Override
	            public void run() {
	            	Log.v("StartPkt", "KeepAlivePacket reSendStartPKtTimer  accountId= " + accountId);
	            	KeepAlivePacket.SendStartPacket(accountId);
	            	   
	            }
	        }, 20000, 20000);
			general.reSendStartPKtTimer = timer;
		}
	}
}
