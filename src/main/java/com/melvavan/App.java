package com.melvavan;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.os.Bundle;

import com.melvavan.actions.BaseAction;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.billing.InAppPurchaseManager;
import com.melvavan.data.MelvavanListCache;
import com.ixdedor.util.Date;
import com.ixdedor.util.ListCache;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.LoginManager;
import com.ixdedor.util.image.ImgCache;

import java.util.HashMap;
import java.util.Map;

import twitter4j.auth.RequestToken;

/**
 * Melvavan's application base: the shared list and small-image caches, one instance of each
 * action, the server address and the properties kept across launches. The store subclass
 * (AndroidApp) sets the shared instance and supplies keys, start class and store-specific parts.
 */
public abstract class App extends I2hApplication {
	private static Logger logger = Logger.getLogger(App.class);

	public static final int LoginAnonymous = 0;
	public static final int LoginFacebook = 1;
	public static final int LoginGoogle = 2;
	public static final int LoginAmazon = 3;
	public static final int LoginMelvavan = 4;

	/**
	 * Server used when the "pref_server_address" preference is unset: host[:port][/path], no scheme.
	 */
	public static final String DEFAULT_SERVER_ADDRESS = "api.shop.example";

	private static final String PREF_SERVER_ADDRESS = "pref_server_address";
	private static final String PREF_USE_SSL = "pref_use_ssl";
	private static final String INT_OPEN_COUNT = "OpenCount";
	private static final String INT_LOGIN_TYPE = "LoginType";
	private static final String LONG_LATEST_STORY = "LatestStory";
	private static final String LONG_CURRENT_STORY = "CurrentStory";
	private static final String STR_TWITTER_ACCESS_TOKEN = "TwitterAccessToken";
	private static final String STR_TWITTER_ACCESS_SECRET = "TwitterAccessSecret";
	private static final String STR_TWITTER_REQUEST_TOKEN = "TwitterRequestToken";
	private static final String STR_TWITTER_REQUEST_SECRET = "TwitterRequestTokenSecret";
	private static final String DATE_LAST_DASHBOARD_UPDATE = "LastDashboardUpdate";
	private static final String DATE_DASHBOARD_PANEL_UPDATE = "DashboardUpdate-";

	private boolean sslPref = true;
	private ListCache listCache;
	private ImgCache smallImgCache;
	private final Map<Class<?>, BaseAction> actions = new HashMap<Class<?>, BaseAction>();
	private MelvavanActivity currentActivity;

	public static App get() {
		return (App) instance;
	}

	/**
	 * Each creation of the application process counts as one app open.
	 */
	@Override public void onCreate() {
		super.onCreate();
		resetSSLPref();
		getData().set(INT_OPEN_COUNT, getOpenCount() + 1);
	}

	private Data getData() {
		return new Data(this);
	}

	@Override public abstract Class getStartClass();

	public abstract String getEtherConsumerKey();

	public abstract String getEtherConsumerSecret();

	public abstract boolean isGoogleLoginSupported();

	public abstract boolean isAmazonLoginSupported();

	public abstract InAppPurchaseManager getInAppPurchaseManager(MelvavanActivity activity, Bundle savedInstanceState);

	/**
	 * Called when the store opens and no Facebook invite is shown.
	 */
	public abstract void onFacebookUserStoreCreate(MelvavanActivity activity);

	/**
	 * Re-reads the "use SSL" preference, which getBaseURL caches.
	 */
	public void resetSSLPref() {
		sslPref = getData().is(PREF_USE_SSL, true);
	}

