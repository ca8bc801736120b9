/*
 * Loads stories from one or more RSS feeds in parallel, merges them into one list, filters and
 * tidies that list, and shows it as expandable rows. loadStories picks the feed URLs from a
 * string-array resource and the saved source choices, then starts one LoadStories task per URL
 * slot; each task parses its feed off the main thread and hands its stories back in onPostExecute.
 * The last task to finish counts taskLength down to zero and then runs all filtering, sorting and
 * adapter setup. Search text, the followed-names flag and the single-feed URL are static fields
 * that getInstance or other code sets before a load and that the final task clears.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.AppRater;
import com.obbero.sharedcode.rssreader.NavDrawerListAdapter;
import com.obbero.sharedcode.rssreader.asyncTasks.SubjectsListTask;
import com.obbero.sharedcode.rssreader.rss.CustomComparator;
import com.obbero.sharedcode.rssreader.rss.RSSItem;
import com.obbero.sharedcode.rssreader.rss.RSSParser;
import com.obbero.sharedcode.rssreader.schema.TrendingObj;
import com.obbero.sharedcode.rssreader.shared.SharedService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A list fragment whose rows come from RSSListAdaptor over storyList, refreshed by swiping or on
 * first creation of its activity.
 */
public class NewsFragment extends ListFragment {

