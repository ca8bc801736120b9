/*
 * Shows a pull-to-refresh list of tweets: either the timelines of the accounts listed for
 * MainActivity.subject, or a popular-tweet search for the text in the search box. onResume, a
 * swipe, an editor action and the clear button all call loadTweets, which checks connectivity and
 * starts a LoadTweets task. The task fetches each feed in turn on a background thread, parses it
 * with Gson into the static twitterList and reports progress through updateProgress, which sorts
 * timelines at the last feed. onPostExecute then sets a TwitterListAdaptor over that load's list.
 * Much of the state is static, so every instance shares the same list, widgets and flags.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.schema.UrlObj;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class TwitterFragment extends ListFragment {

    /**
     * Collects the tweets of the running load; doInBackground resets it, and at the last timeline
     * feed it is sorted in place.
     */
    public static Twitter twitterList;
    public static Authenticated authObj;
    /**
     * Set by loadTweets from whether the search box has text; it picks the search or timeline path
     * in fetching, parsing and progress.
     */
    static boolean isSearch;
    private static SwipeRefreshLayout swipeLayout;
    static ProgressBar tweetProgressBar;
    /**
     * Static, so the most recently constructed or created fragment's type wins; it becomes the
     * activity title, and the search path also requires it to be non-null.
     */
    public static String fragmentType;
    public static AutoCompleteTextView actvSearch;
    /**
     * Reset to the feed count in onResume and decremented once per finished load, not once per
     * feed; it is only logged.
     */
    int feedSize;
    public Context context;

    public TwitterFragment() {
        super();
    }

    public TwitterFragment(String feedType) {
        super();
        fragmentType = feedType;
    }

    public final static TwitterFragment newInstance(String feedtype) {
        TwitterFragment fragment = new TwitterFragment(feedtype);
        // The bundle keeps the feed type as well, and onCreateView sets the static field from it,
        // so a fragment that the system recreates through the no-arg constructor gets its type.
        Bundle bundle = new Bundle(2);
        bundle.putString("feedType", feedtype);
        fragment.setArguments(bundle);
        return fragment;
    }

    public class LoadTweets extends AsyncTask<String, Void, String> {

        ProgressBar progress;
        TwitterListAdaptor twitterListAdaptor;
        // This load's tweets, for onPostExecute; twitterList may belong to the next load by then.
        Twitter loaded;

        @Override
        protected String doInBackground(String... arg0) {

            String result = "";
            // Each load starts from an empty list. Loads run one after another, so clearing it
            // here never empties a load that is still fetching.
            twitterList = null;

            // Search makes one request; the empty account name isn't used in the search URL, and
            // updateProgress(1, 1) meets the completion test at once.
            if (isSearch) {
                result = getTweets("");
                jsonToTweets(result, "Top tweets");
                updateProgress(1, 1);

            } else {
                // Requests each account in order. With 3 feeds the calls are updateProgress(0, 3),
                // (1, 3) and (2, 3); at the last one 2 + 1 == 3, so the list is sorted and the bar
                // is hidden.
                for (int i = 0; i < MainActivity.twitterFeedArr.length; i++) {
                    result = getTweets(MainActivity.twitterFeedArr[i]);

                    Log.e("Twitter API res", ": " + result);
                    jsonToTweets(result, MainActivity.twitterFeedArr[i]);
                    updateProgress(i, MainActivity.twitterFeedArr.length);

                }
            }
            // Only the last response is returned. onPostExecute reads this load's list instead.
            loaded = twitterList;
            return result;
        }

        private void jsonToTweets(String result, String feedName) {

            try {

                Gson gson = new Gson();

                ArrayList<Tweet> jsonArr = null;

                // A search answer is an object holding a "statuses" array, while a timeline answer
                // is a bare array.
                if (fragmentType != null && isSearch) {

                    Statuses searchResponse = gson.fromJson(result, Statuses.class);

                    jsonArr = searchResponse.statuses;

                } else

                    jsonArr = gson.fromJson(result, Twitter.class);
                // A tweet with no user or no entities throws here, and the catch below then drops
                // this whole feed, because the list is merged only after the loop.
                for (Tweet twtObj : jsonArr) {

                    if (twtObj.getTwitterUser() != null)
                        twtObj.setImageUrl(twtObj.twitterUser.getImageUrl());

                    twtObj.setAuthor(twtObj.getTwitterUser()
                            .getScreen_name());

                    // Each URL entity overwrites the link, so the tweet keeps its last URL.
                    for (UrlObj urlObj : twtObj.twitterEntity.urlArr) {
                        twtObj.setLink(urlObj.url);

                    }

                }

                // The first non-empty feed becomes twitterList itself and later feeds are appended
                // to it. The cast holds on both paths, because Statuses.statuses is declared as
                // Twitter.
                if (twitterList == null || twitterList.size() == 0)
                    twitterList = (Twitter) jsonArr;
                else
                    twitterList.addAll(jsonArr);

                Log.e("TweetLst ", "size "
                        + twitterList.size());


            } catch (Error | RuntimeException e) {
                // A failed request (null) or an unexpected answer adds nothing for this feed.
                Log.e("Err jsonToTweets", "Err: ", e);
            }

        }

        @Override
        protected void onPostExecute(String contents) {

            feedSize = feedSize - 1;
            // If every feed failed, loaded is null and the adapter set by the previous load stays.
            if (loaded != null) {

                Log.e("feedSize", " " + feedSize);
                twitterListAdaptor = new TwitterListAdaptor(getActivity(),
                        R.layout.tweet, loaded);
                setListAdapter(twitterListAdaptor);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns the whole response body, its lines joined without newlines, or null on any
         * exception, including an HTTP error status that makes getInputStream throw.
         */
        private String getTweets(String twitterFeedStr) {
            String result = null;

            String request = null;
            URL url;
            HttpURLConnection connection = null;
            BufferedReader reader;

            try {

                // An empty search box becomes one space so the query is never empty. The text is
                // URL-encoded, so '#', '&', '+' and spaces reach the search as typed.
                String searchText = actvSearch.getText().toString().equals("") ? " " : actvSearch.getText().toString();

                // In packages whose name contains "rssreader", a box holding one space searches a
                // fixed phrase instead. An empty box never reaches the search URL, because
                // loadTweets then chooses timelines.
                if (searchText.equals(" ") && MainActivity.packageName.contains("rssreader")) {
                    searchText = "fantasy football";
                }
                searchText = URLEncoder.encode(searchText, "UTF-8");
                // The search asks for up to 50 popular English tweets without retweets; a timeline
                // excludes replies and retweets and appends the account name as given.
                if (fragmentType != null && isSearch) {

                    request = "https://api.twitter.com/1.1/search/tweets.json?q="
                            + searchText
                            + "+-filter:retweets&result_type=popular&lang=en&count=50";
                } else
                    request = "https://api.twitter.com/1.1/statuses/user_timeline.json?exclude_replies=true&include_rts=false&screen_name="
                            + twitterFeedStr;

                url = new URL(request);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization",
                        "Bearer YOUR_BEARER_TOKEN");

                reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();

            } catch (Exception e) {
                Log.e("APIexception: ", "message: ", e);

            } finally {
                // Disconnecting in finally releases the connection after success and after failure
                // alike.
                if (connection != null)
                    connection.disconnect();

            }
            return result;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.twitter_list_view,
                container, false);
        // The bundled feed type replaces the static one, and the static value is kept when the key
        // is absent.
        fragmentType = getArguments().getString("feedType", fragmentType);

        tweetProgressBar = v.findViewById(R.id.tweetProgressBar);
        tweetProgressBar.getProgressDrawable().setColorFilter(Color.parseColor("#108786"), PorterDuff.Mode.SRC_IN);

        actvSearch = v.findViewById(R.id.twitterActvSearch);

        // Loads only when the action comes with a KeyEvent, so an IME action that passes a null
        // event does nothing. Returning false leaves the action to default handling.
        actvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {
                if (event != null) {
                    if (getActivity() != null) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(actvSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        actvSearch.setCursorVisible(false);
                        actvSearch.dismissDropDown();

                        loadTweets();
                    }
                }
                return false;
            }
        });

        swipeLayout = v
                .findViewById(R.id.twitter_swipe_container);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadTweets();

            }
        });

        if (getActivity() != null) {

            // getIdentifier returns 0 when no array is named subject + "_twitter_feeds", and
            // getStringArray(0) then throws Resources.NotFoundException.
            int feedArrId = getResources()
                    .getIdentifier(
                            MainActivity.subject + "_twitter_feeds",
                            "array", getActivity().getPackageName());
            MainActivity.twitterFeedArr = getResources().getStringArray(
                    feedArrId);

        }

        ImageButton clearButton = v.findViewById(R.id.clear_button);

        // Clearing the box makes the next load a timeline load, since isSearch then becomes false.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actvSearch.setText("");
                loadTweets();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a restore the context field is left unset; it is assigned only on a fresh
        // creation.
        if (savedInstanceState != null) {
            return;
        }
        context = getActivity();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the page becomes visible, the feed type becomes the title, and packages containing
        // "newspro" also show the search_tweets view.
        if (isVisibleToUser && getActivity() != null) {

            getActivity().setTitle(fragmentType);

            if (fragmentType != null) {

                if (MainActivity.packageName.contains("newspro"))
                    if (getView() != null)
                        getView().findViewById(R.id.search_tweets).setVisibility(View.VISIBLE);

            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets the counter and starts a fresh load.
        feedSize = MainActivity.twitterFeedArr.length;
        loadTweets();

    }

    public void loadTweets() {

        swipeLayout.setRefreshing(true);
        Log.e("LoadingFeed", "loadTweets");

        // Any text at all, a single space included, counts as a search.
        isSearch = actvSearch.getText().toString().length() > 0;
        Log.e("isSearch", " " + actvSearch.getText().toString().length());


        try {

            if (getActivity() != null) {

                ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    new LoadTweets().execute();

                    if (tweetProgressBar != null) {
                        tweetProgressBar.setVisibility(View.VISIBLE);

                        if (tweetProgressBar.getProgressDrawable() != null)
                            tweetProgressBar.getProgressDrawable().setColorFilter(Color.parseColor("#108786"), PorterDuff.Mode.SRC_IN);

                        tweetProgressBar.setIndeterminate(false);
                        tweetProgressBar.setProgress(1);
                        // The bar's maximum is the feed count for timelines, or 1 for a search.
                        tweetProgressBar.setMax(!isSearch ? MainActivity.twitterFeedArr.length : 1);

                    }

                }
            }

        } catch (Exception e) {

            Log.e("Error gettting tweets", "message: ", e);

        }

    }

    /**
     * Called from the background thread. It completes when currentProgress is max - 1 or max, and
     * it posts to the main looper so the CountDownTimer is created on a thread with a Looper.
     */
    public static void updateProgress(int currentProgress, final int maxProgress) {

        if (isSearch) {
            if (tweetProgressBar != null)
                tweetProgressBar.setProgress(currentProgress);

            if (currentProgress + 1 == maxProgress || currentProgress == maxProgress) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // For a search, the spinner stops on the 250 ms ticks and the bar is
                        // hidden when the 500 ms run ends.
                        new CountDownTimer(500, 250) {

                            @Override
                            public void onFinish() {
                                tweetProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {

                                swipeLayout.setRefreshing(false);

                            }
                        }.start();

                    }
                });

            }

        } else {


            // first feed
            if (currentProgress == 0) {
                // For timelines, the first feed resets the bar to 0 and later feeds set i + 1;
                // with 3 feeds the bar shows 0, 2 and 3.
                if (tweetProgressBar != null) {
                    tweetProgressBar.setVisibility(View.VISIBLE);
                    tweetProgressBar.setIndeterminate(false);
                    tweetProgressBar.setProgress(0);
                    tweetProgressBar.setMax(maxProgress);
                }
            } else if (tweetProgressBar != null) {
                tweetProgressBar.setProgress(currentProgress + 1);
            }


            if (currentProgress + 1 == maxProgress || currentProgress == maxProgress) {

                // Sorting runs on the background thread before onPostExecute sets the adapter,
                // with TweetComparator's order.
                if (!isSearch && twitterList != null)
                    Collections.sort(twitterList, new TweetComparator());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // With a 1000 ms interval inside a 500 ms run, only onFinish matters: it
                        // hides the bar about half a second after the spinner stops.
                        new CountDownTimer(500, 1000) {

                            @Override
                            public void onFinish() {
                                if (tweetProgressBar != null)
                                    tweetProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {


                            }
                        }.start();

                        swipeLayout.setRefreshing(false);
                    }
                });
            }

        }

    }

}
