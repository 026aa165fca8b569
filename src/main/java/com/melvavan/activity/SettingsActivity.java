/*
 * Shows the app preferences from R.xml.preferences beneath a custom action-bar title view. It
 * calls App.resetSSLPref each time the screen pauses.
 */
package com.melvavan.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.ixdedor.util.Langs;
import com.ixdedor.util.android.I2hPreferenceActivity;

public class SettingsActivity extends I2hPreferenceActivity
{

	TextView customTitle;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    getSupportActionBar().setIcon(R.drawable.action_bar_logo);
		// This local holds the inflated layout, while createCustomTitle sets the customTitle
		// field. That must happen before setTitle below, so the title goes into the custom view.
		View customTitle = createCustomTitle();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(customTitle);
		setTitle(R.string.prefs_title); 
		
	    addPreferencesFromResource(R.xml.preferences);
	    // With readAgain false, the defaults are applied only if this has not been done before,
	    // and existing values are not overwritten.
	    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		App.get().resetSSLPref();
	}

	@Override
	public void setTitle(int title)
	{
		// Until createCustomTitle has run, the title falls back to the normal activity title.
		if (customTitle != null)
			customTitle.setText(Langs.get(getCtx(), title));
		else
			super.setTitle(title);
	}

	protected View createCustomTitle()
	{
		View tit = getLayoutInflater().inflate(R.layout.actionbar_title, null);
		customTitle = (TextView) tit.findViewById(R.id.customTitle);
		return tit;
	}

    
}
