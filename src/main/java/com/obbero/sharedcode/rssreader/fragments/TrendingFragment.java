/*
 * Shows a pull-to-refresh list of trending stories, read once per load from the Firebase Realtime
 * Database. The source is either the "trendingV2" node or the highest-click part of the "allTime"
 * node, chosen from MainActivity.trendingPosition and the app's package name. onCreateView builds
 * the refresh listener and both queries, and onResume and each swipe call loadTrending.
 * loadTrending rebuilds trendingAL, sorts it, installs a new adapter and moves the progress bar
 * through updateProgress(1, 2) and then updateProgress(2, 2). A tapped row opens its link in
 * another app and, at trendingPosition 0, is first passed to MainActivity.updateTrendingDb.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.schema.TrendingObj;
import com.obbero.sharedcode.rssreader.shared.SharedService;
import com.obbero.sharedcode.rssreader.shared.TrendingComparator;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrendingFragment extends ListFragment {

    /**
     * Replaced by a new list on each read; the adapter and onListItemClick index into whichever
     * list this field holds at that moment.
     */
    public ArrayList<TrendingObj> trendingAL = new ArrayList<>();
    private SwipeRefreshLayout swipeLayout;
    /**
     * Looked up again from the current view at the start of each load, so it follows the view if
     * the fragment's view is rebuilt.
     */
    ProgressBar progressBar;

    /**
     * Static, so every instance shares the queries last built in onCreateView; loadTrending relies
     * on onCreateView having run, as the fragment lifecycle ensures before onResume.
     */
    private static Query allTimeDb;
    private static Query trendingDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trending_fragment,
                container, false);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                TrendingFragment.this.loadTrending();
            }
        });

        progressBar = view.findViewById(R.id.trendingProgressBar);

        trendingDB = FirebaseDatabase.getInstance().getReference("trendingV2").orderByChild("clicks");
        // Children are ordered by clicks ascending, so limitToLast keeps the
        // MainActivity.TRENDING_COUNT children with the most clicks.
        allTimeDb = FirebaseDatabase.getInstance().getReference("allTime").orderByChild("clicks").limitToLast(MainActivity.TRENDING_COUNT);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads again on every resume, including the return from a story opened in another app.
        loadTrending();
    }

    public void loadTrending() {
        Log.e("LoadingFeed", "loadTrending");
        // Shows the bar empty, with a maximum of two steps, before the read starts.
        updateProgress(1, 2);
        swipeLayout.setRefreshing(true);

        // The local query shadows the static field, hence the class-qualified name. By default
        // position 1 reads the all-time list; in the packages matched below, position 2 reads it
        // instead and position 1 reads trendingV2.
        Query trendingDB = MainActivity.trendingPosition == 1 ? allTimeDb : TrendingFragment.trendingDB;

        if (MainActivity.packageName.contains("news") || MainActivity.packageName.equals("com.obbero.rssreader") ) {
            trendingDB = MainActivity.trendingPosition == 2 ? allTimeDb : TrendingFragment.trendingDB;
        }

        // A single read, not a live listener, so the list changes only on the next resume or
        // swipe.
        trendingDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The screen was left before the answer came; the next resume reads again.
                if (getActivity() == null)
                    return;
                // A fresh list per read, so no item from an earlier read remains.
                trendingAL = new ArrayList<TrendingObj>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    try {
                        TrendingObj trendingObj = child.getValue(TrendingObj.class);

                        // At position 0 in the two named packages, only items dated within the
                        // last 6 hours are kept. For example, a 10-hour-old item is dropped. Other
                        // packages at position 0 keep every item, and every package at other
                        // positions keeps every item.
                        if ((MainActivity.trendingPosition == 0 && SharedService.isLast6Hours(trendingObj.date))
                                ||
                                (!MainActivity.packageName.equals("com.obbero.conservativenewstwo") && !MainActivity.packageName.equals("com.obbero.rssreader"))
                        ) {
                            trendingAL.add(trendingObj);
                        } else if (MainActivity.trendingPosition != 0){
                            trendingAL.add(trendingObj);
                        }
                    } catch (Exception e) {
                        // A child that cannot become a TrendingObj, or whose fields make the
                        // filter throw, is logged and skipped while the other children still load.
                        Log.e("Error get trend", "Message: " + e.getMessage());
                    }
                }

                Collections.sort(trendingAL, new TrendingComparator());
                // The list passed here only seeds ArrayAdapter; getCount, getItem and getView read
                // the fragment's field instead.
                TrendingListAdaptor listAdaptor = new TrendingListAdaptor(getActivity(),
                        R.layout.trade_value_item, trendingAL);
                TrendingFragment.this.setListAdapter(listAdaptor);
                updateProgress(2, 2);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("UpdateTrendingDB#", databaseError.toString());
                // Stops the spinner and hides the bar, as a finished load does.
                updateProgress(2, 2);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position matches trendingAL because the adapter draws its rows from that same field.
        TrendingObj trendingObj = trendingAL.get(position);

        if (MainActivity.trendingPosition == 0) {
            MainActivity.updateTrendingDb(trendingObj);
        }
        try {
            // ACTION_VIEW hands the link to whichever app handles it; when none does,
            // startActivity throws ActivityNotFoundException and a toast shows instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trendingObj.link)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.context, "Unable to load story...", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // getActivity is null while the fragment is detached, so the title is set only when the
        // page is visible and attached.
        if (isVisibleToUser && getActivity() != null) {
            getActivity().setTitle("Trending");
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Binds each TrendingObj to a trending_item row. Its methods read the enclosing fragment's
     * trendingAL rather than the constructor's list, and getCount returns 0 when that field is
     * null.
     */
    private class TrendingListAdaptor extends ArrayAdapter<TrendingObj> {
        public TrendingListAdaptor(Context context, int textViewResourceId,
                                   List<TrendingObj> trendingAL) {
            super(context, textViewResourceId, trendingAL);
        }

        @Override
        public int getCount() {
            return trendingAL != null ? trendingAL.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public TrendingObj getItem(int position) {
            return trendingAL == null ? null : trendingAL.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is; a new row is inflated only while the fragment is
            // attached.
            if (view == null && getActivity() != null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.trending_item, null);
            }

            // Any exception while binding is logged, and the row is returned with whatever fields
            // were set before it.
            try {
                TrendingObj trendingObj = trendingAL.get(position);

                TextView tvTitle = view.findViewById(R.id.tvTitle);
                if (trendingObj.title != null) {
                    tvTitle.setText(Html
                            .fromHtml(trendingObj.title,
                                    Html.FROM_HTML_MODE_COMPACT));
                } else {
                    tvTitle.setText("");
                }
                TextView txtSource = view.findViewById(R.id.txtSource);
                // With no author, the source label is derived from the link by
                // NewsFragment.getSource.
                txtSource.setText(trendingObj.author != null ? trendingObj.author : NewsFragment.getSource(trendingObj.link));

                TextView txtDate = view.findViewById(R.id.txtDate);
                // This rewrites the stored item in place on each bind. Items with an author use a
                // 12-hour clock with the full zone name; others use a 24-hour clock with the short
                // zone. A story without a date shows none.
                if (trendingObj.date != null)
                    trendingObj.date = trendingObj.date.replaceAll("AEST", "EST");
                String formatString = trendingObj.author != null ? "EEE, dd MMM yyyy hh:mm:ss zzzz" : "EE, dd MMM yyyy HH:mm:ss z";
                txtDate.setText(SharedService.formatDate(trendingObj.date, formatString));

                TextView tvClicks = view.findViewById(R.id.txtClicks);
                // Clicks show as a count followed by a heart, for example "12 ♡".
                tvClicks.setText(trendingObj.clicks + " ♡");

                ImageView image = view.findViewById(R.id.story_image);
                // For links containing "/t.co" the image is looked up by author; for all other
                // links it is looked up by the link itself.
                int resId = SharedService.getProfileImage(trendingObj.link.contains("/t.co") ? trendingObj.author : trendingObj.link);
                image.setImageResource(resId);

            } catch (Exception e) {
                Log.e("Error getting", " trends: ", e);
            }
            return view;
        }
    }

    /**
     * Drives the bar with two calls per load. Count 1 resets it: visible, tinted, determinate,
     * progress 0 and maximum total, but only while the fragment has a view. Any other count sets
     * progress to count + 1. For the (2, 2) call that is 3, which ProgressBar clamps to its
     * maximum of 2, so the bar shows full. When count equals total, the finishing steps below run.
     */
    private void updateProgress(int count, int total) {
        if (count == 1) {
            if (getView() != null) {
                progressBar = getView().findViewById(R.id.trendingProgressBar);
                progressBar.setVisibility(View.VISIBLE);
                Drawable progress = progressBar.getProgressDrawable();
                progress.setColorFilter(Color.parseColor("#108786"), PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
                progressBar.setMax(total);
            }
        }
        else if (progressBar != null) {
            progressBar.setProgress(count + 1);
        }

        // Once loading is complete, hide the bar after a short delay and stop the refresh spinner
        if (count == total) {
            // The refresh spinner stops as soon as this posted task runs, while the bar stays
            // visible until the 500 ms timer ends.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // onTick does nothing; only onFinish matters, hiding the bar about 500 ms
                    // after the timer starts.
                    new CountDownTimer(500, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            progressBar.setVisibility(View.GONE );
                        }
                    }.start();
                    swipeLayout.setRefreshing(false);
                }
            });
        }
    }
}
