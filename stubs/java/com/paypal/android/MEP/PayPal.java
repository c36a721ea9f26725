// Stand-in for the PayPal MPL: library entry point. There is no payment service here; every checkout fails (see PayPalActivity).
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PayPal {
	private static PayPal instance;

	public static PayPal getInstance() {
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal();
		return instance;
	}

	// Checkout options: nothing to configure without a payment service.
	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public void setReturnUrl(String url) {
	}

	public void setPINCreated(boolean created) {
	}

	public boolean isLibraryInitialized() {
		// Always true here; the library reports false until its initialization has finished.
		return true;
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	// The returned intent opens PayPalActivity, which reports the outcome to the delegate and as the activity result.
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(PayPalActivity.EXTRA_DELEGATE, (Serializable) delegate);
		return intent;
	}
}
