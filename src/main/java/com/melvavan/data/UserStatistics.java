/*
 * Holds four counters for a user: downloads, followers, following and a social rank. They are read
 * once from JSON and exposed only through getters, with no setters.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class UserStatistics extends EtherObject {

    private static Logger logger = Logger.getLogger(UserStatistics.class);

    int numDownloads;
    int numFollowers;
    int numFollowing;
    int socialRank;

    public UserStatistics(JSONObject json, JSONRefCache cache) {
        super();
        numDownloads = getInt("NumDownloads", json, 0);
        numFollowers = getInt("NumFollowers", json, 0);
        numFollowing = getInt("NumFollowing", json, 0);
        socialRank = getInt("SocialRank", json, 0);
    }

    public int getNumDownloads() {
        return numDownloads;
    }

    public int getNumFollowers() {
        return numFollowers;
    }

    public int getNumFollowing() {
        return numFollowing;
    }

    public int getSocialRank() {
        return socialRank;
    }
}
