/*
 * Shows the most popular US YouTube videos as a list that loads on resume and on swipe-to-refresh.
 * loadVideos checks for a network connection and starts a LoadTweets task. In the background the
 * task fetches the JSON over HTTP and parses it with Gson into the static youTubeList, and
 * onPostExecute then puts a YouTubeListAdaptor on the list. The task reports through the static
 * updateProgress, which moves to the main thread and ends the spinner once the count reaches the
 * total. The list and the two views are static, so every instance shares them and they point at
 * the views made by the latest onCreateView.
 */
package youtube;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class YouTubeFragment extends ListFragment {
    /**
     * Cleared in onPreExecute, set on the worker thread in doInBackground and read on the main
     * thread in onPostExecute. It stays null when the request or the parse fails.
     */
    public static ArrayList<Video> youTubeList;
    /**
     * Static so that the static updateProgress can reach it. It is null until onCreateView has
     * run.
     */
    static ProgressBar progressBar;
    private static SwipeRefreshLayout swipeLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.youtube_list_view, container, false);
        // Progress bar
        progressBar = v.findViewById(R.id.tweetProgressBar);
        // Set swipe to refresh view
        swipeLayout = v.findViewById(R.id.twitter_trend_swipe_container);
        // Each swipe starts another load with a new task.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // When the page becomes visible, the spinner comes back if the bar is still shown with
        // progress below its max, which means a load still looks unfinished.
        if (visible) {
            // Set title
            if (getActivity() != null) {
                getActivity().setTitle("YouTube Trending");
            }
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE && progressBar.getProgress() < progressBar.getMax()) {
                    swipeLayout.setRefreshing(true);
                }
            }
        }
        super.setUserVisibleHint(visible);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads. The spinner is shown at once and cleared later by updateProgress.
        loadVideos();
        swipeLayout.setRefreshing(true);
    }

    /**
     * Called from the worker thread with the number of feeds read so far and the total number.
     */
    public static void updateProgress(final int readCount, final int total) {
        // The views belong to the main thread, so a call from doInBackground is handed to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    updateProgress(readCount, total);
                }
            });
            return;
        }
        // The bar is set to 1 of 1, so it shows full on every call whatever readCount is.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#108786"), PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(1);
            progressBar.setMax(1);
        }
        // True for the last step and the one before it. With total 1, the first call (0, 1)
        // already passes because 0 + 1 == 1. With total 3, the call (0, 3) fails and the call (3,
        // 3) passes.
        if (readCount + 1 == total || readCount == total) {
            swipeLayout.setRefreshing(false);
            // CountDownTimer needs a Looper thread, so it is started from a post to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    // With a 500 ms run and a 1000 ms interval no tick happens, so the bar hides
                    // after about half a second.
                    new CountDownTimer(500, 1000) {
                        public void onTick(long millisUntilFinished) {/* nothing to do */}

                        public void onFinish() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }.start();

                }
            });
        }
    }

    private void loadVideos() {
        // Looks up the string array named by subject + "_twitter_feeds". getIdentifier returns 0
        // when no such array exists, and getStringArray then throws, so every subject needs that
        // array.
        MainActivity.twitterFeedArr = getResources().getStringArray(getResources().getIdentifier(MainActivity.subject + "_twitter_feeds", "array", getActivity().getPackageName()));
        // Only load when a network connection is available
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Without a connection no task starts and the list keeps what it showed before.
        if (networkInfo != null && networkInfo.isConnected()) {
            new LoadTweets().execute();
        }

    }

    /**
     * Each run replaces the shared list and then the list adapter.
     */
    public class LoadTweets extends AsyncTask<String, Void, String> {
        ProgressBar progress;
        YouTubeListAdaptor youTubeAdaptor;

        @Override
        protected void onPreExecute() {
            // Clearing the list first means a failed request or parse leaves it null, and
            // onPostExecute then keeps the old adapter.
            youTubeList = null;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // The length only drives the progress calls. It is 1 when the package name contains
            // the fixed name, and otherwise it is the number of feed entries.
            int length = MainActivity.packageName.contains("com.example.whatstrending")
                    ? 1 : MainActivity.twitterFeedArr.length;
            updateProgress(0, length);

            String videosStr = getVideos(MainActivity.twitterFeedArr[0]);
            // The one request is done, whatever total was given above: this ends the refresh.
            updateProgress(length, length);
            try {
                Log.e("api response",":  "+ videosStr);
                // Gson returns null for a null body, so a failed request leaves youTubeList null.
                VideoArr videoArr = new Gson().fromJson(videosStr, VideoArr.class);
                if (videoArr != null) {
                        // The cast relies on Gson building List fields as ArrayList.
                        youTubeList = (ArrayList<Video>) videoArr.getVideos();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return videosStr;
        }

        @Override
        protected void onPostExecute(String tweets) {
            // Create list view and adapter
            if (youTubeList != null) {
                for (int i = 0; i < youTubeList.size(); i++) {
                    Log.e("asdfl",":" + youTubeList.get(i).id);
                }
                youTubeAdaptor = new YouTubeListAdaptor(getActivity(), R.layout.tweet, youTubeList);
                setListAdapter(youTubeAdaptor);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Reads the whole response body and returns it, or returns null after any failure. The
         * request asks for the most popular chart in the US region, with the id, statistics and
         * snippet parts, for up to 50 videos.
         */
        private String getVideos(String urlStr) {
            HttpURLConnection con = null;
            String result = null;
            StringBuilder sb = new StringBuilder();
            String line;
            try {
               //TODO: add YouTube API key
                con = (HttpURLConnection) new URL("https://www.googleapis.com/youtube/v3/videos?chart=mostPopular&regionCode=US&key=*YOUTUBE_API_KEY*&part=id%2Cstatistics%2Csnippet&maxResults=50")
                        .openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-Type", "application/json");
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                // Lines are joined with no separator, which still gives valid JSON.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                Log.e("tweetsResponseStr", result);
            } catch (Exception ex) {
                Log.e("API exception", ex.getMessage());
                ex.printStackTrace();
            } finally {
                con.disconnect();
            }
            return result;
        }

    }

}
