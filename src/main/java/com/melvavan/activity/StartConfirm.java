/*
 * A gate screen, shown with the action bar hidden, that requires both the terms and the age
 * checkboxes before continuing. Continuing stores terms.agreed in the app data and activates
 * Facebook app-event logging with the configured app ID. It then starts App's start class and
 * finishes this screen. A Terms button opens the terms page in WebViewActivity, and onCreate asks
 * App to verify native services.
 */
package com.melvavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.fragments.IMelvavanFragment;
import com.facebook.Settings;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;

public class StartConfirm extends MelvavanActivity<Void, IMelvavanFragment>
{

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(StartConfirm.class);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		// Fades between the previous screen and this one instead of using the default transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		App.get().verifyNativeServices(this);
		
	}

	@Override
	public int getSection()
	{
		return -2;
	}
	
	@Override
	protected int getLayoutID()
	{
		return R.layout.start_confirm;
	}
	
	
	CheckBox termsCheckbox, ageCheckbox;
	@Override
	protected void initUI() throws Exception
	{
		super.initUI();

		termsCheckbox = (CheckBox) findViewById(R.id.termsCheckbox);
		ageCheckbox = (CheckBox) findViewById(R.id.ageCheckbox);
		Button terms = (Button) findViewById(R.id.terms);
		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
			    Intent in = new Intent(getCtx(), WebViewActivity.class);
			    in.putExtra("Title", "Terms of Use");
			    in.putExtra("Url", "http://www.shop.example/termsandconditions");
			    startActivity(in);
			}
		});

		Button continueButton = (Button) findViewById(R.id.continueButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Terms is checked before age, so each tap shows at most one error, with the terms
				// error first.
				if (!termsCheckbox.isChecked())
					notifyUser(null, Langs.get(getCtx(), R.string.cb_accept_terms_err), null);
				else if (!ageCheckbox.isChecked())
					notifyUser(null, Langs.get(getCtx(), R.string.cb_confirm_18_err), null);
				else
				{
					// The agreement is recorded before leaving, so it is already stored when the
					// start class opens.
					getData().set("terms.agreed", true);
					com.facebook.AppEventsLogger.activateApp(getCtx(), Langs.get(App.get(), R.string.conf_facebook_app_id));
					start(App.get().getStartClass());
					// Finishing removes this gate from the back stack, so Back does not return to
					// it after agreeing.
					finish();
				}
			}});
		
	}

	@Override
	protected IMelvavanFragment createFragment(Void key)
	{
		return null;
	}
	
	
	

}
