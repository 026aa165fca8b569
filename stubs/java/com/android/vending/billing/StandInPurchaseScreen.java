package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's purchase screen (billing API 3): it shows nothing and finishes at
 * once. Its result is "cancelled" (RESULT_CANCELED, RESPONSE_CODE 1) unless a test set a purchase
 * with StandInBillingService.setNextPurchase; then it is RESULT_OK with RESPONSE_CODE 0 and the
 * purchase data of the requested sku (unsigned: INAPP_DATA_SIGNATURE is empty).
 */
public class StandInPurchaseScreen extends Activity {

	static final String EXTRA_SKU = "sku";
	static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String orderId = StandInBillingService.takeNextPurchase();
		if (orderId == null) {
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		} else {
			try {
				JSONObject purchase = new JSONObject()
						.put("orderId", orderId)
						.put("packageName", getPackageName())
						.put("productId", getIntent().getStringExtra(EXTRA_SKU))
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0)
						.put("developerPayload", getIntent().getStringExtra(EXTRA_DEVELOPER_PAYLOAD))
						.put("purchaseToken", "token-" + orderId);
				setResult(RESULT_OK, new Intent()
						.putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
						.putExtra("INAPP_DATA_SIGNATURE", ""));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		finish();
	}
}
