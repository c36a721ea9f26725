// Stand-in for the PayPal MPL: checkout screen. No payment service is reachable here, so it ends every checkout as failed.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {
	static final String EXTRA_DELEGATE = "com.paypal.android.DELEGATE";
	static final int RESULT_FAILURE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String errorId = "unavailable";
		String errorMessage = "Payment service not available";
		PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
		if (delegate != null)
			delegate.onPaymentFailed("FAILURE", null, null, errorId, errorMessage);
		Intent data = new Intent();
		data.putExtra("com.paypal.android.ERROR_ID", errorId);
		data.putExtra("com.paypal.android.ERROR_MESSAGE", errorMessage);
		setResult(RESULT_FAILURE, data);
		finish();
	}
}
