package com.melvavan.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.melvavan.data.Recipient;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion list of the recipient field. Its filter puts a chosen Recipient into the field as
 * its name carrying a RecipientSpan: the compose page finds the recipients to send to only
 * through those spans.
 */
public class RecipientArrayAdapter<T> extends ArrayAdapter<T> {

	/** Every item given; the adapter itself shows the ones matching the last filter. */
	private final List<T> all;
	private Filter filter;

	/**
	 * The given list is read, never changed (it may be the cached network).
	 */
	public RecipientArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, new ArrayList<T>(objects));
		all = objects;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new RecipientFilter();
		}
		return filter;
	}

	private class RecipientFilter extends Filter {

		/**
		 * Keeps the items whose name, or a word in it, starts with the typed text, ignoring
		 * case; no text keeps them all.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase();
			List<T> matches = new ArrayList<T>();
			for (T item : all) {
				String name = String.valueOf(item).toLowerCase();
				if (name.startsWith(typed) || name.contains(" " + typed)) {
					matches.add(item);
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			setNotifyOnChange(false);
			clear();
			for (T item : (List<T>) results.values) {
				add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			if (!(resultValue instanceof Recipient)) {
				return super.convertResultToString(resultValue);
			}
			Recipient recipient = (Recipient) resultValue;
			SpannableString name = new SpannableString(recipient.getName());
			name.setSpan(new RecipientSpan(recipient), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return name;
		}
	}
}
