package com.melvavan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseScreen;
import com.melvavan.activity.AboutActivity;
import com.melvavan.billing.PurchaseCancelledException;
import com.melvavan.billing.StorePurchase;
import com.ixdedor.util.Callback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {

	@Test
	public void buyIsUnpaidUnlessATestSetsAPurchase() throws Exception {
		// The stand-in answers the app's bind to Play billing.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"),
				Robolectric.setupService(StandInBillingService.class).onBind(null));
		// The activity is only built, not created; it serves as the context and as the sender of
		// the purchase intent.
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).get();
		IabManager iab = new IabManager(activity, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(iab.isBillingSupported());

		assertTrue(buy(iab, activity) instanceof PurchaseCancelledException);

		StandInBillingService.setNextPurchase("order-7");
		StorePurchase purchase = (StorePurchase) buy(iab, activity);
		// The body submitted for item 42 carries the order id as TransactionCode and a Receipt
		// string that is itself JSON, naming the product bought.
		JSONObject body = purchase.getSubmittedPurchase(42);
		assertEquals("order-7", body.getString("TransactionCode"));
		assertEquals("story.42", new JSONObject(body.getString("Receipt")).getString("productId"));

		// Paid once only: the next buy is unpaid again.
		assertTrue(buy(iab, activity) instanceof PurchaseCancelledException);
	}

	/** Buys through the purchase screen and returns what the callback got. */
	private Object buy(IabManager iab, AboutActivity activity) throws Exception {
		// A one-slot array lets the anonymous callback store whichever arrives, the result or the
		// error, for buy to return.
		final Object[] got = new Object[1];
		iab.buyProduct(activity, "story.42", new Callback<StorePurchase>() {
			@Override
			protected void onSuccess(StorePurchase result) {
				got[0] = result;
			}

			@Override
			public void onError(Exception e) {
				got[0] = e;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// Sending the recorded request starts its activity, so the application's next started
		// activity is the purchase screen.
		request.send();
		Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		StandInPurchaseScreen screen = Robolectric.buildActivity(StandInPurchaseScreen.class, screenIntent).create().get();
		// The screen's result code and intent are handed back the way an activity result would be.
		// True means the manager claimed the request code, and the callback has filled got by
		// then.
		assertTrue(iab.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
		return got[0];
	}
}
