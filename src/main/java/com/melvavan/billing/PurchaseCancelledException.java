package com.melvavan.billing;

/**
 * Reported to a purchase callback when the user cancels the purchase; the user sees no error.
 */
public class PurchaseCancelledException extends Exception {

	public PurchaseCancelledException(String message) {
		super(message);
	}
}
