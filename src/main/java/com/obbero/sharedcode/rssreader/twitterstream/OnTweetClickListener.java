/*
 * Handles a click on a tweet row by reading back the link, text, handle and raw creation time that
 * TwitterListAdaptor put into the row's views. If the link holds "http", it may show an
 * interstitial ad, opens the link in a WebViewFragment on the back stack and saves a trending
 * record through MainActivity. The context passed in must be a FragmentActivity, since the click
 * casts it to one to replace the fragment.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.WebViewFragment;
import com.obbero.sharedcode.rssreader.schema.TrendingObj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OnTweetClickListener implements View.OnClickListener {

	private Context context;

	OnTweetClickListener(Context context) {
		this.context = context;

	}

	@Override
	public void onClick(View content) {

		// These ids must exist in the clicked row; the link view is hidden but carries the tweet's
		// first URL.
		TextView tvLink = content.findViewById(R.id.link);
		TextView tvTitle = content.findViewById(R.id.tvTitle);
		TextView twitter_handle = content
				.findViewById(R.id.user_name);
		TextView timestamp = content.findViewById(R.id.timestamp);

		String link = tvLink.getText().toString();
		String title = tvTitle.getText().toString();
		String author = twitter_handle.getText().toString();
		String date_created = timestamp.getText().toString();

		// createdAtFormat reads the created_at text stored in the row, e.g. Wed Aug 27 13:08:45
		// +0000 2008; trendingDateFormat writes it out in GMT for the trending record, as the
		// feeds' dates are, so that new Date(String) can read it back in any zone. Both use
		// English day and month names whatever the device's language.
		SimpleDateFormat createdAtFormat = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
		SimpleDateFormat trendingDateFormat = new SimpleDateFormat(
				"EE, dd MMM yyyy HH:mm:ss z", Locale.US);
		trendingDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date date;
		String dateFormatted = "";
		// If parsing fails, dateFormatted stays "" and the trending record is saved with an empty
		// date.
		if (date_created != null) {
			try {
				date = createdAtFormat.parse(date_created);
				dateFormatted = trendingDateFormat.format(date);

			} catch (ParseException e) {
				Log.e("Date error", "message: " + e.getMessage());
				e.printStackTrace();
			}

		}

		Log.e("Tweet clicked link:", link);

		// Rows whose link text is empty or lacks "http" do nothing on click.
		if (link.indexOf("http") > -1) {

			if (!MainActivity.packageName.contains("whatstrending")) {

				// Shows the ad when the count is 2, 5, 8 and so on, that is every third link
				// click, then loads the next one.
				if (MainActivity.adShowCount % 3 == 2
						&& !MainActivity.packageName.contains("com.obbero.whatstrending")) {

					MainActivity.mInterstitial.show();
					MainActivity.mInterstitial.load();

				}
				MainActivity.adShowCount++;

			}

			// Sets WebViewFragment's static state, then swaps a new WebViewFragment into
			// fragment_container; addToBackStack lets Back return to the tweet list.
			WebViewFragment.isRegularWebClient = true;
			WebViewFragment.setFeed(link);

			MainActivity.carouselPager.setVisibility(View.GONE);
			((FragmentActivity) context).getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, new WebViewFragment())
					.addToBackStack(null).commit();

			TrendingObj obj = new TrendingObj();

			obj.link = link;
			obj.title = title;
			obj.date = dateFormatted;
			obj.author = author;

			MainActivity.updateTrendingDb(obj);

		}

	}

}
