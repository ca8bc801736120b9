/*
 * Runs the app's main screen: a three-page carousel of feed fragments, a navigation drawer,
 * toolbar spinners that choose category, trending window, sport or location, and banner and
 * interstitial ads. onCreate fills shared static state that the pages, the spinner callbacks and
 * the static update methods read later, so those methods need onCreate to have run first. A
 * spinner change stores its position in a static field and calls notifyDataSetChanged on the
 * carousel adapter, which rebuilds every page from that state. replaceFragment and onBackPressed
 * switch between the carousel and a single detail fragment, and both rebuild the options menu,
 * whose controls depend on the current page and mode. The static update methods write follows, the
 * newest story, and trending and all-time click counts to the Firebase Realtime Database.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.NavDrawerListAdapter;
import com.obbero.sharedcode.rssreader.SpinnerAdapter;
import com.obbero.sharedcode.rssreader.SpinnerItem;
import com.obbero.sharedcode.rssreader.firebase.NewestStory;
import com.obbero.sharedcode.rssreader.rss.RSSItem;
import com.obbero.sharedcode.rssreader.schema.TrendingObj;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterFragment;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterTrendFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.text.WordUtils;

import youtube.YouTubeFragment;

public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    public static DrawerLayout navDrawer;
    public static ListView drawerLV;
    public static View highlight1, highlight2, highlight3;
    public static ViewPager carouselPager;
    public static FragmentPagerAdapter carouselAdapter;
    private String[] navDrawerTitles;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence navDrawerTitle;
    ArrayList<NavDrawerItem> navDrawerAL;
    public static List<String> lstAutoComplete = new ArrayList<>();
    public static String[] subjectsArr;
    public static String packageName, subject;
    public static int sourcesSize;
    public static String lastClicked = "";
    public static MoPubInterstitial mInterstitial;
    /**
     * Built when the class loads, not in onCreate. Ordering by clicks puts the entry with the
     * fewest clicks first, which updateAllTimeDb depends on.
     */
    private static Query allTimeQuery = FirebaseDatabase.getInstance().getReference("allTime").orderByChild("clicks");
    private static DatabaseReference subjectsLstDb = FirebaseDatabase.getInstance().getReference("subjectLst");
    private static DatabaseReference newestStoryDB;
    private static DatabaseReference trendingDb;
    private static DatabaseReference allTimeDb;
    private static DatabaseReference followingDB;
    private static DatabaseReference followersByIdDb;
    public static String firebaseMessageId;
    public static String[] twitterFeedArr;
    public static int sportPos;
    static String websiteUrl;
    static Context context;

    /**
     * Size limit for the all-time list, set in onCreate from the package name.
     */
    public static int TRENDING_COUNT;
    /**
     * The positions are static, so they outlive a rebuilt menu; each new spinner is reset to its
     * stored position instead of its default of 0.
     */
    public static int currentPageIndex = 0, adShowCount = 0, trendingPosition = 0, categoryPos = 0, locationPos = 0;
    public static Map<Integer, String> locationMap;
    public static NavDrawerListAdapter drawerAdapter = null;
    /**
     * isInitialLoad is shared by every toolbar spinner. It is set to true before each menu rebuild
     * so the first selection callback restores the stored position instead of counting as a user
     * choice.
     */
    public static boolean isInitialLoad = true, refreshOnClose, isRatingAsked, isInterstitialDismiss = false;
    public static List<String> hiddenSources = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getApplicationContext().getPackageName();
        // For example, a package name containing "rssreader" keeps the 20 most-clicked all-time
        // entries, and any package without "conservativenews" or "rssreader" keeps 10.
        TRENDING_COUNT = packageName.contains("conservativenews") || packageName.contains("rssreader") ? 20 : 10;

        // The theme has to be set before setContentView inflates the views. Without a saved
        // choice, the manifest theme stays and the adapter's flag is set to light.
        SharedPreferences tPrefs = getSharedPreferences("theme", Context.MODE_PRIVATE);
        if (tPrefs.contains("isDarkTheme")) {
            NavDrawerListAdapter.themeFromPrefs = tPrefs.getBoolean("isDarkTheme", false);
            setTheme(NavDrawerListAdapter.themeFromPrefs ? R.style.DarkTheme : R.style.AppTheme);
        } else
            NavDrawerListAdapter.themeFromPrefs = false;

        context = this;
        followingDB = FirebaseDatabase.getInstance().getReference("followingLst");
        followersByIdDb = FirebaseDatabase.getInstance().getReference("followersById");
        newestStoryDB = FirebaseDatabase.getInstance().getReference("newest").child("story");
        trendingDb = FirebaseDatabase.getInstance().getReference("trendingV2");
        allTimeDb = FirebaseDatabase.getInstance().getReference("allTime");

        // The website entry is added to the drawer only when this one-time read returns a value
        // other than "hide". Firebase delivers the callback on the main thread after onCreate has
        // built navDrawerAL and drawerAdapter. Because the entry is appended after the array
        // items, its position equals the array length, which SlideMenuClickListener checks for.
        FirebaseDatabase.getInstance().getReference("website").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    websiteUrl = dataSnapshot.getValue().toString();
                    Log.e("websiteUrl", websiteUrl);
                    if (websiteUrl != null && !websiteUrl.equals("hide")) {
                        navDrawerAL.add(new NavDrawerItem("Check out our website!", R.drawable.website, false));
                        drawerAdapter.notifyDataSetChanged();
                    }
                }

            }

            public void onCancelled(DatabaseError arg0) {
            }
        });

        // locationPos from the location spinner is used as the key here. The eight keys, 0 to 7,
        // follow the order of the eight location labels in onCreateOptionsMenu.
        locationMap = new HashMap<>();
        locationMap.put(0, "23424977");
        locationMap.put(1, "23424775");
        locationMap.put(2, "2459115");
        locationMap.put(3, "2442047");
        locationMap.put(4, "2379574");
        locationMap.put(5, "2388929");
        locationMap.put(6, "2450022");
        locationMap.put(7, "2490383");

        // An Error from inflation is only logged, so the findViewById calls below then get nothing
        // back from a layout that was never set.
        try {
            setContentView(R.layout.main_activity);
        } catch (Error e) {
            Log.e("Error inflating", "main_activity: ", e);
        }

        // Clearing the feed first means the share button, if used again, falls back to the app's
        // store listing.
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewFragment.setFeed(null);
                onBackPressed();
            }
        });

        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares the page open in WebViewFragment, or the app's store listing when no feed
                // is set.
                String url = WebViewFragment.getFeed() == null ? "https://play.google.com/store/apps/details?id=" + packageName + "&hl=en_US" : WebViewFragment.getFeed();
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });

        // Same preference file that onStop writes the current sport into.
        SharedPreferences playersPrefs = MainActivity.this.getSharedPreferences("followedPlayers", Context.MODE_PRIVATE);

        subject = getResources().getString(R.string.app_subject);
        // Starts the sport spinner at its own subject: position 2 is basketball, and every other
        // subject starts at 0.
        sportPos = subject.contains("basketball") ? 2 : 0;

        // Fills the autocomplete list and its array copy only in packages whose name contains
        // "rssreader", so subjectsArr stays null elsewhere.
        if (packageName.contains("rssreader"))
            subjectsLstDb.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        String tmpStr = child.getValue(String.class);
                        // The list is static, so a recreated screen does not add them twice.
                        if (!lstAutoComplete.contains(tmpStr))
                            lstAutoComplete.add(tmpStr);
                    }
                    subjectsArr = lstAutoComplete.toArray(new String[lstAutoComplete.size()]);
                }

                public void onCancelled(DatabaseError error) {
                    System.out.println("The read failed: " + error.getCode());
                }
            });

        // Needs an array resource named after the subject with "_twitter_feeds" added. With no
        // such array getIdentifier returns 0, and getStringArray then throws.
        twitterFeedArr = getResources().getStringArray(getResources().getIdentifier(getResources().getString(R.string.app_subject) + "_twitter_feeds", "array", getPackageName()));

        Bundle bundle = getIntent().getExtras();

        // An offscreen limit of 3 keeps all three pages alive whichever page is current.
        carouselPager = findViewById(R.id.carousel_container);
        carouselAdapter = new CarouselAdapter(getSupportFragmentManager());
        carouselPager.setOffscreenPageLimit(3);
        carouselPager.setAdapter(carouselAdapter);

        carouselPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Marks the next spinner callbacks as initial and rebuilds the menu, so each page
                // shows its own selectors with their stored positions.
                currentPageIndex = position;
                isInitialLoad = true;
                invalidateOptionsMenu();

                // Marks the selected tab by colouring its strip and giving the other two the card
                // colour. Positions outside 0 to 2 never occur, since the adapter has three pages.
                switch (position) {
                    case 0:
                        highlight1.setBackgroundColor(Color.parseColor("#108786"));
                        highlight2.setBackgroundColor(NavDrawerListAdapter.themeCardColor);
                        highlight3.setBackgroundColor(NavDrawerListAdapter.themeCardColor);

                        break;
                    case 1:
                        highlight1.setBackgroundColor(NavDrawerListAdapter.themeCardColor);
                        highlight2.setBackgroundColor(Color.parseColor("#108786"));
                        highlight3.setBackgroundColor(NavDrawerListAdapter.themeCardColor);

                        break;
                    case 2:
                        highlight1.setBackgroundColor(NavDrawerListAdapter.themeCardColor);
                        highlight2.setBackgroundColor(NavDrawerListAdapter.themeCardColor);
                        highlight3.setBackgroundColor(Color.parseColor("#108786"));

                        break;
                }
            }

        });

        // A launch intent with a "subject" extra opens directly in WebViewFragment, using the
        // "url" extra or an empty string. replaceFragment also hides the carousel.
        if (bundle != null && bundle.getString("subject", null) != null) {
            carouselPager.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
            WebViewFragment.setFeed(bundle.getString("url") == null ? "" : bundle.getString("url"));
            WebViewFragment.setSubject(bundle.getString("subject"));
            replaceFragment(new WebViewFragment());
            bundle.putString("subject", null);
        }

        // May be null until a token exists; updateFollowingDb asks for it again before writing.
        firebaseMessageId = FirebaseInstanceId.getInstance().getToken();

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (packageName.contains("com.example.whatstrending")) {
            ImageButton btn = findViewById(R.id.drawerIcon1);
            btn.setImageResource(R.drawable.trending_up);
            btn.setScaleX(1);
            btn.setScaleY(1);
        }

        // The saved set is copied only while the static list is empty, so recreating the activity
        // does not add the names twice.
        Set<String> unfollowedSet = playersPrefs.getStringSet("key", null);
        if (unfollowedSet != null && FollowingFragment.followingALFromPrefs.size() < 1)
            for (String n : unfollowedSet)
                FollowingFragment.followingALFromPrefs.add(n);

        // The banner fragment is attached now, but its ad loads only after the ad SDK finishes
        // starting, in the callback below.
        Fragment adFrag = new AdFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.ad_layout, adFrag).commit();

        final SdkConfiguration sdkConfiguration = new SdkConfiguration
                .Builder(getResources().getString(R.string.mopub_banner_id))
                .withLogLevel(MoPubLog.LogLevel.DEBUG)
                .withLegitimateInterestAllowed(true)
                .build();

        // The interstitial depends on the SDK being started, so it is built inside this callback.
        // context holds this activity, so the casts give the same object that implements the
        // listener.
        MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.e("mopub", "sdk init finished");

                mInterstitial = new MoPubInterstitial((Activity) context, getResources().getString(R.string.mopub_interstitial_id));
                mInterstitial.setInterstitialAdListener((MoPubInterstitial.InterstitialAdListener) context);

                AdFragment.loadBannerAd();

                // Starts loading ahead of time. After each dismissal onInterstitialDismissed loads
                // the next one.
                mInterstitial.load();
            }
        });

        findViewById(R.id.webviewActions).setVisibility(View.GONE);

        // Status bar colouring needs API 21 or higher. On older devices the system default stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.primaryColor));
        }

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        navDrawerTitle = getTitle();

        // The drawer is rebuilt from its per-category arrays in updateNavDrawer; this array sets
        // the title list.
        navDrawerTitles = getResources().getStringArray(R.array.nav_drawer_items0);
        navDrawer = findViewById(R.id.drawer_layout);
        drawerLV = findViewById(R.id.navDrawerList);
        drawerLV.setOnItemClickListener(new SlideMenuClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // refreshOnClose is cleared whenever the drawer opens, so only a change made while it is
        // open causes a refresh when it closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, navDrawer, R.drawable.ars, R.string.app_name) {
            public void onDrawerClosed(View view) {

                // From page 0 or 1 the carousel goes back to page 0 and every page is rebuilt.
                // From page 2 it only moves to page 0.
                if (refreshOnClose) {
                    if (carouselPager.getCurrentItem() < 2) {
                        carouselPager.setCurrentItem(0);
                        carouselAdapter.notifyDataSetChanged();
                    } else
                        carouselPager.setCurrentItem(0);
                }
            }

            public void onDrawerOpened(View drawerView) {
                drawerAdapter.notifyDataSetChanged();
                refreshOnClose = false;
            }
        };
        navDrawer.setDrawerListener(mDrawerToggle);

        // sourcesSize is the number of entries in the subject's feed array; "<subject>_feeds" must
        // exist or getStringArray throws.
        String feedsArrStr = subject + "_feeds";
        int feedArrResId = getResources().getIdentifier(feedsArrStr, "array", getPackageName());
        String[] feedArr = getResources().getStringArray(feedArrResId);
        sourcesSize = feedArr.length;

        // The list has to exist before the drawer adapter wraps it. The website callback and
        // updateNavDrawer change this same list in place.
        navDrawerAL = new ArrayList<>();
        updateNavDrawer();

        drawerAdapter = new NavDrawerListAdapter(this, navDrawerAL);
        ListView menuLV = findViewById(R.id.navDrawerList);
        menuLV.setAdapter(drawerAdapter);

        // The starting colours match page 0, because onPageSelected does not run for the page
        // shown first.
        highlight1 = findViewById(R.id.highlight1);
        highlight2 = findViewById(R.id.highlight2);
        highlight3 = findViewById(R.id.highlight3);
        highlight1.setBackgroundColor(Color.parseColor("#108786"));
        highlight2.setBackgroundColor(NavDrawerListAdapter.themeCardColor);
        highlight3.setBackgroundColor(NavDrawerListAdapter.themeCardColor);

        // The two icons jump to pages 0 and 1. Page 2 is reached only by swiping.
        findViewById(R.id.drawerIcon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carouselPager.setCurrentItem(0, true);
            }
        });

        findViewById(R.id.drawerIcon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carouselPager.setCurrentItem(1, true);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Either is still null when the screen closes before the ad SDK has started or the
        // banner's view exists.
        if (AdFragment.moPubView != null)
            AdFragment.moPubView.destroy();
        if (mInterstitial != null)
            mInterstitial.destroy();
        super.onDestroy();
    }

    /**
     * Finds the label by position in the array for the current category, the same array
     * updateNavDrawer used to build the drawer rows, so positions match.
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int navDrawerItemsId = getResources().getIdentifier("nav_drawer_items" + categoryPos, "array", getPackageName());
            String[] navArr = getResources().getStringArray(navDrawerItemsId);

            // The extra row after the array items is the website entry. Opening it stops here, and
            // the drawer is left open because the return skips the close below.
            if (position == navArr.length) {

                // The extra item past the array is the website entry
                Intent lv_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
                try {
                    startActivity(lv_intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, " Unable to load site...", Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                }
                return;

            } else {
                // Labels are matched exactly, and only one check can match a label. "Rate" opens
                // the store page for this package and shows a toast when no app can handle it.
                if (navArr[position].equals("Rate")) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, " unable to find app...", Toast.LENGTH_LONG).show();
                    }
                }

                if (navArr[position].equals("Share")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName + "&hl=en_US");
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                }

                // Following, Standings and Stat Leaders go through replaceFragment, which hides
                // the carousel and adds the new fragment to the back stack.
                if (navArr[position].equals("Following")) {
                    replaceFragment(new FollowingFragment());
                }

                if (navArr[position].equals("Standings"))
                    replaceFragment(NBAStandingsFrag.newInstance("east"));

                if (navArr[position].equals("Stat Leaders"))
                    replaceFragment(NBALeadersFrag.newInstance("Points"));

                if (navArr.length < position)
                    MainActivity.this.setTitle(navArr[position]);
            }

            // Closes the drawer after any row except the website row.
            navDrawer.closeDrawer(drawerLV);
        }
    }

    /**
     * Not used in the whatstrending package. Writes the follow in two mirrored trees:
     * followersById under this device's token and then the name, and followingLst under the name
     * and then the token. Writing null deletes the node, so unfollowing removes both links.
     */
    public static void updateFollowingDb(boolean shouldBeFollowing, String name) {
        if (packageName.contains("com.example.whatstrending"))
            return;

        if (name != null) {
            // Firebase keys may not contain '.', so it becomes '&' and quotes are dropped.
            // capitalizeFully then lowercases and title-cases: "lebron james" becomes "Lebron
            // James", and "J.R. smith" becomes "J&r& Smith".
            name = name.replace(".", "&").replace("\"", "");
            name = WordUtils.capitalizeFully(name);

            if (firebaseMessageId == null)
                firebaseMessageId = FirebaseInstanceId.getInstance().getToken();

            // With no token yet, nothing is written and the follow is not recorded remotely.
            if (firebaseMessageId != null) {
                followersByIdDb.child(firebaseMessageId).child(name).setValue(shouldBeFollowing ? true : null);
                followingDB.child(name).child(firebaseMessageId).setValue(shouldBeFollowing ? true : null);
            }
        }
    }

    /**
     * Reads the stored newest story once and replaces it only with a story that has a non-empty
     * subject from NewsFragment and either no stored story or date or a strictly later date.
     */
    public static void updateNewestStoryDb(final RSSItem story) {
        if (packageName.contains("com.example.whatstrending"))
            return;

        newestStoryDB.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                NewestStory newestStory = snapshot.getValue(NewestStory.class);
                try {
                    // Expects dates like "Tue, 05 Mar 2019 14:30:00 GMT" after trimming. A date
                    // that does not fit this format throws ParseException, which the catch logs,
                    // and nothing is written.
                    SimpleDateFormat sdf = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z", Locale.US);
                    String subject = NewsFragment.getSubject(story);
                    Log.e("ldsfklsdf", subject);
                    // Date.compareTo returns exactly 1 when this story is later, so an equal or
                    // earlier date keeps the stored story.
                    if (subject != "" && subject != null && (newestStory == null || newestStory.date == null || sdf.parse(story.date.trim()).compareTo(sdf.parse(newestStory.date.trim())) == 1)) {
                        newestStoryDB.setValue(new NewestStory(story.title, story.link, subject, story.date));
                    }
                } catch (Exception e) {
                    Log.e("Exceptionsdfd", "e: " + e);
                    e.printStackTrace();
                }
            }

            public void onCancelled(DatabaseError error) {
                Log.e("UpdateStoriesDB#", error.toString());
            }
        });
    }

    /**
     * Called on a story click. A second click on the same link as the last recorded one is
     * ignored.
     */
    public static void updateTrendingDb(final TrendingObj trendingObj) {
        if (trendingObj.link != null) {
            if (lastClicked.equals(trendingObj.link))
                return;
            else
                lastClicked = trendingObj.link;
        }

        // Trending is recorded only when the object has a date and a link, and never for the
        // whatstrending package or links containing the two listed domains.
        if (trendingObj.date != null && trendingObj.link != null && !packageName.contains("com.example.whatstrending") && !trendingObj.link.contains("redstate.com") && !trendingObj.link.contains("townhall.com")) {
            try {
                trendingObj.timestamp = new Date(trendingObj.date).getTime();
            } catch (Error | IllegalArgumentException e) {
                // A date that Date can't read, e.g. with a zone such as CET, leaves no timestamp.
                Log.e("Error ", " getting timestamp", e);
            }
            // Firebase keys may not contain . / # $ [ ], so they are removed from the title. For
            // example, "U.S. stocks $5 [live]" becomes "US stocks 5 live". Different titles that
            // match after stripping share one node.
            final String index = trendingObj.title
                    .replace(".", "")
                    .replace("/", "")
                    .replace("#", "")
                    .replace("$", "")
                    .replace("[", "")
                    .replace("]", "");

            // The existing node is read first so the click count can be incremented rather than
            // overwritten.
            DatabaseReference indexDb = FirebaseDatabase.getInstance().getReference("trendingV2").child(index);
            indexDb.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // A new title starts at 1 click. An existing one gets its stored count plus 1,
                    // for example 4 becomes 5.
                    trendingObj.clicks = 1;
                    if (dataSnapshot.getValue(TrendingObj.class) != null)
                        trendingObj.clicks = dataSnapshot.getValue(TrendingObj.class).clicks + 1;

                    // Written before updateAllTimeDb runs, which compares trendingObj.clicks with
                    // the all-time list using the new count.
                    trendingDb.child(index).setValue(trendingObj.toMap());
                    updateAllTimeDb(trendingObj);

                    // Remove trends older than 24 hours
                    Date yesterday = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24));
                    // Entries whose timestamp is at or before this cutoff (now minus 24 hours) are
                    // matched by endAt and deleted, so the trending list covers about one day.
                    long numTime = yesterday.getTime();
                    DatabaseReference idxDb = FirebaseDatabase.getInstance().getReference("trendingV2");

                    idxDb
                            .orderByChild("timestamp")
                            .endAt(numTime)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        Log.e("trendingsdf", "final for loop" + child.getValue(TrendingObj.class).title);
                                        child.getRef().removeValue();
                                    }
                                }

                                public void onCancelled(DatabaseError databaseError) {
                                    Log.e("Error deleting trend:", databaseError.toString());
                                }
                            });

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e("UpdateTrendingDB#", error.toString());
                }

            });

        }
    }

    /**
     * Keeps a list of at most TRENDING_COUNT all-time entries ordered by clicks. A story is added
     * when the list has room or when its clicks beat the lowest stored count.
     */
    public static void updateAllTimeDb(final TrendingObj trendingObj) {
        allTimeQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Lowest click count currently stored
                int num = 1;
                // Because of the clicks ordering, the first child has the fewest clicks. An empty
                // list leaves num at 1, but then the size check passes anyway.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    num = child.getValue(TrendingObj.class).clicks;
                    break;
                }

                // With TRENDING_COUNT 10 and a full list whose lowest count is 3: 4 clicks gets
                // in, 3 clicks does not. With only 7 entries, any story is written.
                if (trendingObj.clicks > num || dataSnapshot.getChildrenCount() < TRENDING_COUNT) {
                    if (trendingObj != null) {
                        // Uses the same key stripping as updateTrendingDb, so both trees key a
                        // story by the same name.
                        String index = trendingObj.title
                                .replace(".", "")
                                .replace("/", "")
                                .replace("$", "")
                                .replace("#", "")
                                .replace("[", "")
                                .replace("]", "");
                        allTimeDb.child(index).setValue(trendingObj.toMap());

                        // The count comes from the snapshot taken before the write above. A new
                        // title written to a list already holding TRENDING_COUNT entries makes one
                        // too many, so a single lowest-clicks entry is removed. Writing a title
                        // already in the list overwrites its key and does not add a new one.
                        if (dataSnapshot.getChildrenCount() >= TRENDING_COUNT && dataSnapshot.child(index).getValue() == null) {
                            // Deletes only the first child in ascending clicks order, one lowest
                            // entry. Ties are settled by the database's own ordering.
                            allTimeDb.orderByChild("clicks").addListenerForSingleValueEvent(new ValueEventListener() {
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        child.getRef().removeValue();
                                        break;
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {
                                    Log.e("Error deleting all time", error.toString());
                                }
                            });
                        }

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("UpdateAllTimeDB#", error.toString());
            }

        });
    }


    @Override
    public void onInterstitialLoaded(MoPubInterstitial mInterstitial) {
        Log.e("mopub", "interstitial loaded");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial mInterstitial, MoPubErrorCode moPubErrorCode) {
        Log.e("mopub", "interstitial failed code: " + moPubErrorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial mInterstitial) {
        Log.e("mopub", "interstitial shown");
        // Shown only sets this flag; nothing in this class reads it.
        isInterstitialDismiss = true;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial mInterstitial) {
        Log.e("mopub", "interstitial clicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.e("mopub", "interstitial dismissed");
        // Uses the static field, not the parameter, to load the next interstitial so one is ready
        // for the next show.
        mInterstitial.load();
    }

    @Override
    public void onBannerLoaded(MoPubView mopubView) {
        Log.e("mopub", "banner loaded");
    }

    @Override
    public void onBannerFailed(MoPubView mopubView, MoPubErrorCode errorCode) {
        Log.e("mopub", "banner failed: " + errorCode);
    }

    @Override
    public void onBannerClicked(MoPubView mopubView) {
        Log.e("mopub", "banner clicked");
    }

    @Override
    public void onBannerExpanded(MoPubView mopubView) {
        Log.e("mopub", "banner expanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView mopubView) {
        Log.e("mopub", "banner collapsed");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title is stored in navDrawerTitle, even when the toolbar is not updated.
        navDrawerTitle = title;

        if (title != "Twitter")
            getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer toggle's icon to the drawer's open or closed state once the activity
        // state has been restored.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home button by opening or closing the drawer. Other items go to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu, so the spinners and their listeners are
        // rebuilt each time and get their positions from the static fields.
        getMenuInflater().inflate(R.menu.menu, menu);

        Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.categorySpinner));

        // Labels depend on whether the package name contains "world": position 0 is always the
        // app's own subject, and position 1 is the other region.
        ArrayList<SpinnerItem> spinnerItems = new ArrayList<>();
        spinnerItems.add(new SpinnerItem(packageName.contains("world") ? "World " : "US News", R.drawable.news_menu));
        spinnerItems.add(new SpinnerItem(packageName.contains("world") ? "US News" : "World News", R.drawable.news_menu));
        spinnerItems.add(new SpinnerItem("Tech", R.drawable.news_menu));
        spinnerItems.add(new SpinnerItem("Financial", R.drawable.news_menu));

        SpinnerAdapter categorySpinnerAdapter = new SpinnerAdapter(this, R.layout.spinner_menu_item, R.id.tvSpinner,
                spinnerItems);
        spinner.setAdapter(categorySpinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // An initial callback only moves the new spinner back to categoryPos.
                if (isInitialLoad)
                    spinner.setSelection(categoryPos);
                else {
                    if (pos != categoryPos) {
                        // Sets the array name NewsFragment reads. For example, in a "world"
                        // package, position 1 selects "us_news_feeds" and position 3 selects
                        // "financial_news_feeds".
                        categoryPos = pos;
                        if (pos == 0)
                            NewsFragment.feedArrStr = subject + "_feeds";
                        else if (pos == 1)
                            NewsFragment.feedArrStr = packageName.contains("world") ? "us_news_feeds" : "world_news_feeds";
                        else if (pos == 2)
                            NewsFragment.feedArrStr = "tech_news_feeds";
                        else if (pos == 3)
                            NewsFragment.feedArrStr = "financial_news_feeds";

                        if (isInitialLoad)
                            spinner.setSelection(categoryPos);
                        else
                            carouselAdapter.notifyDataSetChanged();
                    }

                    // Reloads the drawer from nav_drawer_items and nav_drawer_icons for the new
                    // categoryPos, so positions 0 to 3 each need both arrays.
                    updateNavDrawer();
                    drawerAdapter.notifyDataSetChanged();
                }

                // Any other spinner's callback that runs after this one in the same rebuild counts
                // as a user selection.
                isInitialLoad = false;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        final Spinner trendingSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.trendingSpinner));

        ArrayList<SpinnerItem> trendingSpinnerItems = new ArrayList<>();

        // The extra "6 hours" entry moves the rest down: trendingPosition 1 means "All Time" in
        // other packages but "24 hours" in conservativenews ones.
        if (packageName.contains("conservativenews"))
            trendingSpinnerItems.add(new SpinnerItem("6 hours", R.drawable.trending_up_primary));

        trendingSpinnerItems.add(new SpinnerItem("24 hours", R.drawable.trending_up_primary));
        trendingSpinnerItems.add(new SpinnerItem("All Time", R.drawable.trending_up_primary));

        SpinnerAdapter trendingSpinnerAdapter = new SpinnerAdapter(this, R.layout.spinner_menu_item, R.id.tvSpinner,
                trendingSpinnerItems);
        trendingSpinner.setAdapter(trendingSpinnerAdapter);

        trendingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The initial callback restores the stored window. Later selections store the new
                // position and rebuild the pages.
                if (isInitialLoad) {
                    trendingSpinner.setSelection(trendingPosition);
                    isInitialLoad = false;
                } else {
                    trendingPosition = pos;
                    trendingSpinner.setSelection(trendingPosition);
                    carouselAdapter.notifyDataSetChanged();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Only "fantasy" or ".rssreader" packages get sport choices. In the others the spinner
        // gets no adapter and its background is removed.
        if (packageName.contains("fantasy") || packageName.contains(".rssreader")) {
            Spinner sportOuterSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.sport_spinner));

            ArrayList<SpinnerItem> sportSpinnerItems = new ArrayList<>();
            sportSpinnerItems.add(new SpinnerItem("NFL", R.drawable.football));
            sportSpinnerItems.add(new SpinnerItem("MLB", R.drawable.baseball));
            sportSpinnerItems.add(new SpinnerItem("NBA", R.drawable.basketball));
            sportSpinnerItems.add(new SpinnerItem("NHL", R.drawable.hockey));

            SpinnerAdapter sportsAdapter = new SpinnerAdapter(this, R.layout.spinner_menu_item, R.id.tvSpinner,
                    sportSpinnerItems);
            sportOuterSpinner.setAdapter(sportsAdapter);

            sportOuterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Choosing the current sport again does nothing except clear isInitialLoad.
                    if (sportPos != pos) {
                        if (isInitialLoad)
                            sportOuterSpinner.setSelection(sportPos);
                        else {
                            // Positions 0 to 3 map to football, baseball, basketball and hockey,
                            // in the same order as the labels. The new subject is saved in onStop.
                            if (pos == 0)
                                subject = "football";

                            if (pos == 1)
                                subject = "baseball";

                            if (pos == 2)
                                subject = "basketball";

                            if (pos == 3)
                                subject = "hockey";

                            sportPos = pos;
                            carouselAdapter.notifyDataSetChanged();
                        }
                    }

                    isInitialLoad = false;
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            Spinner sportOuterSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.sport_spinner));
            sportOuterSpinner.setBackground(null);
        }

        // The location spinner is filled only in the whatstrending package. locationPos is the key
        // into locationMap.
        if (packageName.contains("com.example.whatstrending")) {
            Spinner locationSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.location_spinner));

            ArrayList<SpinnerItem> locationSpinnerItems = new ArrayList<>();
            locationSpinnerItems.add(new SpinnerItem("US", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("Canada", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("New York", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("Los Angeles", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("Chicago", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("Dallas", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("Miami", R.drawable.trending_up_primary));
            locationSpinnerItems.add(new SpinnerItem("Seattle", R.drawable.trending_up_primary));

            SpinnerAdapter locationAdapter = new SpinnerAdapter(this, R.layout.spinner_menu_item, R.id.tvSpinner,
                    locationSpinnerItems);
            locationSpinner.setAdapter(locationAdapter);

            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (locationPos != pos) {
                        if (isInitialLoad)
                            locationSpinner.setSelection(locationPos);
                        else {

                            locationPos = pos;
                            carouselAdapter.notifyDataSetChanged();
                        }
                    }

                    isInitialLoad = false;
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            Spinner locationSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.location_spinner));
            locationSpinner.setBackground(null);
        }

        // FragmentPagerAdapter tags each page it adds as "android:switcher:<container
        // id>:<position>", so this finds the fragment on the current page. A news page shows the
        // sport spinner in "rssreader" or "basketball" packages and the category spinner in the
        // others.
        if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof NewsFragment) {

            menu.findItem(R.id.trendingSpinner).setVisible(false);
            menu.findItem(R.id.location_spinner).setVisible(false);

            if (packageName.contains("rssreader") || packageName.contains("basketball")) {
                menu.findItem(R.id.sport_spinner).setVisible(true);
                menu.findItem(R.id.categorySpinner).setVisible(false);
            } else {
                menu.findItem(R.id.sport_spinner).setVisible(false);
                menu.findItem(R.id.categorySpinner).setVisible(true);
            }
        } else if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof TrendingFragment) {
            menu.findItem(R.id.trendingSpinner).setVisible(true);
            menu.findItem(R.id.sport_spinner).setVisible(false);
            menu.findItem(R.id.categorySpinner).setVisible(false);
            menu.findItem(R.id.location_spinner).setVisible(false);
        } else if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof TwitterTrendFragment) {
            menu.findItem(R.id.trendingSpinner).setVisible(false);
            menu.findItem(R.id.categorySpinner).setVisible(false);
            menu.findItem(R.id.sport_spinner).setVisible(false);
            menu.findItem(R.id.location_spinner).setVisible(true);
        } else {
            // Any other page, such as TwitterFragment or YouTubeFragment, shows only the sport
            // spinner.
            menu.findItem(R.id.trendingSpinner).setVisible(false);
            menu.findItem(R.id.sport_spinner).setVisible(true);
            menu.findItem(R.id.location_spinner).setVisible(false);
            menu.findItem(R.id.categorySpinner).setVisible(false);
        }

        // A visible carousel means no detail fragment is open, so the toolbar gets the carousel
        // actions and a page-based title.
        if (carouselPager.getVisibility() == View.VISIBLE) {
            // Clears the static follow filter and web subject left over from detail screens, so
            // the pages show their normal feeds.
            NewsFragment.followedPlayersFromPrefs = null;
            NewsFragment.isFollowingSearch = false;
            WebViewFragment.subject = null;

            if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof TrendingFragment)
                MainActivity.this.setTitle("Trending");

            if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof NewsFragment)
                this.setTitle("News");

            if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof TwitterFragment)
                this.setTitle("Twitter");

            findViewById(R.id.actionsContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.back_btn_container).setVisibility(View.GONE);
            findViewById(R.id.webviewActions).setVisibility(View.GONE);
        } else {
            // Detail mode: the carousel actions and spinners are hidden and a back button is shown
            // instead.
            findViewById(R.id.actionsContainer).setVisibility(View.GONE);
            menu.findItem(R.id.trendingSpinner).setVisible(false);
            menu.findItem(R.id.categorySpinner).setVisible(false);
            menu.findItem(R.id.sport_spinner).setVisible(false);
            findViewById(R.id.back_btn_container).setVisibility(View.VISIBLE);

            // A WebViewFragment opened with a subject gets the web actions and no back button.
            // Otherwise the share button shows only when the subject contains "news".
            if (WebViewFragment.subject != null) {
                findViewById(R.id.back_btn_container).setVisibility(View.GONE);
                findViewById(R.id.webviewActions).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.shareBtn).setVisibility(subject.contains("news") ? View.VISIBLE : View.GONE);

            // The toolbar title works as state here: the Following screen hides both the web
            // actions and the back button.
            if (getSupportActionBar().getTitle().toString().equals("Following")) {
                findViewById(R.id.webviewActions).setVisibility(View.GONE);
                findViewById(R.id.back_btn_container).setVisibility(View.GONE);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the drawer rows in place from the arrays for categoryPos, keeping the adapter's
     * list the same object.
     */
    private void updateNavDrawer() {
        int navDrawerItemsId = getResources().getIdentifier("nav_drawer_items" + categoryPos, "array", getPackageName());
        String[] navArr = getResources().getStringArray(navDrawerItemsId);

        int navDrawerIconsId = getResources().getIdentifier("nav_drawer_icons" + categoryPos, "array", getPackageName());
        TypedArray navIcons = getResources().obtainTypedArray(navDrawerIconsId);

        // Clearing first makes navDrawerAL.size() equal i on each pass, so
        // navArr[navDrawerAL.size()] is navArr[i] and row and icon indexes line up. This also
        // drops any website row added earlier.
        navDrawerAL.clear();

        // Every branch adds one row for the label and its icon. A missing icon gives -1. Only rows
        // after the first whose labels are none of the listed words get true as the third
        // argument.
        for (int i = 0; i < navArr.length; i++) {

            if (navArr[i].contains("Share") || navArr[i].contains("Rate") || navArr[i].contains("Following") || navArr[i].contains("Custom") || navArr[i].contains("website") || navArr[i].contains("Standings") || navArr[i].contains("Stat Leaders"))
                navDrawerAL.add(new NavDrawerItem(navArr[navDrawerAL.size()], navIcons.getResourceId(navDrawerAL.size(), -1), false));
            else if (navArr[i].contains("Theme"))
                navDrawerAL.add(new NavDrawerItem(navArr[navDrawerAL.size()], navIcons.getResourceId(navDrawerAL.size(), -1), false));
            else if (i == 0)
                navDrawerAL.add(new NavDrawerItem(navArr[navDrawerAL.size()], navIcons.getResourceId(navDrawerAL.size(), -1), false));
            else
                navDrawerAL.add(new NavDrawerItem(navArr[navDrawerAL.size()], navIcons.getResourceId(navDrawerAL.size(), -1), !navArr[i].equals("Custom")));
        }
        // A TypedArray must be recycled after use; the resource IDs already taken out stay valid.
        navIcons.recycle();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Starts anonymous sign-in each time the screen becomes visible, before database reads and
        // writes.
        mAuth.signInAnonymously();
    }

    @Override
    public void onStop() {
        SharedPreferences settings = getSharedPreferences("followedPlayers", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saves the current sport, which the sport spinner may have changed. commit writes
        // synchronously before the activity stops.
        editor.putString("sport", subject);
        editor.commit();

        super.onStop();
    }

    /**
     * Always has three pages. What each page shows depends on whether the package name contains
     * "trend".
     */
    public static class CarouselAdapter extends FragmentPagerAdapter {

        public CarouselAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Called only when the pager needs a new fragment for a position. Positions 0 to 2 are the
         * only ones asked for, because getCount is 3.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return packageName.contains("trend") ? new TwitterTrendFragment() : NewsFragment.getInstance(true, "", false);

                case 1:
                    return packageName.contains("trend") ? TwitterFragment.newInstance("Trending Tweets") : TwitterFragment.newInstance("Tweets");

                case 2:
                    return packageName.contains("trend") ? new YouTubeFragment() : new TrendingFragment();
            }
            return null;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which is
         * how selector changes reach the pages through static fields.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Shows a fragment in place of the carousel. Hiding the pager has to come before the menu
     * rebuild, because onCreateOptionsMenu picks detail or carousel mode from the pager's
     * visibility.
     */
    public void replaceFragment(Fragment fragment) {
        carouselPager.setVisibility(View.GONE);
        // addToBackStack lets onBackPressed pop this fragment and return to the carousel.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        isInitialLoad = true;
        invalidateOptionsMenu();
    }

    /**
     * Restores the title for a Twitter page, shows the carousel and rebuilds its menu, then lets
     * the default handling pop the back stack. With an empty stack it finishes the activity.
     */
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.carousel_container + ":" + carouselPager.getCurrentItem()) instanceof TwitterFragment)
            MainActivity.this.setTitle(TwitterFragment.fragmentType);

        carouselPager.setVisibility(View.VISIBLE);
        isInitialLoad = true;
        invalidateOptionsMenu();
        super.onBackPressed();
    }

}
