/*
 * Declares login, logout and token retrieval, each handing a Bundle to the given callback; the
 * constants are string names for user details and access credentials, each starting with Login.
 */
package com.ixdedor.util.data;

import android.os.Bundle;

import com.ixdedor.util.Callback;

public interface LoginManager
{
    final static String USER_ID = "LoginUserId";
    final static String USER_NAME = "LoginUserName";
    final static String USER_EMAIL = "LoginUserEmail";
    final static String USER_LOCATION = "LoginUserLocation";
    final static String ACCESS_TOKEN = "LoginAccessToken";
    final static String ACCESS_AUTHORIZATION_CODE = "LoginAuthorizationCode";

    void login(Callback<Bundle> onResult);

    void logout(Callback<Bundle> onResult);

    void retrieveToken(Callback<Bundle> onResult);

}
