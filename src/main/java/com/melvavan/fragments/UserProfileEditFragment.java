/*
 * Edits the signed-in user's profile. initData loads the current user, and initUI copies its
 * fields into the form and wires the buttons. Save runs on a new thread: it copies the form back
 * into the same User, rejects a bio over 140 characters and hands the user to UserAction.saveUser.
 * A confirmed save finishes the activity with RESULT_OK; cancel finishes it with RESULT_CANCELED.
 */
package com.melvavan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.actions.UserAction;
import com.melvavan.data.User;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;

public class UserProfileEditFragment extends MelvavanPageFragment{
	private static Logger logger = Logger.getLogger(UserProfileEditFragment.class);

	/**
	 * Loaded in initData before initUI reads it; saveData edits this same object in place.
	 */
	User user;
	EditText editFirstName;
	EditText editLastName;
	EditText editBio;
	EditText editEmail;
	EditText editTwitter;
	EditText editFacebook;
	CheckBox cbPrivate;
	View lPrivateContainer;


	@Override
	protected void initData() throws Exception {
		user = UserAction.get().getMe();
	}

	/**
	 * Null values become "" so the form never shows the text null.
	 */
	private void setText(EditText edit, String value){
		edit.setText(value == null ? "" : value);
	}

	@Override
	protected void initUI() throws Exception {		
		editFirstName = (EditText)findViewById(R.id.editFirstName);
		setText(editFirstName, user.getFirstName());

		editLastName = (EditText)findViewById(R.id.editLastName);
		setText(editLastName, user.getLastName());

		editBio = (EditText)findViewById(R.id.editBio);
		setText(editBio, user.getBiography());

		editEmail = (EditText)findViewById(R.id.editEmail);
		setText(editEmail, user.getEmail());

		editTwitter = (EditText)findViewById(R.id.editTwitter);
		// The Twitter and Facebook objects are dereferenced directly, so the user must carry both.
		setText(editTwitter, user.getTwitter().getUsername());

		editFacebook = (EditText)findViewById(R.id.editFacebook);
		setText(editFacebook, user.getFacebook().getUsername());

		lPrivateContainer = (View)findViewById(R.id.lPrivateContainer);
		cbPrivate = (CheckBox)findViewById(R.id.cbPrivate);
		//Private setting is hidden for authors
		if(user.isAuthor()){
			// Authors are also saved as not private, because saveData copies this forced-unchecked
			// box.
			cbPrivate.setChecked(false);
			lPrivateContainer.setVisibility(View.GONE);
		}else{
			cbPrivate.setChecked(user.isPrivate());
			lPrivateContainer.setVisibility(View.VISIBLE);
		}

		Button saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveData();
			}
		});

		Button cancelButton = (Button)findViewById(R.id.cancelButton);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				getCtx().setResult(Activity.RESULT_CANCELED, returnIntent);
				getCtx().finish();
			}
		});


	}

	private void saveData(){

		// Runs off the click handler so the progress display and saveUser don't block it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{

					BaseAction.showIndeterminateProgress(getCtx(), "Saving details...");

					// Names are copied before the bio check, so a rejected bio still leaves the
					// new names on the user object.
					user.setFirstName(editFirstName.getText().toString());
					user.setLastName(editLastName.getText().toString());
					String bio = editBio.getText().toString();
					// Example: 150 characters gives extra = 10 and rejects the save; exactly 140
					// passes.
					int LIMIT = 140;
					if(bio.length() > LIMIT){
						int extra = bio.length() - LIMIT;
						// Caught below: it is logged and shown, and saveUser is not reached.
						throw new Exception("Sorry, your bio needs to be less than " + LIMIT + " characters (You're " + extra + " characters over)");
					}
					user.setBiography(bio);
					user.setEmail(editEmail.getText().toString());
					user.setTwitterUsername(editTwitter.getText().toString());
					user.setFacebookUsername(editFacebook.getText().toString());
					user.setPrivateUser(cbPrivate.isChecked());

					UserAction.get().saveUser(user, new Callback<String>() {
						@Override
						protected void onSuccess(String result) {
							// After the user confirms, the activity finishes with RESULT_OK and an
							// empty result intent.
							getCtx().notifyConfirm(null, "Your details have been saved", "OK", new Runnable() {							
								@Override
								public void run() {
									Intent returnIntent = new Intent();
									getCtx().setResult(Activity.RESULT_OK, returnIntent);
									getCtx().finish();
								}
							});
						}

						@Override
						public void onError(Exception e) {
							// The base callback handles the error first, then the fragment shows
							// it.
							super.onError(e);
							showError(e);
						};
					});

				}catch(Exception e){
					logger.error(e.getMessage(), e);
					showError(e);
				}finally{
					// Runs on every path, including a rejected bio or a thrown exception.
					BaseAction.hideIndeterminateProgress(getCtx());
				}
			}
		}).start();

	}

	@Override
	protected int getLayoutID() {
		return R.layout.user_profile_edit;
	}

}
