/*
 * Holds a story's url, title and subject as public fields, set through the three-argument
 * constructor.
 */
package com.obbero.sharedcode.rssreader.firebase;

public class NewestUrlDbObj {
    public String url;
    public String subject;
    public String storyTitle;

    public NewestUrlDbObj(String _url, String _storyTitle, String _subject) {
        this.url = _url;
        this.storyTitle = _storyTitle;
        this.subject = _subject;
    }

}
