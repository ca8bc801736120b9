package com.obbero.sharedcode.rssreader.rss;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

/**
 * SAX handler for RSS 2.0 feeds. Each item's title, link, description and pubDate go into a new
 * RSSItem, which is appended to the given list when the item ends. Elements outside an item, such
 * as the channel's own title, are ignored. An item without a title, or whose title is empty or
 * only white space, keeps "No title".
 */
public class RSSParser extends DefaultHandler {

    private List<RSSItem> storyList;
    private RSSItem item;
    private StringBuilder text = new StringBuilder();

    public RSSParser(List<RSSItem> storyList) {
        this.storyList = storyList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("item")) {
            item = new RSSItem();
            item.title = "No title";
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (item == null)
            return;

        if (qName.equals("item")) {
            storyList.add(item);
            item = null;
        } else if (qName.equals("title") && !text.toString().trim().isEmpty())
            item.title = text.toString();
        else if (qName.equals("link"))
            item.link = text.toString();
        else if (qName.equals("description"))
            item.description = text.toString();
        else if (qName.equals("pubDate"))
            item.date = text.toString();
    }
}
