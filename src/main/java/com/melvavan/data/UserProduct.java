/*
 * Links a product to a user's record of it: wishlist and archived flags, plus when it was created
 * and last read. The record can be decoded from JSON or built directly around a Product. It
 * reports its id and genres through that product.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProduct extends EtherIDObject implements IProduct {

    private static Logger logger = Logger.getLogger(UserProduct.class);

    boolean wishlist;
    boolean archived;
    Date lastRead;
    Date created;
    Product product;

    /**
     * Both dates are set to now, and the two flags keep Java's default of false. A product wrapped
     * this way therefore counts as purchased.
     */
    public UserProduct(Product p) {
        lastRead = new Date();
        created = new Date();
        product = p;
    }

    public UserProduct(JSONObject json, JSONRefCache cache) throws JSONException {
        wishlist = getBoolean("Wishlist", json, false);
        archived = getBoolean("Archived", json, false);
        lastRead = getDate("LastRead", json);
        created = getDate("Created", json);
        product = (Product) getObject("Product", Product.class, json, cache);
    }

    public List<Genre> getGenreList() {
        // Unlike getId, this has no null check, so a record without a Product throws
        // NullPointerException.
        return product.getGenreList();
    }

    @Override
    public long getId() {
        return product == null ? 0 : product.getId();
    }

    @Override
    public Product getProduct() {
        return product;
    }

    public boolean isWishlist() {
        return wishlist;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Archived is not considered here: wishlist false with archived true still returns true.
     */
    public boolean isPurchased() {
        return !isWishlist();
    }

    public Date getLastRead() {
        return lastRead;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserProduct");
        sb.append("{wishlist=").append(wishlist);
        sb.append(", archived=").append(archived);
        sb.append(", lastRead=").append(lastRead);
        sb.append(", created=").append(created);
        sb.append(", product=").append(product);
        sb.append('}');
        return sb.toString();
    }
}
