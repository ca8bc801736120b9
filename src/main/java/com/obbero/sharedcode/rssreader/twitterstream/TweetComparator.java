package com.obbero.sharedcode.rssreader.twitterstream;

import com.obbero.sharedcode.rssreader.fragments.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TweetComparator implements Comparator<Tweet> {

    @Override
    public int compare(Tweet lhs, Tweet rhs) {

        // For package names containing twittertrends, sorts by favorite count, highest first,
        // equal counts comparing equal; favorite_count must be an integer string or parseInt
        // throws.
        if (MainActivity.packageName.contains("obbero.twittertrends"))
            return Integer.compare(Integer.parseInt(rhs.favorite_count), Integer.parseInt(lhs.favorite_count));

        else {

            int sortPos = 1;

            long currentTime = new Date().getTime();

            // A tweet without a creation date sorts before one with; two without compare equal.
            if (lhs.getDateCreated() != null && rhs.getDateCreated() != null) {
                //Wed Aug 27 13:08:45 +0000 2008

                SimpleDateFormat created_format = new SimpleDateFormat(
                        "EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);

                double lhs_time, rhs_time;

                double lhs_fav, rhs_fav;

                try {
                    lhs_fav = Double.parseDouble(lhs.favorite_count);

                    // The age in milliseconds.
                    lhs_time = currentTime - created_format
                            .parse(lhs.getDateCreated()).getTime();

                    rhs_fav = Double.parseDouble(rhs.favorite_count);

                    rhs_time = currentTime
                            - created_format
                            .parse(rhs.getDateCreated()).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A date that fails to parse makes the pair compare equal.
                    return 0;
                }

                // The tweet with the larger favorites-to-age ratio sorts first; equal ratios
                // compare equal.
                sortPos = Double.compare(rhs_fav / rhs_time, lhs_fav / lhs_time);
            } else
                sortPos = lhs.getDateCreated() == null ? (rhs.getDateCreated() == null ? 0 : -1) : 1;

            return sortPos;

        }
    }

}
