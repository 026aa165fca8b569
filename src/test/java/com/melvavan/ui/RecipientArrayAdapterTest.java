/*
 * Checks RecipientArrayAdapter's filter and how a chosen recipient ends up in the text. Filtering
 * runs off the main thread and reports its count through the listener on the main looper. The
 * string the filter gives for a recipient carries a RecipientSpan that holds the recipient object
 * itself.
 */
package com.melvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.Filter;
import android.widget.MultiAutoCompleteTextView;

import com.melvavan.data.Recipient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecipientArrayAdapterTest {

	@Test
	public void chosenNameBecomesARecipientSpan() throws Exception {
		Recipient ann = new Recipient(1, "Ann Lee");
		Recipient bob = new Recipient(2, "Bob Stone");
		List<Recipient> network = new ArrayList<Recipient>(Arrays.asList(ann, bob));
		RecipientArrayAdapter<Recipient> adapter = new RecipientArrayAdapter<Recipient>(
				RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, network);

		// A word of the name matches, ignoring case; the given list is left whole.
		final int[] count = {-1};
		Filter filter = adapter.getFilter();
		filter.filter("sto", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int c) {
				count[0] = c;
			}
		});
		// The count stays -1 until the listener runs. This polls every 10 ms, up to 500 times,
		// about 5 s, idling the main looper so the result can be delivered.
		for (int i = 0; count[0] < 0 && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, adapter.getCount());
		assertSame(bob, adapter.getItem(0));
		assertEquals(2, network.size());

		// Choosing it replaces the typed token as MultiAutoCompleteTextView does; the compose page
		// then reads the recipients from the spans.
		Editable field = new SpannableStringBuilder("Sto");
		// The three typed characters "Sto" are replaced by the terminated token, which adds ", "
		// after the name.
		field.replace(0, 3, new MultiAutoCompleteTextView.CommaTokenizer().terminateToken(
				filter.convertResultToString(bob)));
		// CommaTokenizer keeps the spans of a Spanned text on the token it returns, so the span
		// from convertResultToString ends up in the field.
		RecipientSpan[] spans = field.getSpans(0, field.length(), RecipientSpan.class);
		assertEquals("Bob Stone, ", field.toString());
		assertEquals(1, spans.length);
		assertSame(bob, spans[0].getRecipient());
	}
}
