/*
 * Checks that Const.isVolumeKeyPageTurner follows the "pref_vol_page" boolean in the default
 * preferences, and that the preferences XML declares a preference with that key.
 */
package com.melvavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstTest {

	@Test
	public void volumeKeysTurnPagesOnlyWhenTheSettingIsOn() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertFalse(Const.isVolumeKeyPageTurner(ctx));
		// commit writes synchronously, so the next read already sees true.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_vol_page", true).commit();
		assertTrue(Const.isVolumeKeyPageTurner(ctx));

		// The settings screen offers that very key.
		boolean offered = false;
		XmlResourceParser xml = ctx.getResources().getXml(R.xml.preferences);
		// Every parser event up to END_DOCUMENT is visited, and a start tag whose android:key
		// attribute equals "pref_vol_page" sets offered.
		for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
			offered |= e == XmlResourceParser.START_TAG
					&& "pref_vol_page".equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key"));
		}
		assertTrue(offered);
	}
}
