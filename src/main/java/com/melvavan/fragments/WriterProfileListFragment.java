/*
 * Shows one author's stories: onCreate reads the author id, initData fetches the stories through
 * WriterAction, saves them in the list cache under the author's page-1 products URL and sets that
 * URL, and loadList hands the fetched list straight to onListLoaded. Each row shows title, HTML
 * summary, genres, star rating and a buy button whose label is filled in asynchronously from the
 * purchase state. Clicking a row opens StoryDetail for that product.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.actions.WriterAction;
import com.melvavan.activity.StoryDetail;
import com.melvavan.data.Product;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;

import java.util.List;

public class WriterProfileListFragment extends MelvavanListFragment<Product> {

	private static Logger logger = Logger.getLogger(WriterProfileListFragment.class);

	/**
	 * 0 when the "ID" argument is absent; initData rejects zero or negative ids before any fetch.
	 */
	long authorID;
	/**
	 * Filled by initData and passed unchanged to onListLoaded by loadList().
	 */
	List<Product> stories;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authorID = this.getArgumentLong("ID", 0L);
	}
	
	protected void initData() throws Exception {
		if (authorID <= 0L) {
			throw new Exception("No author ID specified!");
		}
		// load, cache, then set the stories
		stories = WriterAction.get().getStories(authorID);
		ProductAction pa = ProductAction.get();
		// For an author id of 42 this gives the base URL plus
		// "/Authors/42/Products/?page=1&pagesize=" and the ProductAction page size.
		String url = BaseAction.getBaseURL() + "/Authors/" + authorID
				+ "/Products/?page=1&pagesize=" + pa.getPageSize();

		// The stories are stored under exactly the URL passed to setUrl on the next line.
		App.get().getListCache().save(url, stories, false);
		setUrl(url);
	}

	protected void onListClick(Product item, int index) {
		logger.info("list item clicked: " + item);
		Intent i = StoryDetail.createLink(this.getCtx(), item.getTitle(), 0,
				item.getId());
		startActivity(i);
	}

	protected int getListItemLayoutID() {
		return R.layout.writer_profile_item;
	}

	protected void setupListItem(View convertView, final Product item, int position) {
		TextView title = ((TextView) convertView.findViewById(R.id.title));
		title.setText(item.getTitle());

		TextView desc = ((TextView) convertView.findViewById(R.id.desc));
		// The summary is parsed as HTML so its markup is rendered rather than shown as tags.
		desc.setText(Html.fromHtml(item.getSummary()));

		TextView genre = ((TextView) convertView.findViewById(R.id.genre));
		String g = item.getGenres();
		genre.setText(g);
		// Blank genres collapse the view so the row takes no space for it.
		genre.setVisibility(GenUtils.isBlank(g) ? View.GONE : View.VISIBLE);

		final Button buyButton = ((Button) convertView.findViewById(R.id.buyButton));
		
		try {
			// The label changes only when the callback fires; if starting the check throws, the
			// error is logged and the button keeps its current text.
			UserProductAction.get().isPurchased(item.getId(), new Callback<Boolean>(getCtx()){
				public void onSuccess(Boolean purchased) {
					if (purchased) {
						buyButton.setText(Langs.get(WriterProfileListFragment.this.getCtx(), R.string.button_read));
					} else {
						buyButton.setText(item.getPrice());
					}
				}});
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		// A new listener is set on every bind, so a reused button acts on the product now bound to
		// the row.
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserProductAction.get().handlePurchaseButton(WriterProfileListFragment.this.getCtx(), item);
			}

		});

		StarRating stars = (StarRating) convertView.findViewById(R.id.stars);
		stars.setRating(item.getRating());

	}

	protected void loadList() {
		// No request is made here; the list fetched in initData is used as is.
		onListLoaded(stories);
	}

	protected void loadList(String url) {
		ProductAction.get().loadProducts(url, getListCallback(true));
	}

	protected EtherListCallback getListCallback(boolean cachePreferred) {
		return new EtherListCallback(Product.class, cachePreferred);
	}
}
