/*
 * Shows a login or register dialog for a Melvavan account inside a LoginActivity, and reports the
 * result through a Bundle callback. showLoginDialog builds and shows the AlertDialog first,
 * because setEtherLoginDisplay and the click handler need the dialog's buttons. The positive
 * button checks the fields, fills bundle and calls AuthAction.etherLogin with etherLoginCallback.
 * On success that callback closes the dialog and passes the same bundle to the caller's callback.
 * On failure it shows the error and leaves the dialog open.
 */
package com.melvavan.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.AuthAction;
import com.melvavan.actions.BaseAction;
import com.melvavan.activity.LoginActivity;
import com.melvavan.exception.UserCancelException;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;

public class EtherLoginDialog {
	private static Logger logger = Logger.getLogger(EtherLoginDialog.class);

	/**
	 * Set by showLoginDialog. etherLoginCallback reaches it through getCallback() to report
	 * success.
	 */
	Callback<Bundle> callback;
	AlertDialog dialog;
	View textEntryView;
	LoginActivity ctx;
	/**
	 * Filled by each valid Login or Register press and read later by etherLoginCallback, so the
	 * latest press decides what the caller receives.
	 */
	Bundle bundle;
	
	public EtherLoginDialog(LoginActivity activity) {
    	ctx = activity;
	}

	public LoginActivity getCtx() {
		return ctx;
	}

	public Callback<Bundle> getCallback() {
		return callback;
	}

