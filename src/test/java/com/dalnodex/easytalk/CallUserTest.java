/*
 * Walks one user through four calls to the same peer in a single test: by dialled number,
 * redialled with the call key, by an e-mail the server knows, and by the e-mail of a locally
 * stored friend. Along the way it checks the in-call controls against AudioManager, the DTMF
 * keypad flipper, the replacement of the gauge timer, ending by either side, and the Recents row
 * that groups all the calls. Each step relies on the state the one before left, so the steps can't
 * be reordered.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;

/** Job 2: calling an EasyTalk user by number or e-mail, the in-call screen, ending it, and the far end ending it. */
@RunWith(RobolectricTestRunner.class)
public class CallUserTest {

	@Test
	public void callByNumberInCallControlsEndFarEndHangUpAndByEmail() throws Exception {
		CallSteps.registerAndLogIn("447700900001");
		Peer bob = new Peer("447700900002").register("Bob");
		final DialPadActivity d = CallSteps.calls();
		AudioManager am = (AudioManager) d.getSystemService(Context.AUDIO_SERVICE);

		CallSteps.touch(d.findViewById(R.id.dial_num_0), 1100);
		CallSteps.dial(d, "447700900002");
		CallSteps.touch(d, R.id.dial_num_call);
		// a call ringing in while this one is placed is not taken, and its caller giving up leaves this one going
		CallSteps.ringIn("Bob", bob.id, 9);
		CallSteps.callerHangsUp(9);
		// The outgoing call survives the incoming one that was never taken.
		assertTrue(general.isInCall());
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info)), 10000));
		assertEquals("sip:" + bob.id + "@sip.server.example", general.sipCallNumber);
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		Host.run(2500);
		// 2.5 s of looper time moves the call timer past 00:00.
		assertNotEquals("00:00", CallSteps.text(d, R.id.tick_timer));
		// the 60 s no-answer timer leaves a connected call alone
		d.mhandler.sendEmptyMessage(1);
		Host.run(100);
		assertTrue(DialPadActivity.isInCall);

		// hold, mute, speaker
		d.findViewById(R.id.hold).performClick();
		// Hold also mutes the microphone, and releasing hold unmutes it.
		assertTrue(general.isHold && am.isMicrophoneMute());
		d.findViewById(R.id.hold).performClick();
		assertFalse(general.isHold || am.isMicrophoneMute());
		d.findViewById(R.id.mute).performClick();
		assertTrue(general.isMute && am.isMicrophoneMute());
		d.findViewById(R.id.mute).performClick();
		d.findViewById(R.id.speakeron).performClick();
		assertTrue(am.isSpeakerphoneOn());
		// the DTMF keypad, and hiding it
		d.findViewById(R.id.keyboard).performClick();
		Host.run(100);
		ViewFlipper vf = (ViewFlipper) d.findViewById(R.id.outdial);
		assertEquals(1, vf.getDisplayedChild());
		CallSteps.dial(d, "5#");
		assertEquals("5#", CallSteps.text(d, R.id.entry));
		CallSteps.touch(d, R.id.hidekeypad);
		assertEquals(0, vf.getDisplayedChild());
		// the Calls tab shown again: its signal gauge timer replaces the one before
		Timer gauge = Luncher.mbpsTimer;
		Luncher.tabHost.setCurrentTabByTag("Recents");
		Luncher.tabHost.setCurrentTabByTag("Calls");
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which shows the
		// old gauge timer was cancelled rather than left running.
		assertThrows(IllegalStateException.class, () -> gauge.schedule(new TimerTask() { public void run() {} }, 0));

		// end, muted
		d.findViewById(R.id.mute).performClick();
		CallSteps.touch(d, R.id.endcall);
		assertTrue(d.findViewById(R.id.dial_num_call) != null);
		assertFalse(general.isInCall() || am.isMicrophoneMute());
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());

		// again (the call key recalls the number); this time the far end hangs up
		CallSteps.touch(d, R.id.dial_num_call);
		// The first press fills the box with the last number and the second places the call.
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info)), 10000));
		d.findViewById(R.id.mute).performClick();
		assertTrue(general.isMute && am.isMicrophoneMute());
		CallSteps.farEndHangsUp();
		assertTrue(Host.until(() -> d.findViewById(R.id.dial_num_call) != null, 3000));
		// The toast text comes from the far-end hangup path, not from the endcall key.
		assertEquals("Remote hangup the call.", ShadowToast.getTextOfLatestToast());
		Host.run(500);
		assertFalse(general.isInCall());

		// by e-mail: found by the server, or first among the local friends
		stubserver.Accounts.get(bob.id).email = "bob@example.com";
		Host.run(1000);
		d.sip_uri_box.setText("bob@example.com");
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info)), 10000));
		assertEquals("sip:" + bob.id + "@sip.server.example", general.sipCallNumber);
		CallSteps.touch(d, R.id.endcall);
		// This friend is stored only in the local FriendsDB with the peer's id, so the address can
		// resolve without the server knowing it.
		FacebookAccount friend = new FacebookAccount();
		friend.userid = "21";
		friend.accountname = friend.firstname = friend.sort_key = "Bobby";
		friend.emailorphone = "bobby@example.com";
		friend.iseasytalkuser = 1;
		friend.easytalkid = bob.id;
		FriendsDB fdb = new FriendsDB(d);
		fdb.insertContacts(friend);
		fdb.close();
		Host.run(1000);
		d.sip_uri_box.setText("bobby@example.com");
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info)), 10000));
		assertEquals("sip:" + bob.id + "@sip.server.example", general.sipCallNumber);
		CallSteps.touch(d, R.id.endcall);

		// the four calls logged in Recents, under the account, named as last called
		Luncher.tabHost.setCurrentTabByTag("Recents");
		Host.run(200);
		ListView list = (ListView) Recents.recentsActivity.findViewById(R.id.calls_history);
		// All four calls fold into one row, labelled with the name last used for the peer and the
		// count in brackets.
		assertEquals(1, list.getChildCount());
		assertEquals("Bobby (4)", ((TextView) list.getChildAt(0).findViewById(R.id.call_row_number)).getText().toString());
	}
}