    /**
     * Found in onActivityCreated; loadStories and every task's onPostExecute use it, so it must be
     * set before the first load.
     */
    ProgressBar progressBar;
    /**
     * Words matched against story titles by getSubject; chosen per app subject in onCreateView and
     * left null for other subjects.
     */
    public static String[] oneWordTeamArr;
    /**
     * When non-empty, the next load reads only this URL; the first task to run clears it.
     */
    public static String singleRSSFeed = "";
    /**
     * Name of the string-array resource that lists the feeds; kept between loads unless empty or
     * reset for some packages.
     */
    public static String feedArrStr = "";
    public static String searchStr = "";
    public static boolean isFollowingSearch;
    /**
     * Null means no followed-name filter; when non-null at the end of a load, only stories naming
     * one of these entries are kept.
     */
    public static ArrayList<String> followedPlayersFromPrefs;
    /**
     * Start times in nanoseconds, used only to log load durations in seconds.
     */
    private static long startRssLoadTime;
    private static long startTotalRssLoadTime;
    private static boolean isAllNewestStories;
    /**
     * Static, so the adapter made by the latest task is the one set on the list, whichever
     * instance made it.
     */
    private static RSSListAdaptor rssAdaptor;
    /**
     * Count of finished tasks, used as the progress bar value; runs on the main thread only.
     */
    private Integer progressInt = 0;
    /**
     * Replaced with a fresh list on each load; tasks append to it and the adapter reads it
     * directly.
     */
    private ArrayList<RSSItem> storyList = new ArrayList<>();
    /**
     * Number of tasks still to finish; the task that brings it to zero does the final pass.
     */
    private Integer taskLength;
    private String storyCount;
    boolean isLoading = false;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Stores the filter options in static fields before building the fragment, so they apply to
     * the next load of whichever instance runs it.
     */
    public static NewsFragment getInstance(boolean isAllNewestStories, String searchStr, boolean isFollowingSearch){
        NewsFragment.isAllNewestStories = isAllNewestStories;
        NewsFragment.searchStr = searchStr;
        NewsFragment.isFollowingSearch = isFollowingSearch;
        return new NewsFragment();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The team arrays are built only on a fresh start; on restore the static array from the
        // earlier run is kept.
        View rootView = inflater.inflate(R.layout.rss_list, container, false);
        if(savedInstanceState == null){
            if(getResources().getString(R.string.app_subject).equals("basketball")){
                oneWordTeamArr = new String[]  {"Atlanta", "Boston", "Brooklyn", "Charlotte", "Chicago", "Cleveland",
                        "Dallas", "Denver", "Detroit", "Golden State", "Houston", "Indiana", "Los Angeles", "Memphis",
                        "Miami", "Milwaukee", "Minnesota", "New Orleans", "New York", "Oklahoma City", "Orlando",
                        "Philadelphia", "Phoenix", "Portland", "Sacramento", "San Antonio", "Toronto", "Utah",
                        "Washington", "Hawks", "Celtics", "Nets", "Hornets", "Bulls", "Cavaliers", "Mavericks",
                        "Nuggets", "Pistons", "Warriors", "Rockets", "Pacers", "Clippers", "Lakers", "Grizzlies",
                        "Heat", "Bucks", "Timberwolves", "Pelicans", "Knicks", "Thunder", "Magic", "76ers", "Suns",
                        "Blazers", "Kings", "Spurs", "Raptors", "Jazz", "Wizards"
                };
            }
            if(getResources().getString(R.string.app_subject).equals("baseball")) {
                oneWordTeamArr = new String[] {
                        "Astros", "Braves", "Marlins", "Mets", "Phillies", "Nationals", "Cubs", "Reds", "Brewers",
                        "Pirates", "Cardinals", "Diamondbacks", "Rockies", "Dodgers", "Padres", "Giants", "Orioles",
                        "Red Sox", "Rays", "Blue Jays", "White Sox", "Indians", "Tigers", "Royals",
                        "Twins", "Minnesota", "Tampa Bay", "San Francisco", "Baltimore", "Boston", "New York", "Toronto",
                        "Cleveland", "Detroit", "San Diego", "Kansas City", "Atlanta", "Miami", "Philadelphia", "Washington",
                        "Chicago", "Cincinnati", "Milwaukee", "Pittsburgh", "St. Louis", "Arizona", "Colorado",
                        "Los Angeles"
                };
            }
        }
        
        
        // A pull to refresh reloads only while the back button container exists and is GONE; in
        // any other state the spinner is stopped at once, so it never stays spinning with no load
        // behind it.
        swipeLayout = rootView.findViewById(R.id.news_swipe_refresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(getActivity() != null && getActivity().findViewById(R.id.back_btn_container) != null
                        && getActivity().findViewById(R.id.back_btn_container).getVisibility() == View.GONE){
                    loadStories();
                } else {
                    swipeLayout.setRefreshing(false);
                }
            }
        });

        return rootView;
    }

    /**
     * Sets the title when the page becomes visible and turns the spinner back on if a load is
     * still running, since the indicator may not have shown while the page was hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser && getActivity() != null){
            getActivity().setTitle("News");
            if(isLoading){
                swipeLayout.setRefreshing(true);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);

    }

    /**
     * Starts a load: resets the list and progress, builds the URL array, then launches the tasks.
     * Every task's onPostExecute runs on the main thread after this method returns, so the
     * followed-name list read at the end is always ready before any final pass uses it.
     */
    void loadStories(){
        swipeLayout.setRefreshing(true);
        try {
            storyList = new ArrayList<>();
            // A one-slot array is kept when the multi-feed branch is skipped, so a single-feed or
            // trending load still counts exactly one task.
            String[] rssFeedUrlArr = new String[1];
            progressInt = 0;
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            startTotalRssLoadTime = System.nanoTime();
            startRssLoadTime = System.nanoTime();

	        // Multi-feed branch: only when the subject is not a trending one and no single feed
	        // URL is waiting.
	        if(!MainActivity.subject.contains("trend") && getActivity() != null && singleRSSFeed.equals("")){
		        feedArrStr = feedArrStr == "" ? MainActivity.subject + "_feeds" : feedArrStr;
                if(MainActivity.packageName.contains("rssreader") || MainActivity.packageName.contains("basketball")) {
                    feedArrStr = MainActivity.subject + "_feeds";
                }
		        // Looks up the array resource by its name at run time, so a feedArrStr with no
		        // matching array makes getIdentifier return 0 and the lookup throw, which the
		        // outer catch logs.
		        String[] rssFeedsArr = getResources().getStringArray(getActivity().getResources().getIdentifier(feedArrStr, "array", getActivity().getPackageName()));

                MainActivity.sourcesSize = rssFeedsArr.length;

                // One slot per listed feed even if fewer sources are chosen; unused slots stay
                // null and their tasks finish without fetching.
                rssFeedUrlArr = new String[rssFeedsArr.length];
                NavDrawerListAdapter.sourceIndexes = new HashSet<>();
                // get the category's source settings from shared prefs
                Set<String> set = MainActivity.categoryPos == 0 ? NavDrawerListAdapter.sourcesPrefs.getStringSet("set", null) :
                        NavDrawerListAdapter.sourcesPrefs.getStringSet("set" + MainActivity.categoryPos, null);
                // prefs value indicates the source item positions to show the user (user set);
                // without prefs, all sources except slamonline are used
                if (set != null) {
                    // Saved positions are strings in the set and are parsed back to ints; a
                    // non-numeric entry throws and is logged by the outer catch.
                    for (String s : set) {
                        NavDrawerListAdapter.sourceIndexes.add(Integer.parseInt(s));
                    }
                } else {
                    // Default choice: every listed feed whose URL does not contain the excluded
                    // host.
                    for (int i = 0; i < MainActivity.sourcesSize; i++) {
                        if(i < rssFeedsArr.length && !rssFeedsArr[i].contains("slamonline.com")) {
                            NavDrawerListAdapter.sourceIndexes.add(i);
                        }
                    }
                }

                // j is the slot counter and moves for every chosen index, even skipped ones, so a
                // skipped index leaves a null slot. HashSet order is not index order, so slots
                // need not follow feed order. Index 0 is never copied.
                int j = 0;
                for (int i : NavDrawerListAdapter.sourceIndexes) {
                    if(i < rssFeedsArr.length && i != 0) {
                        rssFeedUrlArr[j] = rssFeedsArr[i];
                    }
                    j++;
                }
            }

            // taskLength equals the number of slots, and one task is started per slot below, so
            // the countdown in onPostExecute reaches zero exactly when the last one finishes. For
            // example, 8 listed feeds with 5 chosen gives 8 tasks, 3 of them with null URLs.
            taskLength = rssFeedUrlArr.length;
            progressBar.setMax(taskLength);

            if(singleRSSFeed.length() > 0){
                // A waiting single feed gets one task and the URL array is not used; the task
                // reads singleRSSFeed itself.
                new LoadStories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, singleRSSFeed);
            } else{
                for (String aRssFeedUrlArr : rssFeedUrlArr) {
                    new LoadStories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aRssFeedUrlArr);
                }
            }

            // Reads the followed names from preferences; an absent set leaves an empty list, which
            // later filters out every story.
            if(isFollowingSearch && getActivity() !=  null) {

                SharedPreferences prefs = getActivity().getSharedPreferences("followedPlayers", Context.MODE_PRIVATE);
                Set<String> set = prefs.getStringSet("key", null);

                followedPlayersFromPrefs = new ArrayList<>();
                if(set != null) {
                    for (String s : set) {
                          followedPlayersFromPrefs.add(s);
                    }
                }
            }

        } catch (Exception p) {
            Log.e("Error getting stories", "err: ", p);
        }
    }

    /**
     * The progress bar is looked up and tinted before loadStories, which depends on it; with no
     * view, neither the load nor the super call runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(getView() != null) {
            progressBar = getView().findViewById(R.id.newsProgressBar);
            progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#108786"), PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminate(false);

            loadStories();

            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Guesses a story's subject from its title and stores it in rssItem.subject, returning it or
     * "" when none is set.
     */
    public static String getSubject(RSSItem rssItem){

        String subject = "";

        if(rssItem == null) {
            return subject;
        }

        // Titles are split on whitespace, then apostrophes and commas are stripped from each word,
        // so a possessive word loses its apostrophe and no longer equals the bare array entry.
        String[] storyTitleArr = rssItem.title.split("\\s+");

        for (int k = 0; k < storyTitleArr.length; k++) {
            storyTitleArr[k] = storyTitleArr[k].replace("'","");
            storyTitleArr[k] = storyTitleArr[k].replace(",","");
        }
        if(NewsFragment.oneWordTeamArr != null) {

            // Each array entry is tried in order against every word, so when a title holds two
            // entries, the one earlier in the array wins whatever their order in the title. An
            // entry that contains a space can never equal a single word here.
            teamLoop:
            for (int j = 0; j < NewsFragment.oneWordTeamArr.length; j++) {
                for (int i = 0; i < storyTitleArr.length; i++) {
                    if (NewsFragment.oneWordTeamArr[j] != null &&
                            NewsFragment.oneWordTeamArr[j].toLowerCase().equals(storyTitleArr[i].toLowerCase())) {
                        rssItem.subject = NewsFragment.oneWordTeamArr[j];
                        break teamLoop;
                    }
                }
            }
        }

        // Each subject is tested against adjacent word pairs joined by a space, so both one- and
        // two-word subjects can match; a match here overrides the team match above. A one-word
        // title has no pairs and skips this loop.
        if(MainActivity.subjectsArr != null) {
            subjectLoop:
            for (int i = 0; i < MainActivity.subjectsArr.length; i++) {
                for (int j = 0; j < storyTitleArr.length - 1; j++) {

                    // if more than 1 match, take the 1st
                    if ((storyTitleArr[j].toLowerCase() + " " + storyTitleArr[j+1].toLowerCase())
                            .contains(MainActivity.subjectsArr[i].toLowerCase())) {
                        rssItem.subject = MainActivity.subjectsArr[i];
                        break subjectLoop;
                    }
                }
            }
        }
        // With no match at all, any subject already on the item is kept and returned.
        if(rssItem.subject != null) {
            rssItem.subject = rssItem.subject.replace("[", "").replace("#", "").replace("]", "");
            rssItem.subject = rssItem.subject.replace("'","");
            rssItem.subject = rssItem.subject.replaceAll("&apos;", "'").replaceAll("&amp;", "&").replaceAll("[\\\t|\\\n|\\\r]","");
        }

        if(rssItem.subject != null){
            subject = rssItem.subject;
        }
        return subject;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row's story is read from the list's own adapter: a refresh under way is already
        // filling a new storyList. A story without a link has nothing to open.
        RSSItem rssItem = (RSSItem) l.getItemAtPosition(position);
        // Rows without a link are ignored entirely, so they add no trending entry and no ad count.
        if(rssItem != null && rssItem.link != null) {

            // Look for subject in story
            if(MainActivity.packageName.contains("rssreader")) {
                getSubject(rssItem);
            }

            // Opens the link in whatever app handles it; with no such app, a toast is shown and
            // the trending update below still runs.
            try {
                Log.e("rssItem.link", rssItem.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rssItem.link));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("error loading story", e.getMessage());
                Toast.makeText(MainActivity.context, "Unable to load story...", Toast.LENGTH_LONG).show();
            }

            // Records the click for trending with a starting clicks value of 0; updateTrendingDb
            // decides how that is stored.
            TrendingObj trendObj = new TrendingObj();
            trendObj.date = rssItem.date;
            trendObj.link = rssItem.link;
            trendObj.title = rssItem.title;
            trendObj.clicks = 0;

            MainActivity.updateTrendingDb(trendObj);
            // An interstitial shows on every third click: starting from 0, the counts after
            // increment are 1, 2, 3, ... and the ad shows at 2, 5, 8.
            MainActivity.adShowCount++;
            if(MainActivity.adShowCount % 3 == 2 && !MainActivity.packageName.contains("com.obbero.whatstrending")) {
                MainActivity.mInterstitial.show();
            }
        }
    }

    /**
     * Adapter over the shared story list; it keeps its own reference, so stories added to that
     * list show up without a new adapter.
     */
    private class RSSListAdaptor extends ArrayAdapter<RSSItem> {

        private List<RSSItem> rssItems;

        public RSSListAdaptor(Context context, int textViewResourceId,
                              List<RSSItem> objects) {
            super(context, textViewResourceId, objects);
            rssItems = objects;
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing.
            return rssItems != null ? rssItems.size() : 0;
        }

        @Override
        public RSSItem getItem(int position) {
            return rssItems != null ? rssItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh row is inflated on every call while the fragment is attached, so convertView is
         * used only when there is no activity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if(getActivity() != null) {
                // inflate the view for the item
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.rss_item, null);
            }

            // The expand and collapse listeners capture this item and these views, so the open or
            // closed state is kept on the item and survives the row being rebuilt.
            final RSSItem rssItem = rssItems.get(position);


            if (rssItem != null) {
                final TextView tvTitle = view.findViewById(R.id.tvTitle);
                if (rssItem.title != null && tvTitle != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvTitle.setText(Html.fromHtml(rssItem.title, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tvTitle.setText(rssItem.title);
                    }
                }

                final TextView tvDate = view.findViewById(R.id.txtDate);
                // The two named hosts get a pattern with an ISO offset (X); all others use a zone
                // name (z). The formatted text is set even for a null date, and the view is then
                // hidden.
                if(rssItem.link != null && (rssItem.link.contains("redstate.com") || rssItem.link.contains("townhall.com"))) {
                    tvDate.setText(SharedService.formatDate(rssItem.date, "EE, dd MMM yyyy HH:mm:ss X"));
                } else {
                    tvDate.setText(SharedService.formatDate(rssItem.date, "EE, dd MMM yyyy HH:mm:ss z"));
                }

                if (rssItem.date == null) {
                    tvDate.setVisibility(View.GONE);
                }


                final TextView tvDescription = view.findViewById(R.id.tvDescription);
                // The description starts hidden; the collapse-state check and null check below
                // decide whether it shows.
                tvDescription.setVisibility(View.GONE);

                final ImageView expandBtn = view.findViewById(R.id.white_arrow_down);
                final LinearLayout imageContainer = view.findViewById(R.id.imageContainer);
                final LinearLayout paddingContainer = view.findViewById(R.id.paddingLayout);
                final ImageView collapseBtn = view.findViewById(R.id.collapseIb);
                final TextView sourceTv = view.findViewById(R.id.txtSource);


                // Expanding fades out the image, date, title and arrow over 200 ms while fading in
                // the collapse button and source. Only when the description's fade ends are
                // visibilities swapped and date and title snapped back to full alpha, so the row
                // changes layout once, after the fade.
                View.OnClickListener expandOcl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rssItem.isCollapsed = false;
                        tvDescription.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                tvDate.animate().alpha(1.0f).setDuration(0);
                                tvTitle.animate().alpha(1.0f).setDuration(0);
                                tvDescription.setVisibility(View.VISIBLE);
                                imageContainer.setVisibility(View.GONE);
                                expandBtn.setVisibility(View.GONE);
                                collapseBtn.setVisibility(View.VISIBLE);
                                sourceTv.setVisibility(View.VISIBLE);
                                paddingContainer.setPadding(25, 2, 0, 0);
                            }
                        });

                        imageContainer.animate().alpha(0.0f).setDuration(200);

                        tvDate.animate().alpha(0.0f).setDuration(200);
                        tvTitle.animate().alpha(0.0f).setDuration(200);
                        expandBtn.animate().alpha(0.0f).setDuration(200);
                        collapseBtn.animate().alpha(1.0f).setDuration(200);
                        sourceTv.animate().alpha(1.0f).setDuration(200);

                    }
                };
                expandBtn.setOnClickListener(expandOcl);
                // Collapsing mirrors expanding: it fades the description out, then restores the
                // image and arrow and hides the source text. The source uses INVISIBLE rather than
                // GONE so the row keeps its space.
                View.OnClickListener collapseOcl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rssItem.isCollapsed = true;

                        tvDescription.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                tvDescription.setVisibility(View.GONE);
                                imageContainer.setVisibility(View.VISIBLE);
                                tvDate.animate().alpha(1.0f).setDuration(0);
                                tvTitle.animate().alpha(1.0f).setDuration(0);
                                collapseBtn.setVisibility(View.GONE);
                                sourceTv.setVisibility(View.INVISIBLE);
                                expandBtn.setVisibility(View.VISIBLE);
                                paddingContainer.setPadding(5, 2, 0, 0);
                            }
                        });

                        imageContainer.animate().alpha(1.0f).setDuration(200);

                        tvDate.animate().alpha(0.0f).setDuration(200);
                        tvTitle.animate().alpha(0.0f).setDuration(200);

                        expandBtn.animate().alpha(1.0f).setDuration(200);
                        collapseBtn.animate().alpha(0.0f).setDuration(200);
                        sourceTv.animate().alpha(0.0f).setDuration(200);

                    }
                };
                collapseBtn.setOnClickListener(collapseOcl);

                // Check our collapse state variable to determine if it should
                // be collapsed or not.
                if (!rssItem.isCollapsed) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvDescription.setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                    expandBtn.setVisibility(View.GONE);
                    collapseBtn.setVisibility(View.VISIBLE);
                    sourceTv.setVisibility(View.VISIBLE);
                    paddingContainer.setPadding(25, 2, 0, 0);
                }

                // Cleans the description and writes it back to the item, so later calls start from
                // the cleaned text. Images and the clear-all break are cut before Html.fromHtml
                // reduces the rest to plain text.
                if (rssItem.description != null) {
                    // Set the description and remove the big image tag if it's present
                    rssItem.description = rssItem.description.replaceAll("                        ", "").replaceAll("                    ","");
                    rssItem.description = rssItem.description.replaceAll("<img.+?>", "").replaceAll("<br clear=\"all\" />","");
                    rssItem.description = rssItem.description.replaceAll("&apos;","'").replaceAll("[\\\t|\\\n|\\\r]","");
                    rssItem.description = rssItem.description.replaceAll("[\\\t|\\\n|\\\r]","");
                    rssItem.description = Html.fromHtml(rssItem.description).toString();
                    rssItem.description = rssItem.description.replace("CR13\n0x0dLF10\n","");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvDescription.setText(Html.fromHtml(rssItem.description, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tvDescription.setText(rssItem.description);
                    }
                } else {
                    tvDescription.setVisibility(View.GONE);
                }

                // Source text is shown only for items that have a link; an empty source hides the
                // view.
                TextView tvSource = view.findViewById(R.id.txtSource);
                String src = getSource(rssItem.link);
                if(rssItem.link != null && rssItem.link != "") {
                    if (src != null && !src.equals("")) {
                        tvSource.setText(src);
                    } else {
                        tvSource.setVisibility(View.GONE);
                    }
                }

                // Set the source's image to the imageview
                int resourceId = SharedService.getProfileImage(rssItem.link);
                final ImageView storyImage = view.findViewById(R.id.story_image);
                storyImage.setImageResource(resourceId);
            }
            return view;
        }
    }

    /**
     * Every task reads its feed into a list of its own, which onPostExecute appends to the shared
     * storyList on the main thread. Any task can be the last one, which is the one that runs the
     * filtering.
     */
    public class LoadStories extends AsyncTask<String, Void, Void> {

        /**
         * Private to this task, so the background parse never touches the list the adapter is
         * reading.
         */
        private final ArrayList<RSSItem> stories = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Marks a load in progress, which setUserVisibleHint uses to show the spinner again.
            isLoading = true;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... urls) {

            // The first task to run takes the waiting single feed and clears it; any other task
            // reads its own URL argument.
            if(singleRSSFeed.length() > 0){
                getRssFeed(singleRSSFeed, stories);
                singleRSSFeed = "";
            } else {
                 getRssFeed(urls[0], stories);
            }

            // Builds the adapter over the shared storyList, which may still be filling; it is only
            // set on the list once all tasks are done.
            if(getActivity() != null) {
                // Create rss adapter.
                rssAdaptor = new RSSListAdaptor(getActivity(), R.layout.rss_item, storyList);
            }
            return null;
        }

        /**
         * Returns false as soon as any followed name appears, case-insensitive, in the description
         * or the title; a null one of the two is skipped. An empty name list always returns true.
         */
        public boolean notFollowedStory(String desc, String title){

            // Only called when followedPlayersFromPrefs is non-null.
            if(desc != null || title != null){
                for(String playerName : followedPlayersFromPrefs){
                    if (desc != null && desc.toLowerCase().contains(playerName.toLowerCase())) {
                        return false;
                    }
                    if (title != null && title.toLowerCase().contains(playerName.toLowerCase())) {
                        return false;
                    }
                }
            }
            return true;

        }

        @Override
        protected void onPostExecute(Void avoid) {
            // Appends this task's stories on the main thread, so list changes and the countdown
            // never run at the same time as each other.
            storyList.addAll(stories);
            taskLength--;

            progressInt++;

            progressBar.setProgress(progressInt);
            Log.e("NewsFragment#", "1 feed Load time: "
                    + ((System.nanoTime() - startRssLoadTime) / 1000000 / 1000)+ " sec for "
                    + storyList.size() + " stories");

            Log.e("taskLength",": "+taskLength);
            // Final pass, run only by the last task to finish. Filters apply in a fixed order: the
            // followed-name or search filter, then the date, title and host rules, then trimming,
            // then showing and sorting.
            if(taskLength == 0) {

                Log.e("NewsFragment#", "Total Load time: "
                        + ((System.nanoTime() - startTotalRssLoadTime) / 1000000 / 1000));
                // The rating prompt is offered at most once per run, set through the static flag.
                if(!MainActivity.isRatingAsked&& getActivity() != null){
                    AppRater.appLaunched(getActivity(),MainActivity.packageName,getResources().getString(R.string.app_name));
                    MainActivity.isRatingAsked = true;
                }


                if(getActivity() != null && !getActivity().getResources().
                        getString(R.string.app_subject).contains("news")){
                    new SubjectsListTask((MainActivity)getActivity()).execute();
                }

                // Followed names take priority over search text. Each removal is followed by j--
                // so the element shifted into slot j is checked too: removing the first of [A, B,
                // C] sets j to -1, and the loop's ++ then checks B at 0.
                if(followedPlayersFromPrefs != null){

                    for(int j = 0; j < storyList.size(); j++) {
                        if(notFollowedStory(storyList.get(j).description,storyList.get(j).title)) {
                            storyList.remove(storyList.get(j));
                            j--;
                        }
                    }
                    if(storyList.size() == 0 && getActivity() != null) {
                        Toast.makeText(getActivity(), "No stories found", Toast.LENGTH_LONG).show();
                    }
                }  else if(!searchStr.equals("")) {
                        NavDrawerListAdapter.actvSearch.setText("");

                    for (int j = 0; j < storyList.size(); j++) {
                        // Stories with a null description are kept whatever the search text; the
                        // rest stay if the text occurs, case-insensitive, in the description or
                        // the title.
                        if (storyList.get(j) != null && storyList.get(j).description != null && !searchStr.equals("") &&
                                !storyList.get(j).description.toLowerCase().contains(searchStr.toLowerCase()) &&
                                !storyList.get(j).title.toLowerCase().contains(searchStr.toLowerCase())) {
                            storyList.remove(storyList.get(j));
                            j--;
                        }

                    }

                }
                Log.e("NewsFragment#" , "size: "+ storyList.size());

                // Titles are compared with the last kept story, so only a run of adjacent
                // duplicates collapses to its first; duplicates that are far apart both stay,
                // since sorting comes later.
                String prevStoryTitle = "";
                for (int i = 0; i < storyList.size(); i++) {

                    if(storyList.get(i) != null && storyList.get(i).date != null) {
                        // A date ending in " Z" is rewritten to " +0000" before the formatDate
                        // checks below.
                        storyList.get(i).date = storyList.get(i).date.replace(" Z", " +0000");
                    }
                    // Stories missing a date, title or link skip these rules and are kept.
                    if (storyList.get(i) != null && storyList.get(i).date != null &&
                            storyList.get(i).title != null &&
                            storyList.get(i).link != null) {

                        // for title and date
                        if ((storyList.get(i).title.equals("No title") ||
                                (storyList.get(i).date != null &&
                                        SharedService.formatDate(
                                                storyList.get(i).date,
                                                "EE, dd MMM yyyy HH:mm:ss z")
                                                .equals("In future"))) ||
                                storyList.get(i).date == null ||
                                storyList.get(i).link == null ||
                                storyList.get(i).title.equals(prevStoryTitle) ||
                                storyList.get(i).link.contains("decider.com") ||
                                storyList.get(i).link.contains("pagesix.com") ||
                                storyList.get(i).link != null && storyList.get(i).link.contains("techradar.com") && storyList.get(i).title.contains("null")  ||
                                MainActivity.packageName.contains("conservativenews") && storyList.get(i).link.contains("foxnews.com")

                        ) {
                            // Removed stories: "No title", a date formatted as "In future", a
                            // repeat of the previous kept title, links from the listed hosts, a
                            // listed host whose title contains "null", and one host dropped only
                            // in the matching package.
                            storyList.remove(storyList.get(i));
                            i--;
                        } else {
                            prevStoryTitle = storyList.get(i).title;
                        }
                    }
                }

                // Trims dates and titles in place for display and sorting; a concurrent change to
                // the list is logged and the rest is skipped.
                try {
                    for (RSSItem rssItem : storyList) {
                        if(rssItem != null){
                            if(rssItem.date != null){
                                rssItem.date = rssItem.date.trim();
                            }
                            if(rssItem.title != null){
                                rssItem.title = rssItem.title.trim();
                            }

                        }
                    }
                } catch (ConcurrentModificationException cme){
                    Log.e("Concurrent","modification rss",cme);
                }


                // An empty filtered result shows a top-centred toast and sets the adapter, so the
                // rows of the earlier load are replaced by the empty list.
                if((searchStr != "" || followedPlayersFromPrefs != null) && storyList.size() == 0 && getActivity() != null){
                        Toast toast = Toast.makeText(getActivity(), "No stories found...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 400);
                        toast.getView().getBackground().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
                        toast.show();

                        setListAdapter(rssAdaptor);
                }

                // storyCount keeps the number shown after filtering, or "0" when none remain.
                if (storyList != null && storyList.size() > 0) {
                    storyCount = Integer.toString(storyList.size());
                    // Set rss adapter.
                    setListAdapter(rssAdaptor);
                } else {
                    storyCount = "0";
                }


                // Stores the first story as the newest one only for an unfiltered newest-stories
                // load, in a package name without "news", where that story does not format as
                // "Just now". The first story here is in arrival order, since the sort runs later.
                if(!MainActivity.packageName.contains("news") && searchStr == "" &&
                        storyList != null && storyList.size() > 0 && storyList.get(0) != null &&
                        storyList.get(0).date != null &&
                        !SharedService.formatDate(storyList.get(0).date, "EE, dd MMM yyyy HH:mm:ss z").equals("Just now")
                        && searchStr == "" && !isFollowingSearch && isAllNewestStories) {


                    // Only when the current subject is the app's own subject, so other subject
                    // views do not overwrite it.
                    if(MainActivity.subject != null && getActivity() != null && MainActivity.subject.equals(getResources().getString(R.string.app_subject))) {
                        MainActivity.updateNewestStoryDb(storyList.get(0));
                    }
                }


                // Hide loader, done downloading and displaying story items...
                swipeLayout.setRefreshing(false);

                isLoading = false;

                // Hides the progress bar after about 500 ms, and stops the spinner again.
                CountDownTimer timer = new CountDownTimer(500, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        progressBar.setVisibility(View.GONE);
                        swipeLayout.setRefreshing(false);
                    }
                };
                timer.start();
                try {
                    // Sorts the list the adapter already shows, in place, using CustomComparator;
                    // a comparator failure is logged and leaves the order as it stands.
                    Collections.sort(storyList, new CustomComparator());
                } catch (Exception e){
                    Log.e("Collections sort","error: ",e);
                }

                // Resets the search, follow and filter state so the next load, such as a pull to
                // refresh, fetches unfiltered stories.
                searchStr = "";
                followedPlayersFromPrefs = null;
                isFollowingSearch = false;
            }
            super.onPostExecute(avoid);
        }
    }

    /**
     * Fetches one feed and parses it with RSSParser into the given list, the calling task's own
     * list. Any failure, including a bad URL, a network error or bad XML, is logged and leaves the
     * list as the parser left it. A null URL does nothing.
     */
    private void getRssFeed(String rssString, ArrayList<RSSItem> storyList){
        try {

            if (rssString != null) {
                Log.e("NewsFragment#", "getting feed: " + rssString);
                URL url = new URL(rssString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                // Keep external entities out of feed parsing
                try {
                    // Each feature is set on its own; a reader without support logs the error and
                    // parsing still goes ahead.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    Log.e("NewsFragment#", "entity features unsupported", e);
                }

                /* Create a new ContentHandler and apply it to the XML-Reader*/
                RSSParser rssXMLParser = new RSSParser(storyList);
                xr.setContentHandler(rssXMLParser);

                /* Parse the xml-data from our URL, on the connection opened above, which is then
                 * closed. */
                try {
                    // The stream is parsed before the response code is read, so the code is logged
                    // only for a parse that completed; disconnect runs either way.
                    xr.parse(new InputSource(urlConnection.getInputStream()));
                    Log.e("RSS call response code", ": "+ urlConnection.getResponseCode());
                } finally {
                    urlConnection.disconnect();
                }
            }

        } catch (Exception e) {
            Log.e("Error getting: "+rssString, "Exception: ", e);
            e.printStackTrace();
        }
    }


    public static String getSource(String link) {
        if(link == null) {
            return "";
        }
        link = link.replaceAll("[\\\t|\\\n|\\\r]","");
        String src = "";
        String domainSuffix = ".net";

        // This host is mapped to a fixed name, since its links do not carry the source's domain.
        if(link.contains("api.follow.it")){
            return "thehockeywriters.com";
        }

        try {

            // Any ".net" anywhere in the link picks that suffix; otherwise ".org" if present, and
            // ".com" as the fallback.
            if(!link.contains(".net")){
                if(link.contains(".org")){
                    domainSuffix = ".org";
                } else {
                    domainSuffix = ".com";
                }
            }

            // Weird cases, hacky work arounds
            if(link.contains("https://www.bbc.co.uk")) {
                domainSuffix = ".co.uk";
            }
            // If the suffix is missing, indexOf gives -1 and substrEnd becomes the suffix length
            // minus 1, such as 3 for ".com"; the substring below then throws, is logged, and src
            // stays "".
            int substrEnd = link.indexOf(domainSuffix) + domainSuffix.length();

            if(link.contains("feedproxy.google.com") || link == null) {
                src = "";
            } else if(link.substring(link.indexOf('/') + 2, substrEnd).startsWith("subscribers")){
                src = link.substring(link.indexOf('/') + 2, substrEnd).substring(12);
            } else {
                src = link.substring(link.indexOf('/') + 2, substrEnd);
            }
        } catch(Exception e){
            Log.e("String id,","out bounds",e);
        }

        // The removals use replaceAll, so their arguments are regular expressions in which '.'
        // matches any character.
        src = src.replaceAll("[\\\t|\\\n|\\\r]","");
        src = src.replaceAll("www.","");
        return src.replaceAll("feeds.","");
    }

}
