// Stand-in for the PayPal MPL: the checkout button.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	CheckoutButton(Context context) {
		super(context);
		setText("Checkout");
	}

	// Nothing changes after a checkout here, so there is nothing to refresh.
	public void updateButton() {
	}
}
