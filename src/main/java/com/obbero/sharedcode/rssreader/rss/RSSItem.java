/*
 * Plain holder for one feed entry's text fields; isCollapsed starts true.
 */
package com.obbero.sharedcode.rssreader.rss;

public class RSSItem {

    public String title;
    public String link;
    public String subject;
    public String description;
    public String date;

    public boolean isCollapsed = true;

}
