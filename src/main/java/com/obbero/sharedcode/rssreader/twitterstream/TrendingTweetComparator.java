package com.obbero.sharedcode.rssreader.twitterstream;

import java.util.Comparator;

/**
 * Orders trends by tweet volume, highest first; getTweet_volume must not be null.
 */
public class TrendingTweetComparator implements Comparator<Trend> {

	@Override
	public int compare(Trend left, Trend right) {
		int sortPos = 1;

		if (left.getTweet_volume().intValue() < right.getTweet_volume()
				.intValue()) {
			sortPos = 1;
		} else {
			sortPos = -1;
		}

		return sortPos;
	}

}
