/*
 * Tweet list that Gson fills from a timeline's bare JSON array.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import java.util.ArrayList;

public class Twitter extends ArrayList<Tweet>{
    
}
