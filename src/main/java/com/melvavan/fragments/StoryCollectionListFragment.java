/*
 * Lists the child products of one parent collection product. The parent ID and competition flag
 * come from the constructor and the arguments, and onCreate restores them before the base class
 * runs. initData fetches the children from ProductAction, saves them in the app list cache under a
 * page-1 collection URL and makes that URL the fragment's URL. loadList then hands the fetched
 * list straight to onListLoaded. Rows look up their views on every bind, and competition lists
 * hide the genre.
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
import com.melvavan.activity.StoryDetail;
import com.melvavan.data.Product;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;

import java.util.List;

public class StoryCollectionListFragment extends MelvavanListFragment<Product> {
	private static Logger logger = Logger
			.getLogger(StoryCollectionListFragment.class);

	public StoryCollectionListFragment() { }
	
	/**
	 * The parent ID and competition flag are kept in fields and in the Bundle, which onCreate reads
	 * back.
	 */
	public StoryCollectionListFragment(long productID, String url, int numProducts, Boolean competition) {
		this.parentProductID = productID;
		this.competition = competition;
		
		Bundle b = new Bundle();
		b.putString("Url", url);
		b.putLong("ID", productID);
		b.putLong("ListSize", numProducts);
		b.putSerializable("Competition", competition);

		setArguments(b);
	}
	
	public StoryCollectionListFragment(long productID, String url, List<Product> products, int numProducts, Boolean competition) {
		// initData later replaces this list with a freshly fetched one.
		this(productID, url, numProducts, competition);
		
		this.products = products;
		
		this.parentProductID = productID;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so the restored values are in place when the base class
		// starts. A missing ID key falls back to the field value.
		Bundle args = getArguments();
		if (args != null) {
			parentProductID = args.getLong("ID", parentProductID);
			if (args.containsKey("Competition")) {
				competition = (Boolean) args.getSerializable("Competition");
			}
		}
		super.onCreate(savedInstanceState);
	}

	Boolean competition;
	
	long parentProductID;
	List<Product> products;
	
	protected void initData() throws Exception {
		// Without arguments the no-arg constructor leaves the ID at 0, so such a fragment fails here.
		if (parentProductID <= 0) {
			throw new Exception("No parent ProductID specified!");
		}

		// The children are fetched by parent ID directly in initData.
		products = ProductAction.get().getChildProducts( parentProductID );
		
		// any download requests that come in should be able to find the list
		ProductAction pa = ProductAction.get();
		// For example, parent 42 with a page size of 20 gives base +
		// "/ProductCollections/42/Products/?page=1&pagesize=20".
		String url = BaseAction.getBaseURL() + "/ProductCollections/" + parentProductID + "/Products/" 
				+ "?page=1&pagesize=" + pa.getPageSize();

		App.get().getListCache().save(url, products, false);
		// Setting this URL makes the fragment's URL equal to the cache key saved just above.
		setUrl(url);
	}
	
	@Override
	protected void onListClick(final Product item, int index) {
		logger.info("list item clicked: " + item);
		Intent i = StoryDetail.createLink(getCtx(), item.getTitle(), 0,
				item.getId());

		startActivity(i);
	}

	@Override
	protected int getListItemLayoutID() { return R.layout.story_collection_item; }
	
	protected void setupListItem(View convertView, final Product item, int position) {
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(item.getTitle());
		
		TextView desc = (TextView) convertView.findViewById(R.id.desc);
		desc.setText(Html.fromHtml(item.getSummary()));
		
		TextView author = (TextView) convertView.findViewById(R.id.author);
		author.setText(item.getAuthor().getName());
		
		TextView genre = (TextView) convertView.findViewById(R.id.genre);
		// Competition lists never show a genre; other lists hide it only when the genre text is
		// blank.
		if (competition) {
			genre.setVisibility(View.GONE);
		} else {
			String g = item.getGenres();
			genre.setText(g);
			genre.setVisibility(GenUtils.isBlank(g) ? View.GONE : View.VISIBLE);
		}
		
		final Button buyButton = (Button) convertView.findViewById(R.id.buyButton);
		try {
			// The label is set asynchronously: the read label if purchased, else the price. If the
			// call throws, it is only logged.
			UserProductAction.get().isPurchased(item.getId(), new Callback<Boolean>(getCtx()) {
				@Override
				public void onSuccess(Boolean purchased) {
					if(purchased) {
						buyButton.setText(Langs.get(StoryCollectionListFragment.this.getCtx(), R.string.button_read));
					}
					else {
						buyButton.setText(item.getPrice());
					}
				}

			});
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				UserProductAction.get().handlePurchaseButton(getCtx(), item);
			}
		});
		
		// Rating is set for every row; there are no collection or unreleased states here.
		StarRating stars = (StarRating) convertView.findViewById(R.id.stars);
		stars.setRating(item.getRating());
	}

	@Override
	protected void loadList() {
		// this is normally an internal call, so we can just call this method on success
		onListLoaded(products);
	}
	
	protected void loadList(String url) {
		ProductAction.get().loadProducts(url, getListCallback(true));
	}
	
	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		// Unlike the store list, this passes Product.class and false; cachePreferred is not used.
		return new EtherListCallback(Product.class, false);
	}
}
