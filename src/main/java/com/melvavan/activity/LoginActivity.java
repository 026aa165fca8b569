/*
 * Runs the sign-in screen, with Facebook, Google, Amazon, Ether and anonymous options. Each
 * provider handler gets a user id and token and passes them to AuthAction.etherLogin. The shared
 * nextPage callback then opens DashboardActivity and finishes this activity. onCreate reuses,
 * restores or creates the Facebook Session and makes it active. onStart attaches statusCallback,
 * logs the user out of AuthAction and broadcasts ACTION_LOGOUT, so reaching this screen always
 * ends the current login. Facebook login runs in two steps: onClickFacebookLogin sets
 * facebookPressed and opens the session, then SessionStatusCallback fetches the Graph user once
 * the session opens.
 */
package com.melvavan.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.melvavan.App;
import com.melvavan.Const;
import com.melvavan.R;
import com.melvavan.actions.AuthAction;
import com.melvavan.actions.BaseAction;
import com.melvavan.exception.UserCancelException;
import com.melvavan.fragments.MelvavanFragment;
import com.melvavan.ui.DialogChooseAccount;
import com.melvavan.ui.EtherLoginDialog;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LoginManager;
import com.ixdedor.util.exception.NotConnectedException;

import java.io.FileNotFoundException;

/**
 * The fragment key type is Void, and createFragment returns null, so this activity hosts no
 * fragments of its own.
 */
public class LoginActivity extends MelvavanActivity<Void,MelvavanFragment> {

	private static Logger logger = Logger.getLogger(LoginActivity.class);

	public static final String ARG_MENU_SELECTED = "MenuSelected";
	
	Button amazonButton;
	Button facebookButton;
	Button googleButton;
	Button etherButton;
	Button anonButton;
	AccountManager acctManager;
	
	Session session;
    /**
     * One callback instance is reused by restoreSession, openForRead and openActiveSession, and is
     * attached and detached in onStart and onStop.
     */
    Session.StatusCallback statusCallback = new SessionStatusCallback();
    
    /**
     * Set by both Facebook click handlers. SessionStatusCallback fetches the Graph user only while
     * this is set and clears it first, so later open-state changes do not start a second login.
     */
    private boolean facebookPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		getSupportActionBar().hide();
		
		App.get().verifyNativeServices(this);

	    // The active session is reused if there is one; otherwise it is restored from the bundle
	    // written in onSaveInstanceState, or else created new. Making it active guarantees that
	    // the later Session.getActiveSession() calls in onStart, onStop and onActivityResult
	    // return non-null.
	    session = Session.getActiveSession();
	    
	    if (session == null) {
	        if (savedInstanceState != null) {
	            session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
	        }
	        if (session == null) {
	            session = new Session(this);
	        }
	       Session.setActiveSession(session);
	   }
	    
