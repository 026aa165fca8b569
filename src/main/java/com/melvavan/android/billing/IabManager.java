package com.melvavan.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.billing.InAppPurchaseManager;
import com.melvavan.billing.PurchaseCancelledException;
import com.melvavan.billing.StorePurchase;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;

import org.json.JSONObject;

/**
 * In-app purchases through Google Play billing (API 3). The manager binds to the Play billing
 * service when it is created and unbinds in onDestroy. A purchase asks the service for a buy
 * intent and starts it for a result; the activity passes that result to onActivityResult, which
 * hands the callback a StorePurchase, a PurchaseCancelledException when the user backed out, or
 * another exception when the store failed. A new purchase replaces the callback of one still
 * waiting for its result.
 */
public class IabManager implements InAppPurchaseManager {
	private static Logger logger = Logger.getLogger(IabManager.class);

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/** Request code of the purchase screen's activity result. */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private final Context ctx;
	/** Set on the UI thread when the service connects, read by purchases on other threads. */
	private volatile IInAppBillingService service;
	private boolean bound;
	/** The callback of the purchase waiting for its activity result; null when none is running. */
	private Callback<StorePurchase> purchaseCallback;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
			if (logger.isDebug()) logger.debug("billing service connected: " + service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * The saved state is not used: a purchase in progress does not survive the activity being
	 * recreated.
	 */
	public IabManager(MelvavanActivity activity, Bundle savedInstanceState) {
		ctx = activity;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if (!bound) {
			logger.warn("billing service not available");
		}
	}

	/**
	 * False until the billing service is connected, and when it cannot sell in-app items.
	 */
	@Override
	public boolean isBillingSupported() {
		IInAppBillingService s = service;
		if (s == null) {
			return false;
		}
		try {
			return s.isBillingSupported(API_VERSION, ctx.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
		} catch (RemoteException e) {
			logger.warn(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * May be called from any thread; the purchase screen is started on the UI thread.
	 */
	@Override
	public void buyProduct(final MelvavanActivity activity, String sku, final Callback<StorePurchase> callback) {
		IInAppBillingService s = service;
		if (s == null) {
			callback.onError(new Exception("Billing service not connected"));
			return;
		}
		final PendingIntent buyIntent;
		try {
			Bundle buy = s.getBuyIntent(API_VERSION, ctx.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				callback.onError(new Exception("Unable to buy " + sku + ", response " + response));
				return;
			}
			buyIntent = buy.getParcelable("BUY_INTENT");
		} catch (RemoteException e) {
			callback.onError(e);
			return;
		}
		purchaseCallback = callback;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					purchaseCallback = null;
					callback.onError(e);
				}
			}
		});
	}

	/**
	 * Consumes the purchase screen's result while a purchase is waiting for it.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE || purchaseCallback == null) {
			return false;
		}
		Callback<StorePurchase> callback = purchaseCallback;
		purchaseCallback = null;

		int response = (data == null) ? -1 : getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				String orderId = new JSONObject(purchaseData).getString("orderId");
				callback.succeed(new StorePurchase(orderId, purchaseData, signature));
			} catch (Exception e) {
				callback.onError(e);
			}
		} else if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			callback.onError(new PurchaseCancelledException("Purchase cancelled"));
		} else {
			callback.onError(new Exception("Purchase failed, result " + resultCode + ", response " + response));
		}
		return true;
	}

	/**
	 * Nothing to do: the binding lasts until onDestroy.
	 */
	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
		if (bound) {
			ctx.unbindService(connection);
			bound = false;
		}
		service = null;
	}

	/**
	 * The store's "RESPONSE_CODE", sent as an int or a long; a missing one means OK.
	 */
	private static int getResponseCode(Bundle b) {
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return ((Number) o).intValue();
	}
}
