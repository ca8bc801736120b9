/*
 * Static, stateless helpers shape feed data for display. Counts become short K or M labels.
 * Timestamps become relative ages or a six-hour recency flag, both measured against the device
 * clock at the moment of the call. A feed URL or Twitter handle selects a logo drawable by
 * substring tests. No method calls another, and each date helper creates its own SimpleDateFormat
 * per call, so no formatter is shared between calls.
 */
package com.obbero.sharedcode.rssreader.shared;

import android.util.Log;

import com.obbero.sharedcode.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SharedService {

    /**
     * Builds a compact label for a count with spaceAfter appended: exact below 1000, whole
     * thousands below a million, and millions with one decimal above that. Unboxing a null number
     * throws NullPointerException, and negative values take the below-1000 branch unchanged.
     */
    public static String formatNumber(Integer number, String spaceAfter) {
        String formattedNumberStr;
        // Zero is shown as 1, not 0.
        if (number == 0) {
            formattedNumberStr = 1 + spaceAfter;

        } else if (number < 1000) {
            formattedNumberStr = number + spaceAfter;

        } else if (number < 1000000) {
            // Thousands truncate rather than round: 1,999 gives "1K" and 999,999 gives "999K".
            formattedNumberStr = number / 1000 + "K" + spaceAfter;

        } else if (number < 10000000) {
            // Dividing by 100,000 leaves a two-digit count of tenths of a million: 1,234,567 gives
            // "12", shown as "1.2M"; 3,000,000 gives "30", so "3.0M" loses ".0" and becomes "3M".
            String rawDecStr = Integer.toString(number / 100000);
            String firstDecStr = rawDecStr.substring(0, 1);
            String secondDecStr = rawDecStr.substring(1, 2);
            // The replace acts on the whole string, so a ".0" inside spaceAfter would be removed
            // too.
            formattedNumberStr = (firstDecStr + "." + secondDecStr + "M" + spaceAfter).replace(".0", "");

        } else {
            // For 12,345,678 this gives "123" and for 123,456,789 "1234"; the last digit comes
            // after the point and the rest before it.
            String rawDecStr = Integer.toString(number / 100000);
            String firstDecStr = rawDecStr.substring(0, rawDecStr.length() - 1);
            String secondDecStr = rawDecStr.substring(rawDecStr.length() - 1);
            // 10,000,000 gives "100", then "10.0M", trimmed to "10M".
            formattedNumberStr = (firstDecStr + "." + secondDecStr + "M" + spaceAfter).replace(".0", "");
        }
        return formattedNumberStr;
    }

    /**
     * Parses dateStr with the caller's pattern in US English and returns how long ago it was
     * relative to now. Null input or a string that fails to parse yields an empty string. The
     * parser is built outside the try, so an invalid inDateFormat throws instead of returning "".
     */
    public static String formatDate(String dateStr, String inDateFormat) {
        String formattedDateStr;
        SimpleDateFormat dateParser = new SimpleDateFormat(inDateFormat, Locale.US);
        // This output pattern uses the device's default locale, unlike the parser, so month and
        // AM/PM text follow the device language; it has two spaces between day and time.
        SimpleDateFormat sdfDateRead = new SimpleDateFormat("MMM d  h:mm a");

        if (dateStr != null) {
            try {
                Date strDate = dateParser.parse(dateStr);
                Date currentDate = new Date();

                if (strDate != null) {
                    // diff is milliseconds from the parsed moment to now, positive for past dates.
                    long diff = currentDate.getTime() - strDate.getTime();
                    long days = diff / (24 * 60 * 60 * 1000);
                    // minutes is only the minute part within the hour, while hours and days are
                    // whole totals; all three truncate toward zero. For a post 2 h 45 min old:
                    // hours 2, minutes 45, days 0.
                    long minutes = diff / (60 * 1000) % 60;
                    long hours = diff / (60 * 60 * 1000);
                    // A future time gives a negative gap. More than 10 minutes ahead is "In
                    // future"; 5 minutes ahead falls through to "Just now".
                    if (diff / (60 * 1000) < -10) {
                        formattedDateStr = "In future";
                    } else if (hours < 1) {
                        // Zero or one minute reads "Just now": 90 seconds gives minutes 1, so
                        // "Just now", while 2 min 10 s gives "2 minutes ago".
                        if (minutes > 1) {
                            formattedDateStr = minutes + " minutes ago";
                        } else {
                            formattedDateStr = "Just now";
                        }
                    } else if (hours < 24) {
                        // Reached for 1 to 23 whole hours; 36 hours fails hours < 24 and falls to
                        // the day branch as "1 day ago".
                        if (hours == 1) {
                            formattedDateStr = hours + " hour ago";
                        } else {
                            formattedDateStr = hours + " hours ago";
                        }
                    } else if (days < 31) {
                        // Day counts 1 to 30 read as text; from 31 days the absolute date is
                        // printed, e.g. "Mar 5  3:07 PM" in an English locale.
                        if (days == 1) {
                            formattedDateStr = days + " day ago";
                        } else {
                            formattedDateStr = days + " days ago";
                        }
                    } else {
                        formattedDateStr = sdfDateRead.format(strDate);
                    }
                    return formattedDateStr;
                }
                return dateStr;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Null dateStr and parse failures both end here; a failure's stack trace is printed first.
        return "";
    }

    /**
     * Tells whether a date, parsed with the same English RFC 822 style pattern as the feed item
     * comparator, lies less than six hours back. Unlike that comparator, the text is not trimmed
     * before parsing.
     */
    public static boolean isLast6Hours(String dateStr) {
        SimpleDateFormat dateParser = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z", Locale.US);
        if (dateStr != null) {
            try {
                Date strDate = dateParser.parse(dateStr);
                Date currentDate = new Date();
                long diff = strDate != null ? (currentDate.getTime() - strDate.getTime()) : 0;

                // Whole hours truncate, so 5 h 59 min gives 5 and true, while 6 h 1 min gives 6
                // and false. Any future date gives a negative diff and counts as recent.
                return ((diff / (60 * 60 * 1000) < 6));

            } catch (ParseException e) {
                Log.e("Date error", "e: " + e);
                e.printStackTrace();
            }
        }
        // Null or unparseable dates are never recent.
        return false;
    }

    /**
     * Maps a feed URL or Twitter handle to a logo drawable by case-sensitive substring tests.
     * Every test runs in order and a match overwrites the earlier pick, so the last match wins;
     * with no match the result stays the default chosen at the start.
     */
    public static int getProfileImage(String rssName) {
        if (rssName == null) {
            // Null falls back to the same default drawable as an unmatched name.
            return R.drawable.bongino;
        }
        // Any handle containing "@" starts from the generic Twitter picture; "@DailyCaller" is
        // then overwritten by the daily_caller image at a later test, while an unlisted handle
        // keeps the generic one.
        int image = (rssName.contains("@")) ? R.drawable.twitter_profile : R.drawable.bongino;
        image = (rssName.contains("www.westernjournal.com") || rssName.contains("@WestJournalism")) ? R.drawable.western_journal : image;
        image = (rssName.contains("www.nationalreview.com")) ? R.drawable.national_review : image;
        image = (rssName.contains("www.slamonline.com")) ? R.drawable.slam : image;
        image = (rssName.contains("cnet.com")) ? R.drawable.cnet : image;
        image = (rssName.contains("sports.yahoo.com") || rssName.contains("rivals.com")) ? R.drawable.yahoo_sports : image;
        image = (rssName.contains("feeds.foxnews.com") || (rssName.contains("www.foxnews.com"))) ? R.drawable.fox_news : image;
        image = (rssName.contains("dailycaller.com") || rssName.contains("@DailyCaller")) ? R.drawable.daily_caller : image;
        image = (rssName.contains("aljazeera.com")) ? R.drawable.al_jazeera : image;
        image = (rssName.contains("cnbc.com")) ? R.drawable.cnbc : image;
        image = (rssName.contains("www.newyorker.com")) ? R.drawable.new_yorker : image;
        image = (rssName.contains("rss.cnn.com") || rssName.contains("@CNN")) ? R.drawable.cnn : image;
        image = (rssName.contains("www.democracynow.org")) ? R.drawable.democracy_now : image;
        image = (rssName.contains("www.huffpost.com")) ? R.drawable.huff_post : image;
        image = (rssName.contains("slate.com")) ? R.drawable.slate : image;
        image = (rssName.contains("theintercept.com")) ? R.drawable.the_intercept : image;
        image = (rssName.contains("economist.com") || rssName.contains("@TheEconomist")) ? R.drawable.economist : image;
        image = (rssName.contains("realclearpolitics")) ? R.drawable.rcp : image;
        image = (rssName.contains("theblaze.com")) ? R.drawable.blaze : image;
        image = (rssName.contains("washingtontimes.com")) ? R.drawable.washington_times : image;
        image = (rssName.contains("townhall.com")) ? R.drawable.townhall : image;
        image = (rssName.contains("digitaltrends.com")) ? R.drawable.digital_trends : image;
        image = (rssName.contains("basketballinsiders.com")) ? R.drawable.basketball_insiders : image;
        image = (rssName.contains("thehill.com")) ? R.drawable.thehill : image;
        image = (rssName.contains("espn.com")) ? R.drawable.espn : image;
        image = (rssName.contains("nypost.com")) ? R.drawable.ny_post : image;
        image = (rssName.contains("foxsports.com")) ? R.drawable.foxsports : image;
        image = (rssName.contains("redstate.com")) ? R.drawable.rs : image;
        image = (rssName.contains("cbssports.com")) ? R.drawable.cbs : image;
        image = (rssName.contains("nerdwallet.com")) ? R.drawable.nerd_wallet : image;
        image = (rssName.contains("thepennyhoarder.com")) ? R.drawable.penny_hoarder : image;
        image = (rssName.contains("fortune.com")) ? R.drawable.fortune : image;
        image = (rssName.contains("washingtonpost.com")) ? R.drawable.wp : image;
        image = (rssName.contains("wired.com")) ? R.drawable.wired : image;
        image = (rssName.contains("politico.com")) ? R.drawable.politico : image;
        image = (rssName.contains("arstechnica.com")) ? R.drawable.ars : image;
        image = (rssName.contains("gizmodo.com") || rssName.contains("theinventory.com")) ? R.drawable.gizmodo : image;
        image = (rssName.contains("techradar.com")) ? R.drawable.tech_radar : image;
        image = (rssName.contains("engadget.com")) ? R.drawable.engadget : image;
        image = (rssName.contains("talkbasket.net")) ? R.drawable.talk_basket : image;
        image = (rssName.contains("mlbtraderumors.com")) ? R.drawable.mlbtr : image;
        image = (rssName.contains("https://api.follow.it")) ? R.drawable.thw : image;
        image = (rssName.contains("@Rotoworld_BB")) ? R.drawable.rotoworld_bb : image;
        image = (rssName.contains("milb.com") || rssName.contains("mlb.com")) ? R.drawable.mlb : image;
        // This handle reuses the espn image.
        image = (rssName.contains("@MatthewBerryTMR")) ? R.drawable.espn : image;
        image = (rssName.contains("@RotoWorld_FB")) ? R.drawable.rotoworld_fb : image;
        image = (rssName.contains("thehockeynews.com")) ? R.drawable.thn : image;
        image = (rssName.contains(".rt.com")) ? R.drawable.rt : image;
        image = (rssName.contains("theguardian.com")) ? R.drawable.guardian : image;
        image = (rssName.contains("fansided.com")) ? R.drawable.fansided : image;
        image = (rssName.contains("@Reuters") || (rssName.contains("reuters.com")) || rssName.contains("reut.rs")) ? R.drawable.reuters : image;
        image = (rssName.contains("reason.com")) ? R.drawable.reason : image;
        image = (rssName.contains("thegatewaypundit.com")) ? R.drawable.gateway_pundit : image;
        // Short patterns match any name containing them: "si.com" also hits any host ending in
        // "si.com", and because it comes near the end it overrides every earlier match.
        image = (rssName.contains("si.com")) ? R.drawable.si : image;
        image = (rssName.contains("newsmax.com")) ? R.drawable.newsmax : image;
        // "bbc.co" covers both "bbc.com" and "bbc.co.uk" hosts.
        image = (rssName.contains("bbc.co")) ? R.drawable.bbc : image;

        return image;
    }
}
