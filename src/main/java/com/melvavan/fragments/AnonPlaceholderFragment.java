/*
 * Placeholder page for users who aren't signed in; its only behaviour is a register button that
 * opens LoginActivity.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.melvavan.R;
import com.melvavan.activity.LoginActivity;
import com.ixdedor.util.Logger;

public class AnonPlaceholderFragment extends MelvavanPageFragment {

	private static Logger logger = Logger.getLogger(AnonPlaceholderFragment.class);
	
	protected void initData() throws Exception {
	}

	@Override
	protected void initUI() throws Exception {
		Button regButton = (Button)findViewById(R.id.regButton);
		regButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(getCtx(), LoginActivity.class);
				// CLEAR_TOP brings an existing LoginActivity forward and closes the activities
				// above it instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected int getLayoutID() {
		return R.layout.anon_placeholder;
	}
}
