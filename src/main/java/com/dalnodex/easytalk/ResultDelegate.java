/*
 * Fills Settings.resultTitle, resultInfo and resultExtra from a failed payment with the fixed
 * title "FAILURE", the error message and the error id. The payment status, correlation id and pay
 * key are discarded.
 */
package com.dalnodex.easytalk;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * PayPal checkout delegate. It records the outcome in Settings' result fields; the dialog is shown
 * by Settings.onActivityResult.
 */
public class ResultDelegate implements PayPalResultDelegate, Serializable {

	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		Settings.resultTitle = "FAILURE";
		Settings.resultInfo = errorMessage;
		Settings.resultExtra = errorID;
	}
}
