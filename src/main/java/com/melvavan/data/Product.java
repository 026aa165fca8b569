/*
 * Models one catalogue product parsed from server JSON, and turns raw prices into display strings.
 * The JSON constructor reads scalar fields directly. It hands the nested author, genres, forum,
 * reviews, statistics, contest and child products to inherited helpers, all sharing one
 * JSONRefCache. Display prices depend on a currency code chosen once at class load from the
 * default locale, plus two fixed price-point tables for euros and dollars. Most other members are
 * getters or small checks derived from the parsed fields.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Product extends EtherIDObject implements IProduct {
	private static Logger logger = Logger.getLogger(Product.class, 3);

	private static final String PRODUCTTYPE_ANTHOLOGY = "Anthology";
	private static final String PRODUCTTYPE_COMPETITION = "Competition";
	private static final String PRODUCTTYPE_FICTION = "Fiction";
	private static final String PRODUCTTYPE_HELP = "Help";
	private static final String PRODUCTTYPE_MAGAZINE = "Magazine";
	private static final String PRODUCTTYPE_NONFICTION = "NonFiction";
	private static final String PRODUCTTYPE_POETRY = "Poetry";
	private static final String PRODUCTTYPE_REFERENCE = "Reference";
	private static final String PRODUCTTYPE_SERIAL = "Serial";
	private static final String PRODUCTTYPE_TRAVELOGUE = "Travelogue";

	/**
	 * Fixed price points. A raw price found exactly as a key is shown as the mapped value instead
	 * of being scaled: 1.49 shows as 1.79 in euros and 1.99 in dollars. Lookups use Float
	 * equality, so 1.50 misses and falls back to the multiplier in getPrice.
	 */
	public static HashMap<Float, Float> EuroPrices = new HashMap<Float, Float>();
	public static HashMap<Float, Float> DollarPrices = new HashMap<Float, Float>();

	private static String CurrencyCode;

	static {
		// This runs once per class load. If the default locale yields no usable currency, any
		// failure is caught and the US currency code is used instead.
		try {
			CurrencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		} catch (Throwable e) {
			CurrencyCode = Currency.getInstance(Locale.US).getCurrencyCode();
		}

		EuroPrices.put(0.69f, 0.89f);
		EuroPrices.put(1.49f, 1.79f);
		EuroPrices.put(1.99f, 2.69f);
		EuroPrices.put(2.49f, 3.59f);
		EuroPrices.put(2.99f, 4.49f);

		DollarPrices.put(0.69f, 0.99f);
		DollarPrices.put(1.49f, 1.99f);
		DollarPrices.put(1.99f, 2.99f);
		DollarPrices.put(2.49f, 3.99f);
		DollarPrices.put(2.99f, 4.99f);
	}

	int id;
	String title;
	String summary;
	int numWords; //length
	float price;
	String storeId;
	Author author;
	List<Genre> genres;
	int rating;
	int numPages;
	Date released;
	Forum forum;
	List<ProductReview> reviews;
	ProductStatistics stats;
	String etherLink;
	String shortLink;
	private int etherStatus;
	private String etherStatusImage;
	private String displayImage;
	//set if this product is actually a collection of other products
	Boolean collection;
	Boolean available;
	Contest contest;
	boolean onWishlist;
	boolean archived;
	//lazy...  inverse of above
	boolean onReadlist;
	//e.g. Fiction, Poetry, Magazine, Travelogue, etc
	String productType;
	List<Product> childProducts;

	public Product(int id) {
		this.id = id;
	}

	public Product(JSONObject json, JSONRefCache cache) throws JSONException {
		// Id defaults to -1 when absent. The JSON is registered with the cache right after the id
		// is read, before any nested object is parsed with that same cache.
		this.id = getInt("Id", json, -1);
		cache.saveObject(json);
		this.title = getString("Name", json);
		this.summary = getString("Summary", json);
		this.numWords = getInt("Length", json, 0);
		// Price arrives as a nested object holding both the amount and the store's product id. A
		// missing Price key, or a parse failure inside it, leaves price at 0 and the billing code
		// null, so isFree is true and getPrice shows FREE. A failure is only logged.
		if (json.has("Price")) {
			JSONObject prices = null;
			try {
				prices = json.getJSONObject("Price");
				this.price = getFloat("Price", prices, 0f);
				this.storeId = getString("StoreProductId", prices);
			} catch (JSONException e) {
				logger.error("Problem parsing this price: " + Printer.print(prices), e);
			}
		}

		this.author = (Author) getObject("Author", Author.class, json, cache);
		this.genres = getObjectList("Genres", Genre.class, json, cache);
		this.rating = getInt("AverageRating", json, 0);
		this.numPages = getInt("NumPages", json, 0);
		this.released = getDate("Released", json);
		this.forum = (Forum) getObject("Forum", Forum.class, json, cache);

		this.reviews = getObjectList("Reviews", ProductReview.class, json, cache);

		this.stats = (ProductStatistics) getObject("Statistics", ProductStatistics.class, json, cache);

		this.etherLink = getString("EtherLink", json);
		this.shortLink = getString("ShortLink", json);
		this.etherStatus = getInt("EtherStatus", json, 0);
        this.etherStatusImage = getString("EtherStatusImage", json);
		this.displayImage = getString("DisplayImage", json);
		this.collection = getBoolean("IsCollection", json, false);
		this.available = getBoolean("IsAvailable", json, false);
		this.contest = (Contest) getObject("Contest", Contest.class, json, cache);
		// Without this block all three flags stay false. Wishlist and Archived are read strictly,
		// so a status object lacking either key makes the constructor throw JSONException.
		// onReadlist is true only when the product is neither wishlisted nor archived.
		if (json.has("UserCollectionStatus")) {
			JSONObject userCollectionStatus = getJSONObject("UserCollectionStatus", json, cache);
			this.onWishlist = userCollectionStatus.getBoolean("Wishlist");
			this.archived = userCollectionStatus.getBoolean("Archived");
			this.onReadlist = !onWishlist && !archived;
		}

		this.productType = getString("Type", json);
		this.childProducts = getObjectList("ChildProducts", Product.class, json, cache);
	}

    /**
     * Builds "Title by AuthorName (id)" and drops the " by ..." part when there is no author. For
     * example, title Dusk, id 7 and no author give "Dusk (7)".
     */
    public String print()
    {
        StringBuilder result = new StringBuilder();
        result.append(getTitle());
        if (getAuthor() != null)
        {
            result.append(" by ").append(getAuthor().getName());
        }
        result.append(" (").append(getId()).append(")");
        return result.toString();
    }

    public Product getProduct() {
		return this;
	}

	public long getId() {
		return id;
	}

	/**
	 * Only an exact zero counts as free; negative prices mark unreleased products (see isReleased)
	 * and are not free.
	 */
	public boolean isFree() {
		return price == 0;
	}

	public String getPrice() {
		return getPrice(price);
	}

	public boolean isReleased() {
		//assume negative numbers indicate an unreleased product
		return this.price >= 0;
	}

	public int getRating() {
		return this.rating;
	}

	public String getTitle() {
		return this.title;
	}

	public String getWriter() {
		return this.author == null ? "Various Authors" : author.getName();
	}

	public boolean isOnWishlist() {
		return onWishlist;
	}

	public boolean isOnReadlist() {
		return onReadlist;
	}

	public boolean isArchived() {
		return this.archived;
	}

	public boolean isInCollectionOrWishlist() {
		return onReadlist || onWishlist || archived;
	}

	public String getEtherLink() {
		return etherLink;
	}

	public String getShortLink() {
		return shortLink;
	}

	public String getSummary() {
		return summary;
	}

	public String getBillingCode() {
		return storeId;
	}

	/**
	 * Without an author, the product's own display image stands in for the writer image.
	 */
	public String getWriterImgURL() {
		return this.author == null ? getDisplayImgUrl() : author.getBannerImage();
	}

	public String getDisplayImgUrl() {
		return this.displayImage;
	}

	public List<Genre> getGenreList() {
		return genres;
	}

	/**
	 * Joins genre names with ", ", so Fiction then Poetry gives "Fiction, Poetry". A null list
	 * yields an empty string.
	 */
	public String getGenres() {
		StringBuilder result = new StringBuilder();
		if (genres != null) {
			for (int i = 0; i < genres.size(); i++) {
				Genre genre = genres.get(i);
				if (i != 0) {
					result.append(", ");
				}
				result.append(genre.getName());
			}
		} else {
			result.append("");
		}
		return result.toString();
	}

	/**
	 * scan all genres to see if it's explicit
	 *
	 * @return Boolean
	 */
	public boolean isErotica() {
		// Returns true as soon as any genre has id 30; a null or empty list gives false.
		if (genres != null) {
			for (int i = 0; i < genres.size(); i++) {
				Genre genre = genres.get(i);
				if (genre.getId() == 30) {
					return true;
				}
			}
		}
		return false;
	}

	public Author getAuthor() {
		return this.author;
	}

	public Forum getForum() {
		return forum;
	}

	public int getNumPages() {
		return this.numPages;
	}

	public Date getReleased() {
		return released;
	}

	public List<ProductReview> getReviews() {
		return reviews;
	}

	public int getNumWords() {
		return numWords;
	}

	public ProductStatistics getStats() {
		return stats;
	}

	public String getURL() {
		return getEtherLink();
	}

	public static String getURL(long productUd) {
		return "http://catalog.bookstore.example/Products/" + productUd;
	}

	/**
	 * Boxed value that stays null for products built with the id-only constructor.
	 */
	public Boolean isAvailable() {
		return available;
	}

	/**
	 * returns if this product represents a collection of other books
	 */
	public Boolean isCollection() {
		// A product counts as a collection when the server flag is set or when it has at least one
		// child product. Boolean.TRUE.equals also covers a null flag left by the id-only
		// constructor.
		return Boolean.TRUE.equals(this.collection) || (childProducts != null && !childProducts.isEmpty());
	}

	public Boolean isCompetition() {
		// Case-insensitive match on the type string; a null type gives false.
		return PRODUCTTYPE_COMPETITION.equalsIgnoreCase(getProductType());
	}

	public Contest getCompetitionDetails() {
		return contest;
	}

	/**
	 * Prefers the contest's own status. Without a contest, a release date later than a freshly
	 * created Date reads as still active, and a missing or earlier date reads as closed.
	 */
	public String getCompetitionStatus() {
		String status;
		if (contest != null) {
			status = contest.getStatus();
		} else {
			final Date releaseDate = getReleased();
			if (releaseDate != null && releaseDate.after(new Date())) {
				status = "Active until " + releaseDate.toStringDate(false);
			} else {
				status = "This competition is closed";
			}
		}

		return status;
	}

	public List<Product> getChildProducts() {
		return childProducts;
	}

	public String getProductType() {
		return productType;
	}

	public String getProductTypeDisplay() {
		return getProductTypeDisplay(productType);
	}

	public static String getProductTypeDisplay(String type) {
		// Only NonFiction is rewritten; every other type, null included, is returned unchanged.
		return "NonFiction".equals(type) ? "Non-fiction" : type;
	}

	public static String getPrice(String rawPrice) {
		// Null or empty input is treated as 0 and so shows FREE. Any other non-numeric text makes
		// Float.parseFloat throw NumberFormatException.
		return getPrice(Float.parseFloat(rawPrice == null || rawPrice.length() == 0 ? "0" : rawPrice));
	}

	/**
	 * Works on the absolute value, so a negative (unreleased) price displays like its positive
	 * counterpart: -1.49 in a dollar locale shows 1.99 via the table.
	 */
	public static String getPrice(float rawPrice) {
		String s;
		if (rawPrice == 0) {
			s = "FREE";
		} else {
			float absPrice = Math.abs(rawPrice);
			// GBP prices are formatted as given, with no table or scaling. EUR and every other
			// code first try their table.
			if (CurrencyCode.equals("GBP")) {
				s = GenUtils.formatPrice("£", absPrice);
			} else if (CurrencyCode.equals("EUR")) {
				if (EuroPrices.containsKey(absPrice)) {
					s = GenUtils.formatPrice("€", EuroPrices.get(absPrice));
				} else {
					// An off-table euro price is scaled by 1.19, so 5.00 becomes about 5.95 before
					// formatting.
					s = GenUtils.formatPrice("€", absPrice * 1.19);
				}
			} else {
				// US $
				if (DollarPrices.containsKey(absPrice)) {
					s = GenUtils.formatPrice("$", DollarPrices.get(absPrice));
				} else {
					// Any code other than GBP or EUR lands in this branch and is shown in dollars.
					// Off-table prices are scaled by 1.62, so 3.00 becomes about 4.86.
					s = GenUtils.formatPrice("$", absPrice * 1.62);
				}
			}
		}
		return s;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Product");
		sb.append("{id=").append(id);
		sb.append(", title='").append(title).append('\'');
		sb.append(", summary='").append(summary).append('\'');
		sb.append(", price=").append(price);
		sb.append(", rating=").append(rating);
		sb.append(", genres=").append(genres);
		sb.append(", author=").append(author);
		sb.append(", numPages=").append(numPages);
		sb.append(", released=").append(released);
		sb.append(", forum=").append(forum);
		sb.append(", reviews=").append(reviews);
		sb.append(", onWishlist=").append(onWishlist);
		sb.append(", archived=").append(archived);
		sb.append(", etherLink='").append(etherLink).append('\'');
		sb.append(", shortLink='").append(shortLink).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public String getEtherStatusImage() {
		return etherStatusImage;
	}

	public int getEtherStatus() {
		return etherStatus;
	}

	/**
	 * Only statuses 2 and 3 have text. Every other value, including the default 0 when EtherStatus
	 * is absent, yields null, so callers must handle null.
	 */
	public String getEtherStatusText() {
		String s;
		switch (this.etherStatus) {
			case 2:
				s = "Curated - Ether has read and approved the story";
				break;
			case 3:
				s = "Ether Recommended - read it, it\u2019s awesome!";
				break;
			default:
				s = null;
				break;
		}
		return s;
	}
}
