// Stand-in for the Facebook SDK: sign-in service. Only the listener type the app uses; there is no sign-in here.
package com.facebook.android;

import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
	}
}
