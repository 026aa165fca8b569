/*
 * Captures a login result from JSON: the user id (-1 when UserId is missing) plus the token and
 * token secret strings, exposed through read-only getters.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class Session extends EtherObject {
	private static Logger logger = Logger.getLogger(Session.class);

	long userId;
	String token;
	String secret;

	public Session(JSONObject json, JSONRefCache cache) {

		this.userId = getLong("UserId", json, -1);
		this.token = getString("Token", json);
		this.secret = getString("TokenSecret", json);
	}

	public String getSecret() {
		return secret;
	}

	public String getToken() {
		return token;
	}

	public long getUserId() {
		return userId;
	}
}
