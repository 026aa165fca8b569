package com.melvavan.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.ReaderActivityPager;
import com.melvavan.data.EPubManager;
import com.melvavan.data.TOCEntry;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

/**
 * 
 * Name: ReaderTOC.<BR/>
 * Description: Extend [MelvavanFragment] to set its layout.
 * 
 */
public class ReaderTOC extends MelvavanFragment {

	private static Logger logger = Logger.getLogger(ReaderTOC.class);

	@Override
	protected int getLayoutID() {
		return R.layout.reader_toc;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener touchListener) {
	}

	@Override
	protected void initData() throws Exception {
	}

	@Override
	protected void initUI() throws Exception {
		final ReaderActivityPager ctx = ((ReaderActivityPager) getCtx());
		final EPubManager.StoryContent content = ctx.getContent();

		// This filtered copy's size is the boundary between real entries and the extra rows, both
		// in gotoPage and in the adapter.
		final MyList<TOCEntry> entries = new MyList<TOCEntry>();
		for (TOCEntry e : content.tocEntries) {
			if (e.getText().toLowerCase().startsWith("copyright")) {
				// do nothing, will add later
			} else
				entries.add(e);
		}

		// if not anonymous, show writeareview
		final boolean isAnon = UserAction.get().isAnonymous();
		// if copyright present, show copyright option
		final boolean hasCopyright = content.legalHTML != null;

		// get list of toc items, and add link for write a review feature
		String[] titles = new String[entries.size() + (isAnon ? 0 : 1)
				+ (hasCopyright ? 1 : 0)];
		int i = 0;
		for (TOCEntry e : entries) {
			titles[i++] = e.getText();
		}
		if (!isAnon) {
			titles[i++] = "Write A Review";
		}
		if (hasCopyright) {
			titles[i++] = "Copyright";
		}

		ListView entryList = (ListView) findViewById(R.id.entryList);
		entryList.setAdapter(new TOCListAdapter(this.getActivity(),
				R.layout.reader_toc_item, titles, entries));
		final boolean copyrightPresent = hasCopyright;
		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				gotoPage(position, entries, ctx, isAnon, copyrightPresent);
			}
		});

		// Moving the selection onto a row also navigates at once, the same as clicking it.
		entryList
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						gotoPage(position, entries, ctx, isAnon, copyrightPresent);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if (logger.isDebug())
							logger.debug("nothing selected!");
					}

				});

	}

	private void gotoPage(int position, MyList<TOCEntry> entries,
			ReaderActivityPager ctx, boolean anon, boolean hasCopyright) {
		if (position < entries.size()) {
			TOCEntry entry = entries.get(position);
			ctx.goToAnchor(entry.getURL());
		} else if (!anon && position == entries.size()) {
			// write a review
			ctx.goToReviewPage();
		} else if (hasCopyright) {
			// show copyright
			ctx.goToCopyright();
		}
	}

	/**
	 * Renders the title strings and shades rows at or past the entry count light gray, setting the
	 * extra options apart from TOC entries.
	 */
	private class TOCListAdapter extends ArrayAdapter<String> {

		private final Activity activity;
		private final String[] tocEntries;
		private final int textViewResourceId;
		private final MyList<TOCEntry> entries;

		public TOCListAdapter(Activity context, int textViewResourceId,
				String[] values, MyList<TOCEntry> entries) {
			super(context, textViewResourceId, values);
			this.activity = context;
			this.textViewResourceId = textViewResourceId;
			this.entries = entries;
			this.tocEntries = values;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;

			// Inflates only when no recycled row is offered; the background is set on every call
			// because a recycled row may carry the other colour.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(this.textViewResourceId, null);

			}

			TextView textView = (TextView) rowView
					.findViewById(R.id.entryText);
			textView.setText(this.tocEntries[position]);

			if (position >= entries.size()) { // write-a-review or copyright option
				textView.setBackgroundColor(getResources().getColor(
						R.color.ether_extralight_gray));
			} else { // this is a regular toc entry
				textView.setBackgroundColor(getResources().getColor(
						R.color.white));
			}

			return rowView;
		}

	}

}
