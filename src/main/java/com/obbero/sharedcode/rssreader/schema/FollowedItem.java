/*
 * Pairs a followed name with whether notifications are on; the only constructor requires both
 * values.
 */
package com.obbero.sharedcode.rssreader.schema;

public class FollowedItem {

    public String name;
    public boolean isSubscribedNotifications;

    public FollowedItem(String name, boolean isSubscribedNotifications) {
        this.name = name;
        this.isSubscribedNotifications = isSubscribedNotifications;
    }

}
