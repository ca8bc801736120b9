package com.obbero.sharedcode.rssreader.twitterstream;

import java.util.Comparator;

/**
 * Orders trends by tweet volume, highest first, equal volumes comparing equal; getTweet_volume
 * must not be null.
 */
public class TrendingTweetComparator implements Comparator<Trend> {

	@Override
	public int compare(Trend left, Trend right) {
		return Integer.compare(right.getTweet_volume().intValue(), left.getTweet_volume()
				.intValue());
	}

}
