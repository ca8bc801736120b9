package com.obbero.sharedcode.rssreader.rss;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders RSS items by their date text, parsed with an RFC 822 style pattern ("EE, dd MMM yyyy
 * HH:mm:ss z"). The pattern's day and month names follow the device's default locale.
 */
public class CustomComparator implements Comparator<RSSItem> {
    @Override
    public int compare(RSSItem o1, RSSItem o2) {
        Date date1 = null, date2 = null;
        if (o1 != null && o2 != null && o1.date != null && o2.date != null) {

            // Newer items sort first
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z");
                // Leading whitespace would make the parse throw, so both strings are trimmed
                // first.
                date1 = sdf.parse(o1.date.trim());
                date2 = sdf.parse(o2.date.trim());
                return (date1 != null && date2 != null) ? (date1.before(date2) ? 1 : -1) : 1;

            } catch (Exception e) {
                Log.e("ErrINCustom", "Comparator", e);
                e.printStackTrace();
                return 1;
            }
        }
        return 1;
    }
}