	// Melvavan login / register dialog
	public void showLoginDialog(final Callback<Bundle> callback) {
		this.callback = callback;

		// Create the dialog
		LayoutInflater factory = LayoutInflater.from(ctx);
		textEntryView = factory.inflate(R.layout.login_dialog, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle("Melvavan Account");
		alert.setView(textEntryView);

		alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// This will be overriden so that the dialog does not auto-dismiss
			}
		});
		// Cancel reports a UserCancelException through the callback instead of a success.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				callback.onError(new UserCancelException("Login cancelled"));
			}
		});

		// The email saved after the last valid attempt is used here. When there is none, the
		// dialog opens on the register view.
		String defaultEmail = App.get().getStringProperty("EtherLoginLastEmail", "");
		// Default to the register tab?
		boolean showRegisterView = defaultEmail.equals("");

		// Set some default fields
		EditText emailInput = (EditText) textEntryView.findViewById(R.id.emailAddress);
		emailInput.setText(defaultEmail);

		dialog = alert.create();
		// getButton returns the buttons only once the dialog has been shown, so everything that
		// uses them comes after this call.
		dialog.show();
		
		setEtherLoginDisplay(showRegisterView);

		// Set up the enter button on the password dialog (a nice touch)
		EditText passwordInput = (EditText) textEntryView.findViewById(R.id.password);
		Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Enter will press the login button
		passwordInput.setNextFocusDownId(loginButton.getId());
		// Let them know what will happen
		loginButton.setText(showRegisterView ? "Register" : "Login");

		// Now tell me about it!
		RadioGroup loginState = (RadioGroup) textEntryView.findViewById(R.id.radiogroupLoginState);
		// Changing the radio group only switches the visible fields and the button text. Both
		// radio buttons keep their entered values.
		loginState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Is the user registering
				RadioButton radioRegister = (RadioButton) textEntryView.findViewById(R.id.radioRegister);
				setEtherLoginDisplay(radioRegister.isChecked());
			}
		});

		setEtherLoginClickHandler(callback);

	}
	
	/**
	 * Keeps the radio buttons, the extra register fields and the button label in step. Register
	 * shows the user name and confirmation fields, and login hides them.
	 */
	private void setEtherLoginDisplay(boolean showRegisterView) {
		Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (showRegisterView) {
			RadioButton radioRegister = (RadioButton) textEntryView.findViewById(R.id.radioRegister);
			radioRegister.setChecked(true);
			textEntryView.findViewById(R.id.userName).setVisibility(View.VISIBLE);
			textEntryView.findViewById(R.id.passwordConfirmation).setVisibility(View.VISIBLE);
			loginButton.setText("Register");
		} else {
			RadioButton radioLogin = (RadioButton) textEntryView.findViewById(R.id.radioLogin);
			radioLogin.setChecked(true);
			textEntryView.findViewById(R.id.userName).setVisibility(View.GONE);
			textEntryView.findViewById(R.id.passwordConfirmation).setVisibility(View.GONE);
			loginButton.setText("Login");
		}
	}
	
	/**
	 * This callback is shared by every Login or Register press. It uses the bundle field as it
	 * stands when the response arrives.
	 */
	Callback<Void> etherLoginCallback = new Callback<Void>() {
		@Override
		public void onSuccess(Void response) {
			// Hide the original dialog
			dialog.dismiss();

			// And off we go
			EtherLoginDialog.this.getCallback().succeed(bundle);
		}

		@Override
		public void onError(Exception ex) {
			BaseAction.hideIndeterminateProgress(getCtx());
			// Show invalid login errorMessage
			super.onError(ex);
			// A null exception or a missing or empty message falls back to "Ether Login Error".
			final String errorMessage = ex != null && ex.getMessage() != null && ex.getMessage().length() > 0 ? ex.getMessage() : "Ether Login Error";
			// The error text is set through runOnUiThread, so the view is updated on the UI thread
			// whichever thread calls onError. A failure there is only logged.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						TextView errorMessageView = (TextView) textEntryView.findViewById(R.id.loginRegisterError);
						errorMessageView.setText(errorMessage);
					} catch (Throwable t) {
						EtherLoginDialog.logger.warn(t);
					}
				}
			});
		}
	};
	
	// Callback to perform the registration. Either go through or abort the entire process
	private void setEtherLoginClickHandler(final Callback<Bundle> callback) {
		// Checks run in a fixed order: email empty, email format, password empty, password length,
		// then for register the user name and matching confirmation. The first failure shows its
		// message and returns without contacting the server.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final TextView errorMessage = (TextView) textEntryView.findViewById(R.id.loginRegisterError);
				try {
					EditText userNameInput = (EditText) textEntryView.findViewById(R.id.userName);
					EditText emailInput = (EditText) textEntryView.findViewById(R.id.emailAddress);
					EditText passwordInput = (EditText) textEntryView.findViewById(R.id.password);
					EditText passwordConfirmationInput = (EditText) textEntryView.findViewById(R.id.passwordConfirmation);

					RadioButton radioRegister = (RadioButton) textEntryView.findViewById(R.id.radioRegister);

					// Login or register?
					final boolean registering = radioRegister.isChecked();

					// Nice to avoid repeated calls
					final String userName = userNameInput.getText().toString().trim();
					// The email and user name are trimmed, but the passwords are used exactly as
					// typed.
					final String emailAddress = emailInput.getText().toString().trim();
					final String password = passwordInput.getText().toString();
					final String passwordConfirmation = passwordConfirmationInput.getText().toString();

					// Kill keyboard when OK is pressed
					closeKeyboard();

					// Validate the necessary input fields  
					// Show the necessary error
					if (emailAddress.isEmpty()) {
						errorMessage.setText("Email Address is empty");
						return;
					}
					if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
						errorMessage.setText("Email Address is invalid");
						return;
					}
					if (password.isEmpty()) {
						errorMessage.setText("Password is empty");
						return;
					}
					// The password must be at least six characters. For example, "abc12" has five
					// and is rejected.
					if (password.length() < 6) {
						errorMessage.setText("Password must be least six characters long");
						return;
					}
					
					if (registering) {
						if (userName.isEmpty()) {
							errorMessage.setText("User name is empty");
							return;
						}
						if (!passwordConfirmation.equals(password)) {
							errorMessage.setText("Passwords do not match");
							return;
						}
						BaseAction.showIndeterminateProgress(ctx, "Registering...");
					} else {
						BaseAction.showIndeterminateProgress(ctx, "Logging in...");
					}

					// The user name is only sent when registering
					bundle = new Bundle();
					// The password is stored under "LoginAccessToken". The saved email becomes the
					// default next time, even if the login then fails.
					bundle.putString("LoginUserName", registering ? userName : null);
					bundle.putString("LoginUserEmail", emailAddress);
					bundle.putString("LoginAccessToken", password);
					App.get().setStringProperty("EtherLoginLastEmail", emailAddress);

					// Login / register
					AuthAction.get().etherLogin(getCtx(), "melvavan", emailAddress, password, registering ? userName : null, etherLoginCallback);
				} catch (Exception t) {
					// An exception here is shown in the dialog and also passed to the caller's
					// callback. A server failure goes through etherLoginCallback instead and does
					// not reach the caller.
					BaseAction.hideIndeterminateProgress(getCtx());
					errorMessage.setText(t.getMessage());
					callback.onError(t);
				}
			}
		};
		
		// Replacing the button's own listener means a press no longer closes the dialog
		// automatically. The dialog stays open until etherLoginCallback dismisses it on success.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onClickListener);
	}
	
	/**
	 * Failures while hiding the keyboard are only logged, so the validation that follows still
	 * runs.
	 */
	private void closeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
