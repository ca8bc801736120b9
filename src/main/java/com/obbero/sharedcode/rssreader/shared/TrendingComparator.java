/*
 * Sorts TrendingObj entries by click count, highest first; equal counts compare equal, null
 * arguments throw.
 */
package com.obbero.sharedcode.rssreader.shared;

import com.obbero.sharedcode.rssreader.schema.TrendingObj;

import java.util.Comparator;

public class TrendingComparator implements Comparator<TrendingObj> {

    @Override
    public int compare(TrendingObj o1, TrendingObj o2) {
        return o2.clicks - o1.clicks;
    }
}
