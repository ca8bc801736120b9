/*
 * Holds one story's title, url, subject and date as public fields that Firebase Realtime Database
 * maps to and from; keys in stored data that have no field are ignored when reading.
 */
package com.obbero.sharedcode.rssreader.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class NewestStory {
    public String title;
    public String url;
    public String subject;
    public String date;

    public NewestStory() {
        // Default constructor required for calls to DataSnapshot.getValue(NewestStory.class)
    }

    public NewestStory(String _title, String _url, String _subject, String _date) {
        this.title = _title;
        this.url = _url;
        this.subject = _subject;
        this.date = _date;
    }

}
