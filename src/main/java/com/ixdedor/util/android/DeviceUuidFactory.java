package com.ixdedor.util.android;

import android.content.Context;
import android.provider.Settings;

import com.ixdedor.util.data.Data;

import java.util.UUID;

/**
 * Gives this installation a stable device id. It is made once, from ANDROID_ID where that is
 * usable (a name-based UUID, so the raw id is not sent), else at random, and then kept in Data, so
 * later launches return the same value.
 */
public class DeviceUuidFactory {

	private static final String KEY = "DeviceUuid";
	/** ANDROID_ID that many devices of one buggy Android 2.2 build share */
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	private final Context ctx;

	public DeviceUuidFactory(Context ctx) {
		this.ctx = ctx;
	}

	public String getDeviceUuid() {
		synchronized (DeviceUuidFactory.class) {
			Data data = new Data(ctx);
			String result = data.getString(KEY, null);
			if (result == null) {
				String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId))
					result = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
				else
					result = UUID.randomUUID().toString();
				data.set(KEY, result);
			}
			return result;
		}
	}
}
