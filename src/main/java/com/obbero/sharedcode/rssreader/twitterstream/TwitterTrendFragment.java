/*
 * Shows a list of trending topics for one location, fetched from the Twitter trends endpoint, and
 * reloads it when the fragment resumes or the user swipes down. loadTweets picks the subject's
 * feed array and, if a network is connected, starts a LoadTweets task. That task's background step
 * gets a bearer token once and caches it in TwitterFragment.authObj, downloads the trends JSON and
 * parses it into the static twitterList. Its main-thread step then drops trends without a tweet
 * volume, sorts the rest and installs the adapter. The static progress bar and swipe layout are
 * shared with the static updateProgress, which the task calls to drive and end the refresh
 * indicator.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("ALL")
public class TwitterTrendFragment extends ListFragment {
    /**
     * Static, so it outlives the fragment instance; onPreExecute clears it to null before each
     * load and jsonToTwitter fills it again.
     */
    public static ArrayList<Trend> twitterList;
    /**
     * Static so that the static updateProgress can reach the views from the most recent
     * onCreateView.
     */
    static ProgressBar tweetProgressBar;
    private static SwipeRefreshLayout swipeLayout;
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.twitter_trend_list_view, container, false);
        tweetProgressBar = v.findViewById(R.id.tweetProgressBar);
        swipeLayout = v.findViewById(R.id.twitter_trend_swipe_container);
        // A pull-down gesture runs the same load path as onResume.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTweets();
            }

        });
        return v;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void setUserVisibleHint(boolean visible) {
        // When the page becomes visible while a load is still running (bar shown and not yet at
        // its maximum), the swipe spinner is switched back on so the refresh stays visible.
        if (visible) {
            if (getActivity() != null){
                getActivity().setTitle("Trending");
            }
            if (tweetProgressBar != null) {
                if (tweetProgressBar.getVisibility() == View.VISIBLE && tweetProgressBar.getProgress() < tweetProgressBar.getMax()) {
                    swipeLayout.setRefreshing(true);
                }
            }
        }
        super.setUserVisibleHint(visible);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads tweets when the app resumes.
        loadTweets();
        // Set after the load starts; updateProgress switches it off when the task reports its last
        // step.
        swipeLayout.setRefreshing(true);
    }

    /**
     * Updates the progress bar
     *
     * @param iterator iteration of the array
     * @param arrLen   length of the array
     */
    public static void updateProgress(final int iterator, final int arrLen) {
        // The views belong to the main thread, so a call from doInBackground is handed to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    updateProgress(iterator, arrLen);
                }
            });
            return;
        }
        // The first call (iterator 0) sets up a determinate bar with maximum arrLen and progress
        // 1; later calls set progress to iterator + 1, so index k of n shows k+1 of n.
        if (iterator == 0) {
            if (tweetProgressBar != null) {
                tweetProgressBar.setVisibility(View.VISIBLE);
                tweetProgressBar.getProgressDrawable().setColorFilter
                        (Color.parseColor("#108786"), PorterDuff.Mode.SRC_IN);
                tweetProgressBar.setIndeterminate(false);
                tweetProgressBar.setProgress(1);
                tweetProgressBar.setMax(arrLen);
            }
        } else {
            if (tweetProgressBar != null) tweetProgressBar.setProgress(iterator + 1);
        }
        // The end is detected either from the last index (iterator + 1 == arrLen) or from a call
        // that passes arrLen itself, as doInBackground does; e.g. with iterations 1, the opening
        // call (0,1) already matches 0 + 1 == 1, and the closing call (1,1) matches again.
        if (iterator + 1 == arrLen || iterator == arrLen) {
            swipeLayout.setRefreshing(false);
            // Waits briefly to ensure other threads aren't still updating.
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper, a Looper thread, where CountDownTimer must be created.
            handler.post(new Runnable() {
                public void run() {
                    // With a 500 ms span and an empty onTick, the timer only delays hiding the bar
                    // by half a second.
                    new CountDownTimer(500, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // Reads the static field when the timer finishes, so it hides
                            // whichever bar is current at that moment.
                            tweetProgressBar.setVisibility(View.GONE);
                        }

                    }.start();
                }
            });


        }
    }

    /**
     * Resolves the array resource named <subject>_twitter_feeds by name at run time and stores it
     * in MainActivity.twitterFeedArr, which doInBackground reads. For example, subject "news"
     * looks up the array news_twitter_feeds.
     */
    private void loadTweets(){
        // Gets correct twitter feed for subject
        if (getActivity() != null) {
            Resources resources = getResources();
            String resourceName = MainActivity.subject + "_twitter_feeds";
            int resourceId = resources.getIdentifier(resourceName, "array", getActivity().getPackageName());
            MainActivity.twitterFeedArr = resources.getStringArray(resourceId);
        }

        // Checks for network connection
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no connected network no task is started, so the list keeps its previous adapter.
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            new LoadTweets().execute();
        }
    }

    /**
     * An inner, non-static class, so it can call the fragment's getResources, getActivity and
     * setListAdapter.
     */
    public class LoadTweets extends AsyncTask<String, Void, String> {
        ProgressBar progress;
        TwitterTrendListAdaptor twitterListAdaptor;
        /**
         * Token endpoint for application-only authentication with the client-credentials grant
         * sent in getTweets.
         */
        static final String TwitterTokenURL = "https://api.twitter.com/oauth2/token";

        @Override
        protected void onPreExecute() {
            // Cleared so that jsonToTwitter replaces the previous run's trends instead of
            // appending to them.
            twitterList = null;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            int iterations = 0;
            // Apps whose package name contains com.obbero.whatstrending get a bar of one step; the
            // others get one step per configured feed, although only the first feed entry is
            // passed to the request below.
            if(!MainActivity.packageName.contains("com.obbero.whatstrending")){
                iterations = MainActivity.twitterFeedArr.length;
            } else {
                iterations = 1;
            }
            updateProgress(0, iterations);
            //Twitter Implementation.
            String tempRes = getTweets(MainActivity.twitterFeedArr[0]);
            // Assigned here on the background thread and read in onPostExecute on the main thread
            // after the task completes.
            twitterList = jsonToTwitter(tempRes, MainActivity.twitterFeedArr[0]);
            // The one request is done, whatever maximum the bar was given: this ends the refresh.
            updateProgress(iterations, iterations);
            return tempRes;
        }

        @Override
        protected void onPostExecute(String result) {
            //Twitter Implementation.
            if (twitterList != null) {
                // Stepping i back after each removal keeps the loop from skipping the element that
                // shifts into the freed slot; e.g. in [a(null), b(null), c(5)], both a and b are
                // removed and c stays.
                for (int i = 0; i < twitterList.size(); i++) {
                    if (twitterList.get(i).getTweet_volume() == null){
                        twitterList.remove(twitterList.get(i));
                        i -= 1;
                    }
                }
                // Sorting comes after the filter, so the comparator only sees trends that have a
                // tweet volume.
                Collections.sort(twitterList, new TrendingTweetComparator());

                // The adaptor's getView inflates its own row layout, so R.layout.tweet only
                // reaches the ArrayAdapter constructor.
                twitterListAdaptor = new TwitterTrendListAdaptor(getActivity(), R.layout.tweet, twitterList);
                setListAdapter(twitterListAdaptor);

                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        }

        /**
         *
         * @param tempRes twitter json response string
         * @param qry query parameter
         * @return list of trends
         */
        private ArrayList<Trend> jsonToTwitter(String tempRes, String qry) {
            try {
                // The body is parsed as a JSON array of responses, and only the first element's
                // trends are used. When getTweets returned null, Gson yields null here, so
                // twitterList stays null and onPostExecute does nothing.
                TwitterTrendingRes[] res = new Gson().fromJson(tempRes, TwitterTrendingRes[].class);
                if (res != null) {
                    ArrayList<Trend> tempList = res[0].getTrends();
                    if (tempList != null) {
                        // adds tweets to list
                        if (twitterList != null && twitterList.size() != 0) {
                            twitterList.addAll(tempList);
                        }else{
                            twitterList = tempList;
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return twitterList;
        }

        /**
         *
         * @param tempRes twitter json response string
         * @return authentication object
         */
        private Authenticated jsonToAuthenticated(String tempRes) {
            // A null or empty response leaves the cached token untouched, so the method returns
            // the existing authObj, which is null after a failed first attempt.
            if ((tempRes != null) && (tempRes.length() > 0)) {
                try {
                    TwitterFragment.authObj = new Gson().fromJson(tempRes, Authenticated.class);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return TwitterFragment.authObj;
        }

        /**
         *
         * @param getFrom getting tweets as query
         */
        private String getTweets(String getFrom) {
            // Authenticates twitter. This calls the token endpoint
            String tweetsResponseStr = null;
            // A token is requested only when none is cached in TwitterFragment.authObj, so it is
            // shared with that fragment and reused across loads.
            if (TwitterFragment.authObj == null) {
                Log.e("authent", "trend");
                HttpURLConnection tokenConnection = null;
                String authenticatedResponseStr = null;
                try {
                    //creation of base64 encoded credentials
                    String credentials = URLEncoder.encode(getResources().getString(R.string.twitter_key), "UTF-8")
                            + ":" + URLEncoder.encode(getResources().getString(R.string.twitter_secret), "UTF-8");
                    String combinedKeysDataBase64Encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    tokenConnection = (HttpURLConnection) new URL(TwitterTokenURL).openConnection();
                    tokenConnection.setDoOutput(true);
                    tokenConnection.setDoInput(true);
                    tokenConnection.setRequestMethod("POST");
                    tokenConnection.setRequestProperty("Authorization", "Basic " + combinedKeysDataBase64Encoded);
                    tokenConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    DataOutputStream wr = new DataOutputStream(tokenConnection.getOutputStream());
                    // Form body required by the client-credentials grant.
                    wr.writeBytes("grant_type=client_credentials");
                    wr.flush();
                    wr.close();
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(tokenConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufferReader.readLine()) != null) {
                        sb.append(line);
                    }
                    authenticatedResponseStr = sb.toString();
                } catch (Exception e) {
                    Log.e("Exception getTweets", "message: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (tokenConnection != null) {
                        tokenConnection.disconnect();
                    }
                }

                // Converts the string to an object
                TwitterFragment.authObj = jsonToAuthenticated(authenticatedResponseStr);
            }
            Log.e("hashdfhgdf", "auth: " + TwitterFragment.authObj);
            // Only a token whose token_type is exactly "bearer" is used; otherwise the method
            // returns null.
            if (TwitterFragment.authObj != null && TwitterFragment.authObj.token_type != null && TwitterFragment.authObj.token_type.equals("bearer")) {
                HttpURLConnection hashTagConnection = null;
                try {
                    // The place id comes from MainActivity.locationMap, looked up with the
                    // currently selected locationPos.
                    hashTagConnection = (HttpURLConnection) new URL("https://api.twitter.com/1.1/trends/place.json?id=" + MainActivity.locationMap.get(MainActivity.locationPos)).openConnection();
                    hashTagConnection.setRequestMethod("GET");
                    hashTagConnection.setRequestProperty("Content-Type", "application/json");
                    hashTagConnection.setRequestProperty("Authorization", "Bearer " + TwitterFragment.authObj.access_token);
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(hashTagConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufferReader.readLine()) != null) {
                        sb.append(line);
                    }
                    tweetsResponseStr = sb.toString();
                    Log.e("tweetsResponseStr", tweetsResponseStr);
                } catch (Exception e) {
                    Log.e("exception: ", "message: " + e.getMessage());
                } finally {
                    if (hashTagConnection != null) {
                        hashTagConnection.disconnect();
                    }
                }
                return tweetsResponseStr;
            } else {
                Log.e("Error loading tweets", "auth null");
            }
            return tweetsResponseStr;
        }
    }
}
