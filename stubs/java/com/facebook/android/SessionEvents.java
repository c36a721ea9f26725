// Stand-in for the Facebook SDK: session event listeners.
package com.facebook.android;

public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	// Listeners cannot be registered here, so there is nobody to notify.
	public static void onLogoutFinish() {
	}
}
