package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.paypal.android.MEP.CheckoutButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: topping up credit with PayPal or Alipay; the billing stand-ins answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

	@Test
	public void everyAmountEndsUnpaidAndTheCreditStays() throws Exception {
		SignedIn.register("5550100009");
		// The balance is fetched after login, so the test waits for it before relying on it at the
		// end.
		assertTrue(Host.until(() -> "0.00".equals(Luncher.sipaccountOverage), 8000));
		Settings s = SignedIn.settings();

		SignedIn.click(s, R.id.setting_sip_account);
		// The account page sets settings_current_page to 12, and each back button returns it to 0.
		assertEquals(12, Luncher.settings_current_page);
		SignedIn.click(s, R.id.setting_recharge_pp);
		int[] pp = { R.id.setting_paypal_10_layout, R.id.setting_paypal_20_layout, R.id.setting_paypal_50_layout,
				R.id.setting_paypal_100_layout, R.id.setting_paypal_200_layout };
		for (int row : pp) {
			// The checkout button is the second child of each amount row, so it is clicked
			// directly rather than the row.
			CheckoutButton pay = (CheckoutButton) ((ViewGroup) s.findViewById(row)).getChildAt(1);
			pay.performClick();
			// A longer 500 ms run gives the failed payment time to show its dialog.
			Host.run(500);
			AlertDialog d = SignedIn.dialog();
			assertTrue(d.isShowing());
			assertEquals(s.getString(R.string.Recharge_Failed), shadowOf(d).getTitle().toString());
			// The message ends with the failure text followed by the reason the service gave,
			// unavailable.
			assertTrue(shadowOf(d).getMessage().toString().endsWith(s.getString(R.string.Recharge_Fai_Error) + "unavailable"));
			d.dismiss();
		}
		SignedIn.click(s, R.id.button_pp_back);
		assertEquals(0, Luncher.settings_current_page);

		SignedIn.click(s, R.id.setting_sip_account);
		SignedIn.click(s, R.id.setting_recharge_ap);
		int[] ap = { R.id.setting_alipay_10_layout, R.id.setting_alipay_30_layout, R.id.setting_alipay_50_layout,
				R.id.setting_alipay_100_layout, R.id.setting_alipay_150_layout };
		for (int row : ap) {
			// For this service the whole row takes the click.
			SignedIn.click(s, row);
			AlertDialog d = SignedIn.dialog();
			assertTrue(d.isShowing());
			assertEquals("{Payment service not available}", shadowOf(d).getMessage().toString());
			d.dismiss();
		}
		SignedIn.click(s, R.id.button_ap_back);

		// nothing was paid: the credit is the server's, as before
		assertEquals("0.00", SignedIn.account().credit);
		assertEquals("0.00", Luncher.sipaccountOverage);
	}
}
