package com.obbero.sharedcode.rssreader.twitterstream;

import com.obbero.sharedcode.rssreader.fragments.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class TweetComparator implements Comparator<Tweet> {

    @Override
    public int compare(Tweet lhs, Tweet rhs) {

        // For package names containing twittertrends, sorts by favorite count, highest first;
        // favorite_count must be an integer string or parseInt throws.
        if (MainActivity.packageName.contains("obbero.twittertrends"))
            return Integer.parseInt(lhs.favorite_count) >= Integer.parseInt(rhs.favorite_count) ? -1 : 1;

        else {

            int sortPos = 1;

            long currentTime = new Date().getTime();

            // If either creation date is missing, lhs sorts first.
            if (lhs.getDateCreated() != null && rhs.getDateCreated() != null) {
                //Wed Aug 27 13:08:45 +0000 2008

                SimpleDateFormat created_format = new SimpleDateFormat(
                        "EEE MMM dd HH:mm:ss ZZZZZ yyyy");

                double lhs_time, rhs_time;

                double lhs_fav, rhs_fav;

                try {
                    lhs_fav = Double.parseDouble(lhs.favorite_count);

                    lhs_time = currentTime - ((1000 * (created_format
                            .parse(lhs.getDateCreated()).getTime()))) * 360;

                    rhs_fav = Double.parseDouble(rhs.favorite_count);

                    rhs_time = currentTime
                            - ((1000 * (created_format
                            .parse(rhs.getDateCreated()).getTime()))) * 360;
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A date that fails to parse makes the pair compare equal.
                    return 0;
                }

                // The tweet with the larger favorites-to-time ratio sorts later.
                if (lhs_fav / lhs_time > rhs_fav / rhs_time)
                    sortPos = 1;
                else
                    sortPos = -1;
            } else
                sortPos = -1;

            return sortPos;

        }
    }

}
