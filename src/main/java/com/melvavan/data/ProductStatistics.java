/*
 * Holds four counters read from a statistics JSON object: downloads, ratings, reviews and store
 * rank, each 0 when its key is missing. Product builds one from its Statistics field, and the
 * getters only read the stored values.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class ProductStatistics extends EtherObject {
    private static Logger logger = Logger.getLogger(ProductStatistics.class);

    int numDownloads;
    int numRatings;
    int numReviews;
    int storeRank;

    public ProductStatistics(JSONObject json, JSONRefCache cache) {
        this.numDownloads = getInt("NumDownloads", json, 0);
        this.numRatings = getInt("NumRatings", json, 0);
        this.numReviews = getInt("NumReviews", json, 0);
        this.storeRank = getInt("StoreRank", json, 0);
    }


    public int getNumDownloads() {
        return numDownloads;
    }

    public int getNumRatings() {
        return numRatings;
    }

    public int getNumReviews() {
        return numReviews;
    }

    public int getStoreRank() {
        return storeRank;
    }
}