	/**
	 * API root without a trailing slash. https only when asked for and allowed by the SSL preference.
	 */
	public String getBaseURL(boolean useSSL) {
		String address = getData().getString(PREF_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
		return (useSSL && sslPref ? "https://" : "http://") + address;
	}

	public String getBaseURL() {
		return getBaseURL(sslPref);
	}

	/**
	 * One instance per action class, made on first use and purged on low memory.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends BaseAction> T getAction(Class<T> c) {
		BaseAction action = actions.get(c);
		if (action == null) {
			try {
				action = c.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Can't create action " + c.getName(), e);
			}
			actions.put(c, action);
			addCacher(action);
		}
		return (T) action;
	}

	public synchronized ListCache getListCache() {
		if (listCache == null) {
			listCache = new MelvavanListCache();
			addCacher(listCache);
		}
		return listCache;
	}

	/**
	 * A second image cache, for thumbnails such as flags and badges, so they don't push the large
	 * images out.
	 */
	public synchronized ImgCache getSmallImgCache() {
		if (smallImgCache == null) {
			smallImgCache = new ImgCache(this, getAppDataDir() + "/img-cache-small");
			addCacher(smallImgCache);
		}
		return smallImgCache;
	}

	public MelvavanActivity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(MelvavanActivity activity) {
		currentActivity = activity;
	}

	public String getDeviceType() {
		return "Android";
	}

	/**
	 * No Amazon login library is part of this build, so there is no manager for any provider.
	 */
	public LoginManager getLoginManager(String provider, Activity activity) {
		return null;
	}

	/**
	 * The Google login needs the device's Google account service; its absence is only logged.
	 */
	public void verifyNativeServices(Activity activity) {
		for (AuthenticatorDescription auth : AccountManager.get(activity).getAuthenticatorTypes()) {
			if ("com.google".equals(auth.type))
				return;
		}
		logger.warn("no Google account service on this device");
	}

	/**
	 * Stored as an int, which is how UserAction.getMyUserID reads it.
	 */
	public void logUserId(long id) {
		getData().set("EtherUserID", (int) id);
	}

	public void logUserDOB(Date dob) {
		logEvent("UserDetails", "DOB", dob.toString("yyyy-MM-dd", false));
	}

	public void logUserGender(Boolean gender) {
		logEvent("UserDetails", "Gender", String.valueOf(gender));
	}

	public int getLoginType() {
		return getData().getInt(INT_LOGIN_TYPE, LoginAnonymous);
	}

	public void setLoginType(int loginType) {
		getData().set(INT_LOGIN_TYPE, loginType);
	}

	public int getOpenCount() {
		return getData().getInt(INT_OPEN_COUNT, 0);
	}

	/**
	 * The last story opened in the reader; 0 when none. Closing the reader does not clear it.
	 */
	public long getLatestStory() {
		return getData().getLong(LONG_LATEST_STORY, 0);
	}

	/**
	 * The story open in the reader right now; 0 once it has been closed.
	 */
	public long getCurrentStory() {
		return getData().getLong(LONG_CURRENT_STORY, 0);
	}

	/**
	 * 0 marks the reader closed; any other id also becomes the latest story.
	 */
	public void saveCurrentStory(long productID) {
		getData().set(LONG_CURRENT_STORY, productID);
		if (productID != 0)
			getData().set(LONG_LATEST_STORY, productID);
	}

	public String getStringProperty(String key, String def) {
		return getData().getString(key, def);
	}

	public void setStringProperty(String key, String value) {
		getData().set(key, value);
	}

	public String getTwitterAccessToken() {
		return getData().getString(STR_TWITTER_ACCESS_TOKEN, null);
	}

	public void setTwitterAccessToken(String token) {
		getData().set(STR_TWITTER_ACCESS_TOKEN, token);
	}

	public String getTwitterAccessSecret() {
		return getData().getString(STR_TWITTER_ACCESS_SECRET, null);
	}

	public void setTwitterAccessSecret(String secret) {
		getData().set(STR_TWITTER_ACCESS_SECRET, secret);
	}

	/**
	 * Kept as token and secret, so the authorisation can finish after the app was restarted.
	 */
	public RequestToken getTwitterRequestToken() {
		Data d = getData();
		if (!d.exists(STR_TWITTER_REQUEST_TOKEN))
			return null;
		return new RequestToken(d.getString(STR_TWITTER_REQUEST_TOKEN, null), d.getString(STR_TWITTER_REQUEST_SECRET, null));
	}

	/**
	 * null clears the stored token.
	 */
	public void setTwitterRequestToken(RequestToken token) {
		getData().set(STR_TWITTER_REQUEST_TOKEN, token == null ? null : token.getToken());
		getData().set(STR_TWITTER_REQUEST_SECRET, token == null ? null : token.getTokenSecret());
	}

	/**
	 * Never null: a date long past when the dashboards were never loaded.
	 */
	public Date getLastDashboardUpdate() {
		return getData().getDate(DATE_LAST_DASHBOARD_UPDATE, new Date(0));
	}

	public void setLastDashboardUpdate() {
		getData().set(DATE_LAST_DASHBOARD_UPDATE, new Date());
	}

	/**
	 * Never null: a date long past when the panel was never updated.
	 */
	public Date getDashboardUpdateTime(String key) {
		return getData().getDate(DATE_DASHBOARD_PANEL_UPDATE + key, new Date(0));
	}

	public void setDashboardUpdateTime(String key) {
		getData().set(DATE_DASHBOARD_PANEL_UPDATE + key, new Date());
	}
}
