package com.ixdedor.util.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdedor.util.Date;
import com.ixdedor.util.exception.MissingDataException;

/**
 * Small persistent key/value store kept in the app's default SharedPreferences, so it shares its
 * keys with the preference screens. Any context will do; the application's one is used.
 */
public class Data {

	private final SharedPreferences prefs;

	public Data(Context ctx) {
		Context app = ctx.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(app != null ? app : ctx);
	}

	/**
	 * A null value removes the key.
	 */
	public void set(String key, String value) {
		if (value == null)
			delete(key);
		else
			prefs.edit().putString(key, value).commit();
	}

	public void set(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void set(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void set(String key, float value) {
		prefs.edit().putFloat(key, value).commit();
	}

	public void set(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	/**
	 * Kept as its instant in milliseconds; a null date removes the key.
	 */
	public void set(String key, Date value) {
		if (value == null)
			delete(key);
		else
			set(key, value.getTime());
	}

	/**
	 * @throws MissingDataException when the key has no value ("key is not defined!")
	 */
	public String getString(String key) throws MissingDataException {
		String result = prefs.getString(key, null);
		if (result == null)
			throw new MissingDataException(key);
		return result;
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public boolean is(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public float getFloat(String key, float def) {
		return prefs.getFloat(key, def);
	}

	public long getLong(String key, long def) {
		return prefs.getLong(key, def);
	}

	public Date getDate(String key, Date def) {
		return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : def;
	}

	public boolean exists(String key) {
		return prefs.contains(key);
	}

	public void delete(String key) {
		prefs.edit().remove(key).commit();
	}
}
