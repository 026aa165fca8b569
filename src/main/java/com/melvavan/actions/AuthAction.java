/*
 * Signs this device in to the server's /Sessions endpoint with OAuth-signed requests and keeps the
 * resulting tokens and provider details in the app's Data store. etherLogin does its work on a new
 * thread. It fetches and stores a request token pair, then posts the credentials together with the
 * device and push IDs. The response becomes a Session, whose access pair is stored, and the user
 * record is then fetched from the server before the login type, provider details and collection
 * reload are applied. reregisterWithPushRegID replays that registration from the stored values, so
 * it depends on an earlier etherLogin. logOut deletes what isLoggedIn reads.
 */
package com.melvavan.actions;

import android.content.Context;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.activity.LoginActivity;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Session;
import com.melvavan.data.User;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.conn.ConnUtils;
import com.ixdedor.util.conn.Header;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.MissingDataException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.OAuthException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthAction extends BaseAction<Session> {

    private static Logger logger = Logger.getLogger(AuthAction.class);

    /**
     * Provider strings are sent as ProviderType and stored under the "ProviderType" key;
     * etherLogin maps any string other than the first four to the anonymous login type.
     */
    public static final String PROVIDER_GOOGLE = "google";
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_AMAZON = "amazon";
    public static final String PROVIDER_MELVAVAN = "melvavan";
    public static final String PROVIDER_ANON = "anonymous";


    /**
     * True only after a non-anonymous login has finished, because anonymous logins never write
     * ProviderType; logOut removes it again.
     */
    public static boolean isLoggedIn() {
        return ( new Data(App.get()).exists("ProviderType"));
    }

    /**
     * providerId must not be null, since equals is called on it; with nothing stored the
     * comparison is against null and gives false.
     */
    public static boolean isLoggedIn(String providerId) {
        return ( providerId.equals( new Data(App.get()).getString("ProviderType", null) ));
    }

    @Override
    public Session create(JSONObject json, JSONRefCache cache) throws JSONException {
        return new Session(json, cache);
    }

    public static AuthAction get() {
        return App.get().getAction(AuthAction.class);
    }

    @Override
    public String getURL() {
        return getBaseURL() + "/Sessions";
    }


    /**
     * Returns at once and runs the work on a new thread; the callback is told of success or
     * failure, and the progress indicator is hidden in either case. On the failure path the
     * callback is invoked from that worker thread.
     */
    public void etherLogin(final LoginActivity ctx, final String providerType, final String providerId, final String providerAccessToken, final String userName, final Callback<Void> callback) {
        if (logger.isDebug()) logger.debug("etherLogin(final LoginActivity ctx," + providerType + "," + providerId + ")");
        showIndeterminateProgress(ctx, "Just talking to Melvavan...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Data data = new Data(ctx);
                    JSONObject response;

                    // The request pair is stored so that reregisterWithPushRegID can sign the same
                    // registration later without fetching a new one.
                    response = getRequestToken();
                    String token = response.getString("Token");
                    String secret = response.getString("TokenSecret");

                    data.set("EtherRequestToken", token);
                    data.set("EtherRequestTokenSecret", secret);

                    // A push ID is optional here: a missing key surfaces as MissingDataException
                    // and registration goes ahead with a null RegistrationId.
                    String gcmPushRegID = null;
                    try {
                        gcmPushRegID = data.getString("GcmPushRegID");
                    } catch (MissingDataException mde) {
                    }
                    String postResult = registerUser(providerType, providerId, providerAccessToken, token, secret, userName, gcmPushRegID);

                    final Session session = create(new JSONObject(postResult), null);

                    // This access pair is what logOut deletes; the request pair stored above is
                    // kept.
                    data.set("EtherAccessToken", session.getToken());
                    data.set("EtherAccessTokenSecret", session.getSecret());
                    App.get().logUserId(session.getUserId());

                    String userURL = getBaseURL() + "/Users/" + session.getUserId();
                    // All three overrides refuse cached copies and force an update, so the name,
                    // birth date and gender logged below come straight from the server.
                    getObject(userURL, User.class, new Callback<User>() {
                        @Override
                        public void onSuccess(User user) {
                            if (providerType.equals(PROVIDER_FACEBOOK)) {
                                App.get().setLoginType(App.LoginFacebook);
                            } else if (providerType.equals(PROVIDER_GOOGLE)) {
                                App.get().setLoginType(App.LoginGoogle);
                            }else if (providerType.equals(PROVIDER_AMAZON)) {
                                App.get().setLoginType(App.LoginAmazon);
                            }else if (providerType.equals(PROVIDER_MELVAVAN)) {
                                App.get().setLoginType(App.LoginMelvavan);
                            }else {
                                App.get().setLoginType(App.LoginAnonymous);
                            }

                            // Anonymous sessions skip ProviderType, so isLoggedIn() stays false
                            // for them, yet ProviderID and the access token below are still saved
                            // for reregistration.
                            if (!providerType.equals(PROVIDER_ANON)) {
                                // not anonymous
                                data.set("ProviderType", providerType);
                                App.get().logUsername(user.getName());
                                // A bad birth date or gender value is only warned about, so it
                                // cannot fail an otherwise finished login.
                                try {
                                    if (user.getDateOfBirth() != null) {
                                        App.get().logUserDOB(new Date(user.getDateOfBirth()));
                                    }
                                    if (user.getGender() != null) {
                                        App.get().logUserGender(new Boolean(user.getGender()));
                                    }
                                }catch(Exception e) {
                                    logger.warn("malformed flurry data: ", e);
                                }
                            }
                            data.set("ProviderID", providerId);
                            data.set("ProviderAccessToken", providerAccessToken);
                            // Reload the collection
                            UserProductAction.get().initMyCollection();

                            // The callback runs before the progress indicator is hidden, and only
                            // after every stored value is in place.
                            callback.succeed(null);
                            hideIndeterminateProgress(ctx);
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                            hideIndeterminateProgress(ctx);
                        }

                        @Override
                        public boolean isCachePreferred() {
                            return false;
                        }

                        @Override
                        public boolean isCacheAcceptable() {
                            return false;
                        }

                        @Override
                        public boolean isUpdateRequired() {
                            return true;
                        }
                    });
                } catch (Exception e) {
                    callback.onError(e);
                    hideIndeterminateProgress(ctx);
                }
            }
        }).start();
    }

    /**
     * Each getString without a default throws MissingDataException when its key is absent, so this
     * needs a stored push ID and an earlier etherLogin. ProviderType falls back to anonymous
     * because anonymous logins never store it. No user name is sent, and the response is
     * discarded, so the stored access pair is left as it was.
     */
    public static void reregisterWithPushRegID(Context ctx) throws MissingDataException, I2hException, JSONException {
        logger.info("reregisterWithPushRegID(Context ctx)");
        Data data = new Data(ctx);
        String pushRegID = data.getString("GcmPushRegID");
        String providerType = data.getString("ProviderType", PROVIDER_ANON);
        String providerID = data.getString("ProviderID");
        String providerAccessToken = data.getString("ProviderAccessToken");

        String etherRequestToken = data.getString("EtherRequestToken");
        String etherRequestTokenSecret = data.getString("EtherRequestTokenSecret");

        registerUser(providerType, providerID, providerAccessToken, etherRequestToken, etherRequestTokenSecret, null, pushRegID);

    }
    /**
     * Posts a body shaped as {DeviceIdentifier:{Type, DeviceId, RegistrationId},
     * Credentials:{ProviderType, ProviderId, ProviderAccessToken, UserDetails?}}, signed with the
     * request pair, and returns the raw response text.
     */
    private static String registerUser(String providerType, String providerId, String providerAccessToken, String etherRequestToken, String etherRequestTokenSecret, String userName, String pushRegID) throws I2hException, JSONException {
        logger.info("registerUser(providerType:" + providerType + ", pushRegID:" + pushRegID + ")");

        Headers headers = new Headers(0);

        ConnUtils conn = App.get().getConnUtils();


        String postURL = getBaseURL(true) + "/Sessions";

        headers.add(new Header("Authorization", generateOauthHeader(postURL, "POST", etherRequestToken, etherRequestTokenSecret, true)));
        headers.add(new Header("Content-Type", "application/json"));
        JSONObject postData = new JSONObject();
        JSONObject deviceId = new JSONObject();
        deviceId.put("Type", App.get().getDeviceType());
        deviceId.put("DeviceId", App.get().getDeviceID());
        deviceId.put("RegistrationId", pushRegID);

        postData.put("DeviceIdentifier", deviceId);

        JSONObject creds = new JSONObject();
        creds.put("ProviderType", providerType);
        creds.put("ProviderId", providerId);
        creds.put("ProviderAccessToken", providerAccessToken);
        // UserDetails is added only when a name is given; reregistration passes null and leaves it
        // out.
        if (userName != null) {
            JSONObject userDetails = new JSONObject();
            userDetails.put("UserName", userName);
            creds.put("UserDetails", userDetails);
        }
        postData.put("Credentials", creds);

        // The check runs after the body is built but before any network call, so a null or empty
        // providerId never reaches the server.
        if (providerId == null || providerId.length() == 0) {
            throw new I2hException("Login ProviderId is missing");
        }
        if (logger.isDebug()) logger.debug("post data: " + postData.toString());
        try {
            String postResult = conn.post(postURL, headers, postData.toString());
            if (logger.isDebug()) logger.debug("postResult: " + postResult);

            return postResult;
        }catch(OAuthException oae) {
            throw oae;
        }catch(NetworkException ne) {
            if (logger.isDebug()) logger.warn("posting(" + postData + ") to(" + postURL + ") with(" + new Header("Authorization", generateOauthHeader(postURL, "POST", etherRequestToken, etherRequestTokenSecret, true)) + ")");
            throw ne;
        }
    }

    /**
     * Signed with no token or secret, since no token exists yet; etherLogin reads the Token and
     * TokenSecret fields from the returned object.
     */
    protected JSONObject getRequestToken() throws I2hException {
        String url = getBaseURL(true) + "/AuthTokens/RequestToken";

        try {
            String oauth = generateOauthHeader(url, "GET", null, null, true);

            Headers headers = new Headers(1);

            headers.add(new Header("Authorization", oauth));

            // download the result
            String result = App.get().getConnUtils().getString(url, headers, false);

            if (logger.isDebug()) logger.debug("result: " + result);

            return new JSONObject(result);

        }catch(Exception e) {
            logger.error(e.getMessage(), e);
            // The header is generated again only so that it can be shown in the debug log.
            String oauth = generateOauthHeader(url, "GET", null, null, true);
            if (logger.isDebug()) logger.debug("tried to use something like this: " + oauth);
            // A server message about a stale timestamp becomes a localized clock error showing the
            // device's current time. Any other failure is wrapped with its message.
            if (e.getMessage() != null && e.getMessage().contains("The timestamp is to old")) {
                throw new I2hException(Langs.get(App.get(), R.string.error_clock_wrong, new Date().toString(true)), e);
            }
            throw new I2hException("Couldn't retrieve request token: " + e.getMessage(), e);
        }


    }

    /**
     * Removes the provider details, the access pair and EtherUserID, but keeps the request pair
     * and GcmPushRegID.
     */
    public static void logOut(Context ctx) {
        Data data = new Data(ctx);
        data.delete("ProviderID");
        data.delete("ProviderType");
        data.delete("ProviderAccessToken");

        data.delete("EtherAccessToken");
        data.delete("EtherAccessTokenSecret");
        data.delete("EtherUserID");
        // The held status was the signed-out user's; the next loadStatus fetches the new one's.
        UserAction.get().resetStatus();

        // Listeners of the collection are told it changed now that no user is signed in.
        UserProductAction.get().notifyMyCollectionChanged();
    }

}
