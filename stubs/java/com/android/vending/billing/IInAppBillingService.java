package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing service interface (the AIDL IInAppBillingService,
 * billing API 3), hand-written as plain Java with only the calls the app makes. Stub.asInterface
 * gives back a binder's own implementation (a billing service in this process, such as
 * StandInBillingService); there is no proxy to a Play Store in another process.
 */
public interface IInAppBillingService extends IInterface {

	/**
	 * Returns 0 (BILLING_RESPONSE_RESULT_OK) when items of this type can be bought.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * Returns "RESPONSE_CODE" and, when it is 0, "BUY_INTENT": a PendingIntent for the purchase
	 * screen, whose activity result carries "RESPONSE_CODE", "INAPP_PURCHASE_DATA" and
	 * "INAPP_DATA_SIGNATURE".
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * Base of a billing service implementation living in this process.
	 */
	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder or one that is not a billing service of this process.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
