package com.obbero.sharedcode.rssreader.schema;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * One clicked story as stored under trendingV2 and allTime. The date is kept as text.
 */
@IgnoreExtraProperties
public class TrendingObj {

    public String title;
    public String link;
    public String date;
    public String author;
    public int clicks;
    public long timestamp;

    /**
     * Firebase needs a no-argument constructor to build this class when reading data.
     */
    public TrendingObj() {

    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("link", link);
        map.put("date", date);
        map.put("author", author);
        map.put("clicks", clicks);
        map.put("timestamp", timestamp);
        return map;
    }
}
