/*
 * Wraps a search response whose "statuses" array Gson reads into a Twitter.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import com.google.gson.annotations.SerializedName;

public class Statuses {
	
	@SerializedName("statuses")
	public Twitter statuses;
	
}
