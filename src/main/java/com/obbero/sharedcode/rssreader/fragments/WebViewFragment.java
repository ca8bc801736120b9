/*
 * Shows one web page inside a WebView, taking its URL from the static feed field, with a follow
 * button and a notifications switch for the static subject. setFeed and setSubject must be set
 * before the fragment's views are created, because onCreateView and onActivityCreated read those
 * fields. The static isRegularWebClient flag picks the page client for a single load and is then
 * reset. Follow state lives in FollowingFragment's shared lists and saved preferences, and the
 * switch state comes from one read of the followersById node. From the second resume on, the page
 * closes itself with a back press unless MainActivity reports that an interstitial was just
 * dismissed.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.schema.FollowedItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.apache.commons.lang3.text.WordUtils;

public class WebViewFragment extends Fragment {

    /**
     * Static, so every instance shares the URL most recently passed to setFeed.
     */
    private static String feed;
    public static String subject;
    private ProgressBar progressBar;
    SwitchCompat notificationsSwitch;
    Button followBtn;
    RelativeLayout webviewActions;

    /**
     * True only until the first onResume, which lets that first resume skip the automatic back
     * press.
     */
    private boolean isInitLoad = true;

    /**
     * Read and then reset to false in onActivityCreated, so a true value applies to the next page
     * only; it turns on JavaScript and selects the WebViewClient branch.
     */
    public static boolean isRegularWebClient = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_fragment, container, false);

        webviewActions = view.findViewById(R.id.webviewActions);
        progressBar = view.findViewById(R.id.progressBar);

        Log.e("WebView link: ", ": " + getFeed());
        getActivity().setTitle("");
        MainActivity.isInitialLoad = true;
        getActivity().invalidateOptionsMenu();

        if (subject != null) {
            // These views belong to the activity, not to this fragment's layout, so they are found
            // through getActivity.
            notificationsSwitch = getActivity().findViewById(R.id.notificationsSwitch);
            TextView tvTitle = getActivity().findViewById(R.id.subject);
            tvTitle.setText(WordUtils.capitalize(subject));

            DatabaseReference followersDb = FirebaseDatabase.getInstance().getReference("followersById");

            if (subject != null) {
                followersDb.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Without a message id there is nothing to look up, so the switch keeps
                        // its state and gets no listener.
                        if (MainActivity.firebaseMessageId != null) {

                            // Firebase keys cannot contain ".", so the subject is stored with each
                            // "." replaced by "&". For example, "example.com" is read from
                            // followersById/<message id>/example&com, and the switch is on when
                            // that node holds any value.
                            Object res = subject != null
                                    ? dataSnapshot.child(MainActivity.firebaseMessageId).child(subject.replace(".", "&")).getValue()
                                    : false;

                            // The state is set before the listener is attached, so loading it does
                            // not write back through updateFollowingDb.
                            notificationsSwitch.setChecked(res != null);
                            // Every change is sent to updateFollowingDb. Turning the switch on
                            // also follows the subject locally when it is not yet followed;
                            // turning it off leaves the local follow state as it is.
                            notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    MainActivity.updateFollowingDb(isChecked, subject);
                                    if (isChecked && !FollowingFragment.followingALFromPrefs.contains(subject)) {
                                        FollowedItem item = new FollowedItem(subject, true);
                                        FollowingFragment.followingItemsLst.add(item);
                                        FollowingFragment.followingALFromPrefs.add(subject);
                                        FollowingFragment.saveFollowingPreferences(getActivity());
                                        followBtn.setText("Unfollow");
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e("UpdateStoriesDB#", databaseError.toString());
                    }
                });
            }
        }

        followBtn = getActivity().findViewById(R.id.followBtn);
        // Without a subject the switch is looked up here, as the follow button's unfollow turns
        // it off.
        notificationsSwitch = getActivity().findViewById(R.id.notificationsSwitch);

        if (FollowingFragment.followingALFromPrefs.contains(subject)) {
            followBtn.setText("Unfollow");
        }

        // The label reflects whether the subject is in the saved follow list.
        followBtn.setText(!FollowingFragment.followingALFromPrefs.contains(subject) ? "Follow" : "Unfollow");

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unfollowing also turns the switch off, which, once its listener is attached,
                // sends false to updateFollowingDb.
                if (FollowingFragment.followingALFromPrefs.contains(subject)) {
                    FollowingFragment.followingALFromPrefs.remove(subject);
                    Toast.makeText(getActivity(), "You are no longer following: " + WordUtils.capitalize(subject), Toast.LENGTH_LONG).show();
                    notificationsSwitch.setChecked(false);
                } else {
                    FollowingFragment.followingALFromPrefs.add(subject);
                    Toast.makeText(getActivity(), "You are now following: " + WordUtils.capitalize(subject), Toast.LENGTH_LONG).show();
                }

                // The label flips from its current text rather than being recomputed from the
                // list, and the list is then saved.
                followBtn.setText("Follow".contentEquals(followBtn.getText()) ? "Unfollow" : "Follow");
                FollowingFragment.saveFollowingPreferences(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webview = this.getView().findViewById(R.id.web_view);
        // JavaScript is on only for the regular client.
        webview.getSettings().setJavaScriptEnabled(isRegularWebClient);

        if (isRegularWebClient) {
            // This client shows the bar at full on page start, hides it on finish and toasts load
            // errors. Returning false from shouldOverrideUrlLoading keeps link taps inside this
            // WebView.
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("Load error code: " + errorCode + " desc:", description);
                    Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progressBar.getMax());
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
        } else {
            // No WebViewClient is set in this branch, so link taps leave the WebView for the
            // system to handle. The bar follows load progress, reappearing below 100 and hiding at
            // 100.
            webview.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }

                    progressBar.setProgress(progress);
                    if(progress == 100) {
                        progressBar.setVisibility(View.GONE );
                    }
                }
            });
        }

        // Cleared after use, so the next page opens with the chrome client unless the flag is set
        // again.
        isRegularWebClient = false;

        // Later settings override earlier ones: zoom ends up supported, and built-in zoom controls
        // end up on, the latter being set after loadUrl starts.
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // Loads whatever setFeed stored, the same value that onCreateView logs.
        webview.loadUrl(getFeed());
        webview.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    public void onResume() {
        // On any resume after the first, go back unless an interstitial was just dismissed
        if (!isInitLoad) {
            // The 50 ms timer defers the check a little. It reads
            // MainActivity.isInterstitialDismiss only then and always clears it afterwards, so one
            // dismissal spares only one resume.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    new CountDownTimer(50, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if (!MainActivity.isInterstitialDismiss) {
                                getActivity().onBackPressed();
                            }
                            MainActivity.isInterstitialDismiss = false;
                        }
                    }.start();
                }
            });
        }

        isInitLoad = false;

        // This check runs before the posted timer clears isInterstitialDismiss, so it sees the
        // flag as the resume found it. Progress reaches 100 when the chrome client finishes
        // loading, or when the regular client fills the bar on page start and the bar's maximum is
        // 100.
        if ((progressBar.getProgress() == 100) && !MainActivity.isInterstitialDismiss) {
            MainActivity.carouselPager.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    public static String getFeed() {
        return feed;
    }

    /**
     * Stores the URL for the next onActivityCreated to load; every instance shares it.
     */
    public static void setFeed(String feed) {
        WebViewFragment.feed = feed;
    }

    /**
     * Sets the subject that the next onCreateView uses for the title, switch and follow button; a
     * null subject skips the title and switch lookup.
     */
    public static void setSubject(String subject) {
        WebViewFragment.subject = subject;
    }
}
