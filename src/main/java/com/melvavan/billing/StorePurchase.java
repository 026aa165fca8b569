package com.melvavan.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A completed store purchase: the store's order id and its signed purchase data, which the server
 * records with the product in the user's collection.
 */
public class StorePurchase {

	final String orderId;
	final String purchaseData;
	final String signature;

	/**
	 * @param orderId the store's order id, sent as the transaction code
	 * @param purchaseData the store's purchase JSON, exactly as it was signed
	 * @param signature the store's signature of purchaseData
	 */
	public StorePurchase(String orderId, String purchaseData, String signature) {
		this.orderId = orderId;
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	/**
	 * The body posted to add the product to the user's collection:
	 * {"Product":{"Id":productId},"TransactionCode":orderId,"Receipt":purchaseData,"Signature":signature}.
	 */
	public JSONObject getSubmittedPurchase(long productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Product", new JSONObject().put("Id", productId));
		json.put("TransactionCode", orderId);
		json.put("Receipt", purchaseData);
		json.put("Signature", signature);
		return json;
	}
}
