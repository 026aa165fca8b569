package com.melvavan.billing;

import android.content.Intent;

import com.melvavan.activity.MelvavanActivity;
import com.ixdedor.util.Callback;

/**
 * The store's in-app billing, as the activities and UserProductAction use it. One manager belongs
 * to one activity, which passes on its lifecycle and activity results.
 */
public interface InAppPurchaseManager {

	/**
	 * False when the store cannot sell on this device, so no purchase is started.
	 */
	boolean isBillingSupported();

	/**
	 * Starts the store's purchase flow for the product's billing code (its StoreProductId). The
	 * callback gets the completed purchase, or a PurchaseCancelledException when the user backs
	 * out, or another exception when the purchase fails.
	 */
	void buyProduct(MelvavanActivity activity, String sku, Callback<StorePurchase> callback);

	/**
	 * Returns true when the result belonged to a purchase flow and was consumed here.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	void onResume();

	void onDestroy();
}
