package com.melvavan;

import android.content.Context;

import com.ixdedor.util.data.Data;

import java.util.Arrays;
import java.util.List;

/**
 * App-wide switches and settings.
 */
public final class Const {

	/**
	 * When true, every request made with a stored access token carries the OAuth 1.0 header.
	 */
	public static final boolean ENABLE_REQUEST_SIGNING = true;

	/**
	 * Asked for when the user signs in with Facebook.
	 */
	public static final List<String> FB_READ_PERMISSIONS = Arrays.asList("email");

	/**
	 * Asked for before reviews and reading activity are posted to the user's Facebook wall.
	 */
	public static final List<String> FB_PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * True when the user lets the volume keys turn the reader's pages: the settings screen's
	 * boolean preference "pref_vol_page", off until turned on.
	 */
	public static boolean isVolumeKeyPageTurner(Context ctx) {
		return new Data(ctx).is("pref_vol_page", false);
	}
}
