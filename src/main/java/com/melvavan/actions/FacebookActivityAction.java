/*
 * Publishes Facebook Open Graph actions (follow, rate, read, review, want) for the current user.
 * Each public sender first checks that the content and user may be shared, then builds a Bundle
 * naming the target entity and hands it to sendActivity. sendActivity posts to me/<action> on a
 * background thread with the active Facebook session, reopening it from the current activity when
 * needed. Failures are logged and swallowed, so callers never learn whether a post went through.
 */
package com.melvavan.actions;

import android.os.Bundle;

import com.melvavan.App;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.Product;
import com.melvavan.data.User;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixdedor.util.Logger;

public class FacebookActivityAction {
	private static Logger logger = Logger.getLogger(FacebookActivityAction.class);
	
	static String productEntityName = "story";
	static String writerEntityName = "writer";
	
	static FacebookActivityAction singleton;
	
	public static FacebookActivityAction get(){
		if (singleton == null){
			singleton = new FacebookActivityAction();
		}
		return singleton;
	}
	
	public void sendFollow(User user){
		
		if (isAcceptableWriter(user)) {
			// Writer links are published in their /Authors/ form, swapped from /Users/.
			String userURL = user.getEtherLink().replace("/Users/", "/Authors/");
			sendFollow(userURL);
		}
		
	}
	
	public void sendRating(Product product, int rating) {
		
		if (isAcceptableProduct(product)){
			sendRating(product.getURL(), rating);
		}
		
	}
	
	public void sendRead(Product product) {
		
		if (isAcceptableProduct(product)){
			sendRead(product.getURL());
		}
		
	}
	
	public void sendReview(Product product) {
		
		if (isAcceptableProduct(product)){
			sendReview(product.getURL());
		}
		
	}
	
	public void sendWant(Product product) {
		
		if (isAcceptableProduct(product)){
			sendWant(product.getURL());
		}
		
	}
	
	private void sendFollow(String entityUrl) {
		Bundle parameters = new Bundle();
		parameters.putString(writerEntityName, entityUrl);
	    sendActivity("melvavan:follow", parameters);
	}
	
	private void sendRating(String entityUrl, int rating) {
		Bundle parameters = new Bundle();
	    parameters.putString(productEntityName, entityUrl);
	    // The rating is halved with integer division and published out of 5, e.g. 7 becomes "3/5"
	    // and 10 becomes "5/5".
	    parameters.putString("rating", (rating / 2) + "/5");
	    sendActivity("melvavan:rate", parameters);
	}
	
	private void sendReview(String entityUrl) {
		Bundle parameters = new Bundle();
	    parameters.putString(productEntityName, entityUrl);
	    sendActivity("melvavan:review", parameters);
	}
	
	private void sendRead(String entityUrl) {
		Bundle parameters = new Bundle();
		parameters.putString(productEntityName, entityUrl);
		sendActivity("melvavan:read", parameters);
	}
	
	private void sendShareProduct(String entityUrl) {
		Bundle parameters = new Bundle();
		parameters.putString(productEntityName, entityUrl);
	    sendActivity("melvavan:share", parameters);
	}
	
	private void sendWant(String entityUrl) {
		Bundle parameters = new Bundle();
		parameters.putString(productEntityName, entityUrl);
		sendActivity("melvavan:want", parameters);
	}
	
	private boolean isAcceptableProduct(Product product) {
		boolean result = false;
		try {
			// Any exception, such as a null product, leaves the result false, so the product is
			// not shared.
			result = !product.isErotica() && isAcceptableUser(); // don't share erotica with Facebook
		} catch (Throwable ex) {
			logger.warn(ex);
			// ignore it
		}
		return result;
	}
	
	private boolean isAcceptableWriter(User user) {
		boolean result = false;
		try {
			// A non-author passes without the current-user check; an author passes only if the
			// current user may be shared.
			result = (!user.isAuthor() || isAcceptableUser());
		} catch (Throwable ex) {
			logger.warn(ex);
		}
		return result;
	}
	
	private boolean isAcceptableUser() {
		boolean result = false;		
		try {
			// Shareable only when a current user exists and is not private; any failure counts as
			// not shareable.
			User user = UserAction.get().getMe();
			if ((user != null) && !user.isPrivate()) { // don't share private users with Facebook
				result = true;
			}
		} catch (Throwable ex) {
			logger.warn(ex);
			// ignore it
		}
		return result;
	}
	
	protected void sendActivity(final String type, final Bundle parameters) {
		
		new Thread(new Runnable() {
			public void run() {
		    try {
		    	Session session = Session.getActiveSession();
				// The session is reopened when there is none, or when it is neither opened nor
				// holding a loaded token. It reopens from the current activity without showing the
				// login UI, and gives up silently if no activity is available.
				if (session == null || (!session.isOpened() && !session.getState().equals(SessionState.CREATED_TOKEN_LOADED))) {
			        // Try to find an Activity context and re-open the Facebook active session if one exists.
			        MelvavanActivity ctx = App.get().getCurrentActivity();
			        if (ctx == null) {
			        	// Let this attempt fail. We cannot get a context for the Facebook permissions prompt.
			        	return;
			        } else {
			        	session = Session.openActiveSession(ctx, false, null);
			        }
				}
		    	if (session.isOpened() || SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
		    		Request request = new Request(
				    		Session.getActiveSession(),
									"me/"+type,
							parameters,
							HttpMethod.POST,
							new Request.Callback() {
						        public void onCompleted(Response response) {
						        	logger.info("finished update: "+response.getGraphObject());
						        }
						    }
						);
		    		// executeAndWait blocks this background thread until the post completes; error
		    		// code 3501 is left out of the error log.
		    		Response response = Request.executeAndWait(request);
					if ((response.getError() != null) && (response.getError().getErrorCode() != 3501)) {
						logger.error("Facebook Activity error: " + response.toString());
				    }
					logger.info("finished activity post to facebook.");
				}
            } catch (Throwable ex) {
            	logger.warn(ex);
            }
			}
		}).start();
	}
}