	   if(logger.isDebug()) {
		   logger.debug("facebookLoggedIn("+AuthAction.isLoggedIn("facebook")+") session.isOpened("+session.isOpened()+")");
	   }
	}
	
	@Override
	protected void initUI() throws Exception {
		super.initUI();

	    facebookButton = (Button) findViewById(R.id.facebookButton);
	    googleButton = (Button) findViewById(R.id.googleButton);
	    etherButton = (Button) findViewById(R.id.etherButton);
	    anonButton = (Button) findViewById(R.id.anonButton);
	    amazonButton = (Button) findViewById(R.id.amazonButton);
	    
		// logging into google from the emulator isn't always possible...
	    if(!App.get().isGoogleLoginSupported())
	    	googleButton.setVisibility(View.GONE);
	    
	    // The Amazon button becomes visible only when supported; otherwise it keeps the visibility
	    // set in the layout.
	    if(App.get().isAmazonLoginSupported())
	    	amazonButton.setVisibility(View.VISIBLE);
	    
	    // Must run after every findViewById above, because updateView binds listeners to these
	    // fields.
	    updateView();
	}
	
	/**
	 * Rebinds the Facebook button on each call: it shows logout text and handler when AuthAction
	 * reports Facebook as logged in, and login otherwise. The other buttons keep fixed handlers
	 * that check login state themselves; Google only changes its label. Call this again after any
	 * login state change.
	 */
	private void updateView() {
		if(AuthAction.isLoggedIn("facebook")) {
	    	facebookButton.setText(R.string.logout_facebook);
	    	facebookButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {onClickFacebookLogout();}});
	    } else {
	    	facebookButton.setText(R.string.login_facebook);
	    	facebookButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {onClickFacebookLogin();}});
	    }
		amazonButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {handleAmazonClick();}});
	    etherButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {handleEtherClick();}});
		googleButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {handleGoogleClick();}});
	    googleButton.setText(AuthAction.isLoggedIn("google") ? R.string.logout_google : R.string.login_google);
		anonButton.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					setButtonState(false); // prevents double-firing
					// Anonymous login uses the device ID as the user id and sends no token, so no
					// provider step comes first.
					AuthAction.get().etherLogin(getCtx(),"anonymous", App.get().getDeviceID(), null, null, nextPage);
				}
			});
		
		setButtonState(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Attached here and removed in onStop, so session state changes reach this activity only
		// while it is started.
		Session.getActiveSession().addCallback(statusCallback);
		if(session.isOpened() && AuthAction.isLoggedIn("facebook")) {
			// we're coming back from a logout of Ether - this session probably means nothing anymore
			session.closeAndClearTokenInformation();
		}
		
		// Runs on every start, so returning here from any other screen logs the user out and tells
		// broadcast receivers through the logout action.
		AuthAction.logOut(getCtx());
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melvavan.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}
	
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		
		// pass the result on so the Facebook session can finish its login
		Session.getActiveSession().onActivityResult(this, req, res, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    // Writes the session into the bundle that onCreate later passes to Session.restoreSession
	    // when the activity is recreated.
	    Session.saveSession(session, outState);
	}

	/**
	 * Dispatches on the Facebook session state. OPENING is ignored. CLOSED_LOGIN_FAILED shows the
	 * cancel message or the error and resets the view. Any other closed state logs out of
	 * AuthAction. An open state reached after a button press fetches the Graph user and logs into
	 * Ether with it.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if(logger.isDebug())
            	logger.debug("SessionStatusCallback.call("+session+","+state+","+exception+")");
            if(state == SessionState.OPENING) {
    			if(logger.isDebug())
    				logger.debug("ignoring 'Opening' status");
            } else if(state == SessionState.CLOSED_LOGIN_FAILED) {
            	logger.warn("login failed - try again!");
            	if(exception instanceof FacebookOperationCanceledException)
            		toast(((FacebookOperationCanceledException)exception).getMessage());
            	else
            		notifyUser(null, exception);
        		setButtonState(true);
        		updateView();
            	BaseAction.hideIndeterminateProgress(getCtx());
            } else {
    			updateView();
    			BaseAction.hideIndeterminateProgress(getCtx());
    			// This branch takes closed states other than CLOSED_LOGIN_FAILED, such as the
    			// close triggered by onClickFacebookLogout.
    			if(state.isClosed()) {
    				AuthAction.logOut(getCtx());
    				updateView();
    			} else if(facebookPressed) {
    				// Cleared before the request, so repeat callbacks for the same session (for
    				// example a token update) do not issue a second Graph request.
    				facebookPressed = false;
        			if(session == null) {
        				logger.warn("no session found to get the user!");
        			} else {
        				if(!session.isOpened())
        					logger.warn("can't get facebook user from a closed session!");
            			if(session.isOpened()) {
            				BaseAction.showIndeterminateProgress(getCtx(), "Retrieving user details...");
            				// The "me" request returns the logged-in Graph user. A response error
            				// is shown to the user; otherwise the Facebook user id and the session
            				// access token go to etherLogin, which continues through nextPage.
            				Request request = Request.newMeRequest(
            						session, new Request.GraphUserCallback() {
            							// callback after Graph API response with user object
            							@Override
            							public void onCompleted(GraphUser me, Response response) {
            								if(response.getError() != null)
            									showError(response.getError().getErrorMessage());
            								else
            									AuthAction.get().etherLogin(getCtx(), "facebook", me.getId(), session.getAccessToken(), null, nextPage);
            							}
            						});
        				    // Runs the request asynchronously; onCompleted fires when the response
        				    // arrives.
        				    Request.executeBatchAsync(request);
            				
            			} else logger.warn("can't get facebook user from a closed session!");
        			}
    			}
			}
        }
	}

	private void setButtonState(boolean b) {
	}

	/**
	 * A session that is neither opened nor closed, such as the one created in onCreate, is opened
	 * directly with the read permissions from Const. Otherwise openActiveSession is used with the
	 * login UI allowed. Either way the result arrives in statusCallback.
	 */
	private void onClickFacebookLogin() {
		setButtonState(false);
		facebookPressed = true;
		BaseAction.showIndeterminateProgress(getCtx(), "Logging in...");
	    Session session = Session.getActiveSession();
	    if (!session.isOpened() && !session.isClosed()) {
	        session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback).setPermissions(Const.FB_READ_PERMISSIONS));
	    } else {
	        Session.openActiveSession(this, true, statusCallback);
	    }
	}

	@Override
	public void finish() {
		// Prints the current stack with a message before finishing.
		Printer.printStack("Finishing LoginActivity...");
		super.finish();
	}

	/**
	 * Closing the session, when not already closed, triggers a closed state in
	 * SessionStatusCallback. That callback also calls AuthAction.logOut and refreshes the button.
	 */
	private void onClickFacebookLogout() {
		facebookPressed = true;
	    Session session = Session.getActiveSession();
	    if (!session.isClosed()) {
	        session.closeAndClearTokenInformation();
	    }
		AuthAction.logOut(getCtx());
	}

	/**
	 * Toggles Amazon login. A null LoginManager means Amazon is unsupported and ends in a toast.
	 * On success the bundle supplies the token, display name, email and id; id, token and name go
	 * to etherLogin, and the email is recorded with logUsername. A UserCancelException shows its
	 * own message; other errors show a generic one.
	 */
	private void handleAmazonClick() {
		if(AuthAction.isLoggedIn("amazon")) {
  		AuthAction.logOut(this);
  		updateView();
  	} else {
			setButtonState(false);
			LoginManager amazonMgr = App.get().getLoginManager("amazon",this);
			if(amazonMgr == null)
				toast("Amazon Login not supported at this time");
			else {
				BaseAction.showIndeterminateProgress(getCtx(), "Logging in...");
				amazonMgr.login(
						new com.ixdedor.util.Callback<Bundle>() {
							@Override protected void onSuccess(Bundle result) {
								try {
									String tokenStr = result.getString("LoginAccessToken");
									String educatedGuess = result.getString("LoginUserName");
									String email = result.getString("LoginUserEmail");
									String id = result.getString("LoginUserId");
									result.getString("LoginUserLocation");
									logger.info("got token for "+educatedGuess);
									AuthAction.get().etherLogin(getCtx(), "amazon", id, tokenStr, educatedGuess, nextPage);
									App.get().logUsername(email);
								} catch (Exception e) {
									showError("Can't Login to Amazon - you may be offline or need to restart your phone");
								}
								BaseAction.hideIndeterminateProgress(getCtx());
							}
							
							@Override public void onError(Exception e) {
								BaseAction.hideIndeterminateProgress(getCtx());
								super.onError(e);
								if(e instanceof UserCancelException)
									showError(e.getMessage());
								else
									showError("There is a problem connecting to you Amazon account");
							}
						});
			}
  	}
	}
	
	/**
	 * The EtherLoginDialog performs the Ether login itself. On success this code only reads the
	 * email and calls nextPage.succeed directly to open the dashboard, with no etherLogin call.
	 */
	private void handleEtherClick() {
		if(AuthAction.isLoggedIn("melvavan")) {
      		AuthAction.logOut(this);
      		updateView();
      	} else {
				setButtonState(false);
				EtherLoginDialog dialog = new EtherLoginDialog(this);
				dialog.showLoginDialog(new com.ixdedor.util.Callback<Bundle>() {
							@Override protected void onSuccess(Bundle result) {
								try {
									String accountName = result.getString("LoginUserEmail");
									nextPage.succeed(null);
									App.get().logUsername(accountName);
								} catch (Exception e) {
									showError("Can't Login to Ether - you may be offline or need to restart your phone");
								}
							}
							
							@Override public void onError(Exception e) {
								BaseAction.hideIndeterminateProgress(getCtx());
								super.onError(e);
								if(e instanceof UserCancelException)
									toast(e.getMessage());
								else
									toast("There is a problem connecting to you Ether account");
							}
						});

      	}
	}

	/**
	 * The AccountManager is fetched again on each click and stored for loginWithGoogleAccount.
	 * Exactly one Google account logs in at once. Zero accounts or several both show
	 * DialogChooseAccount instead.
	 */
	private void handleGoogleClick() {
		acctManager = AccountManager.get(getApplicationContext());

	    if(AuthAction.isLoggedIn("google")) {
	    	AuthAction.logOut(this);
	    	updateView();
	    } else {
			setButtonState(false);
	    	
			Account[] accounts = acctManager.getAccountsByType("com.google");
			for(int i =0; i < accounts.length; i++) {
				Account acct = accounts[i];
				if(logger.isDebug())
					logger.debug("found account " +(i+1)+"/"+accounts.length+": " + acct.name);
			}
			if (accounts.length == 1) {
				if(logger.isDebug())
					logger.debug("found only one account");
				Account account = accounts[0];
				loginWithGoogleAccount(account);
			} else {
				if(logger.isDebug())
					logger.debug("showing dialog to choose account");
	            FragmentManager fm = getSupportFragmentManager();
	            DialogChooseAccount locationDialog = new DialogChooseAccount();
	            locationDialog.show(fm, "dialog_choose_acct");
			}
	    }
	}

	/**
	 * Handler is created on the calling thread and receives the AccountManager callback; the work
	 * itself runs on a new thread because future.getResult() blocks.
	 */
	public void loginWithGoogleAccount(final Account acct) {
        Handler handler = new Handler(new Handler.Callback() {
			@Override public boolean handleMessage(Message msg) {
				toast(msg.toString());
				return true;
			} 
		});

		new Thread(new Runnable() {
			@Override public void run() {
				BaseAction.showIndeterminateProgress(getCtx(), "Logging in...");

				// An "oauth2:" token type followed by space-separated scopes, used for both
				// getAuthToken calls.
				String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
				// invalidate any cached token so a fresh one is fetched below
                try {
                	// Blocking fetch of whatever token is cached, so it can be invalidated. Any
                	// exception is swallowed, so a failure here only skips invalidation and the
                	// second request still runs.
                	AccountManagerFuture<Bundle> future = acctManager.getAuthToken(acct, AUTH_SCOPE, null,getCtx(), null, null);
                    String oldToken = future.getResult().getString("authtoken");
                    acctManager.invalidateAuthToken("com.google",oldToken);
                } catch (Exception e) {
				}
				// Second request; the result is delivered to the callback through handler.
				acctManager.getAuthToken(acct, AUTH_SCOPE,
                        null, getCtx(),
                        new AccountManagerCallback<Bundle>() {
                            @Override public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    String tokenStr = future.getResult().getString("authtoken");
                                    // authAccount is used only for the log line; acct.name serves
                                    // as the user id sent to etherLogin and as the logged
                                    // username.
                                    String educatedGuess = future.getResult().getString("authAccount");
                                    logger.info("got token for "+educatedGuess);
									AuthAction.get().etherLogin(getCtx(), "google", acct.name, tokenStr, null, nextPage);
									App.get().logUsername(acct.name);
                                } catch (OperationCanceledException e) {
									toast("You disallowed access! I'll try not to be offended...");
								} catch (Exception e) {
									showError("Can't Login to Google - you may be offline or need to restart your phone if this occurs");
								}
                        		BaseAction.hideIndeterminateProgress(getCtx());
                            }
                        }, handler);
			}
		}).start();
	}
	
	/**
	 * Shared completion callback passed to every etherLogin call and used by the Ether dialog
	 * path. On success it clears progress, opens DashboardActivity with FLAG_ACTIVITY_CLEAR_TOP
	 * and finishes this activity. On error it picks a message from the exception's cause:
	 * FileNotFoundException, NotConnectedException, or anything else.
	 */
	com.ixdedor.util.Callback<Void> nextPage = new com.ixdedor.util.Callback<Void>() {
		@Override public void onSuccess(Void result) {
			BaseAction.hideIndeterminateProgress(getCtx());
			Intent dashboard = new Intent(getCtx(), DashboardActivity.class);
			dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dashboard);
			finish();
		}

		@Override public void onError(Exception e) {
			BaseAction.hideIndeterminateProgress(getCtx());
			super.onError(e);
			if(e.getCause() instanceof FileNotFoundException)
				showError("Problem connecting to the internet. If this continues, try restarting your phone.");
			else if(e.getCause() instanceof NotConnectedException)
				showError("Cannot login when not connected to the internet");
			else
				showError("There is a problem trying to login with that account.");
		}
	};

	@Override
	public void toast(CharSequence str) {
		super.toast(str);
		setButtonState(true);
	}

	@Override
	protected MelvavanFragment createFragment(Void key) {
		return null;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.login;
	}

	@Override
	public LoginActivity getCtx() {
		return this;
	}
	
	@Override
	public int getSection() {
		return -2;
	}
}
