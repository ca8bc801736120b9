/*
 * Gson target for one element of the trends response array, holding its "trends" list.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TwitterTrendingRes {
    @SerializedName("trends")
    private ArrayList<Trend> trends;

    public ArrayList<Trend> getTrends() {
        return trends;
    }

}
