package com.obbero.sharedcode.rssreader.rss;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Orders RSS items by their date text, parsed with an RFC 822 style pattern ("EE, dd MMM yyyy
 * HH:mm:ss z"). The feeds write day and month names in English, so they are read in English
 * whatever the device's language.
 */
public class CustomComparator implements Comparator<RSSItem> {
    @Override
    public int compare(RSSItem o1, RSSItem o2) {
        Date date1 = null, date2 = null;
        SimpleDateFormat sdf = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z", Locale.US);

        // Newer items sort first and equal dates compare equal. An item whose date is missing or
        // can't be parsed sorts after every dated one, and two such items compare equal, so both
        // argument orders agree.
        try {
            // Leading whitespace would make the parse throw, so both strings are trimmed
            // first.
            if (o1 != null && o1.date != null)
                date1 = sdf.parse(o1.date.trim());
        } catch (Exception e) {
            Log.e("ErrINCustom", "Comparator", e);
        }
        try {
            if (o2 != null && o2.date != null)
                date2 = sdf.parse(o2.date.trim());
        } catch (Exception e) {
            Log.e("ErrINCustom", "Comparator", e);
        }
        if (date1 == null || date2 == null)
            return date1 != null ? -1 : date2 != null ? 1 : 0;
        return date2.compareTo(date1);
    }
}
