// Stand-in for the PayPal MPL: callback for a checkout's outcome.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
	/**
	 * Lacks the library's success and cancel callbacks.
	 */
	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);
}
