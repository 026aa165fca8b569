/*
 * Marks text for a Recipient, drawing it bold in the ether_blue colour. Clicking does nothing, and
 * the Recipient is only reachable through getRecipient().
 */
package com.melvavan.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.data.Recipient;

public class RecipientSpan extends ClickableSpan {
	private final Recipient recipient;

	public RecipientSpan(Recipient recipient) {
		this.recipient = recipient;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(App.get().getResources().getColor(R.color.ether_blue));
		ds.setFakeBoldText(true);
	}

	@Override
	public void onClick(View view) {
		// not used
	}

	public Recipient getRecipient() {
		return recipient;
	}
}
