package com.obbero.sharedcode.rssreader.twitterstream;

import com.google.gson.annotations.SerializedName;

/**
 * One trend of the trends response. The API gives a null tweet_volume when it has no count.
 */
public class Trend {

    @SerializedName("name")
    private String name;

    @SerializedName("tweet_volume")
    private Integer tweet_volume;

    public String getName() {
        return name;
    }

    public Integer getTweet_volume() {
        return tweet_volume;
    }
}
