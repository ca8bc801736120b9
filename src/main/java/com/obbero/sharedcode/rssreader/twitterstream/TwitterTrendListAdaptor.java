/*
 * Array adapter that shows each trend as a numbered row with its name and formatted tweet volume,
 * reading from the list given to its constructor. Tapping a row copies the trend name into
 * TwitterFragment's search box and moves the carousel one page forward.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.shared.SharedService;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class TwitterTrendListAdaptor extends ArrayAdapter<Trend> {
    private ArrayList<Trend> trends;
    /**
     * Static, so every instance gets its inflater from the context of the most recently
     * constructed adaptor.
     */
    private static Context context;

    public TwitterTrendListAdaptor(Context context, int textViewResourceId,
            ArrayList<Trend> trends) {
        super(context, textViewResourceId, trends);
        this.trends = trends;

        TwitterTrendListAdaptor.context = context;

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return this.trends != null ? this.trends.size() : 0;
    }

    public Trend getItem(int position){
        return this.trends != null ? this.trends.get(position) : null;
    }

    public long getItemId(int position){
        // Rows have no stable key, so the position serves as the id.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses a recycled row when the list supplies one and inflates the item layout only
        // otherwise.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.twitter_trending_item, null);
        }

        final Trend trend = trends.get(position);
        TextView tvPosition = v.findViewById(R.id.position);
        // The rank shown is 1-based: position 0 displays 1.
        tvPosition.setText(Integer.toString(position + 1));
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        tvTitle.setText(trend.getName());
        TextView txtclick = v.findViewById(R.id.txtClicks);
        txtclick.setText(SharedService.formatNumber(trend.getTweet_volume(), ""));

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterFragment.actvSearch.setText(trend.getName());
                // Moves the carousel to the page after the current one.
                MainActivity.carouselPager.setCurrentItem(MainActivity.carouselPager.getCurrentItem()+1);
            }
        });

        return v;
    }
}
