package com.melvavan.android;

import android.os.Bundle;

import com.melvavan.Start;
import com.melvavan.android.push.GCMIntentService;
import com.ixdedor.util.Logger;

/**
 * Starting activity for Melvavan.
 * Registers the device for GCM push messages.
 * 
 */
public class AndroidStart
extends Start {
	private static Logger logger = Logger.getLogger(AndroidStart.class);
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure, including an Error, is only logged, so start-up continues without push. The
		// exception itself is not recorded.
		try {
			GCMIntentService.registerPushID(this);
		}catch(Throwable e) {
			logger.error("Can't register with GCM");
		}
	}
}
