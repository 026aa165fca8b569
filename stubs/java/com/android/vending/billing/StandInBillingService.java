package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play's in-app billing service (billing API 3): nothing is ever paid here.
 * It says billing is supported and nothing is owned, and every buy goes to StandInPurchaseScreen,
 * which comes back cancelled (unpaid). Only a test's own call to setNextPurchase makes one buy come
 * back paid.
 */
public class StandInBillingService extends Service {

	private static final int RESULT_OK = 0;

	/** The order id of the next purchase, set by tests only; null = the next buy is not paid. */
	private static String nextPurchaseOrderId;

	/**
	 * For tests only: the next buy attempt comes back paid, with this order id.
	 */
	public static void setNextPurchase(String orderId) {
		nextPurchaseOrderId = orderId;
	}

	/**
	 * The order id of the purchase a test set, or null; it is used up by this call.
	 */
	static String takeNextPurchase() {
		String orderId = nextPurchaseOrderId;
		nextPurchaseOrderId = null;
		return orderId;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return RESULT_OK;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent screen = new Intent(StandInBillingService.this, StandInPurchaseScreen.class)
					.putExtra(StandInPurchaseScreen.EXTRA_SKU, sku)
					.putExtra(StandInPurchaseScreen.EXTRA_DEVELOPER_PAYLOAD, developerPayload);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
