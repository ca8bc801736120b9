/*
 * Builds the rows of the navigation drawer: news-source rows with a logo, a tap-to-open action and
 * a selection checkbox, plus a search bar, a dark-theme switch, a custom feed address field and
 * plain rows. The selected source indexes live in a static set. The constructor loads that set
 * from preferences, and each checkbox change writes it back under the same category-dependent file
 * and key. Row actions reach the rest of the app only through static fields on MainActivity and
 * NewsFragment, such as refreshOnClose, singleRSSFeed and searchStr, and then close the drawer.
 */
package com.obbero.sharedcode.rssreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.NavDrawerItem;
import com.obbero.sharedcode.rssreader.fragments.NewsFragment;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Static, so all adapter instances share the same preferences, selection set and views; each
     * constructor call replaces them.
     */
    public static SharedPreferences sourcesPrefs;
    public static HashSet<Integer> sourceIndexes;
    /**
     * Holds the search field of the most recently built search row, which that row's listeners
     * read.
     */
    public static AutoCompleteTextView actvSearch;
    /**
     * Flipped by the theme switch and saved as the new dark-theme value; see the theme branch in
     * getView.
     */
    public static boolean themeFromPrefs;
    public static SwitchCompat themeSwitch;
    public static int themeCardColor;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        sourceIndexes = new HashSet<>();
        // Category 0 uses the file "selectedSources" with key "set"; any other category n uses
        // "selectedSources" + n with key "set" + n, for example "selectedSources2" with "set2".
        // The checkbox listener writes with the same key rule, so the two must change together.
        sourcesPrefs = MainActivity.categoryPos == 0 ? context.getSharedPreferences("selectedSources",
                Context.MODE_PRIVATE) : context.getSharedPreferences("selectedSources" + MainActivity.categoryPos,
                Context.MODE_PRIVATE);
        Set<String> set = MainActivity.categoryPos == 0 ? sourcesPrefs.getStringSet("set",
                null) : sourcesPrefs.getStringSet("set" + MainActivity.categoryPos, null);
        // The array is found by resource name at runtime; if no "<subject>_feeds" array exists,
        // getIdentifier returns 0 and getStringArray throws.
        String[] stringFeeds = context.getResources().getStringArray(context.getResources().getIdentifier(
                MainActivity.subject + "_feeds", "array", context.getPackageName()));

        // if sources are being used for the first time, set all to be displayed
        if (set != null) {
            for (String next : set) {
                // Stored indexes are strings. Each one is kept only if it lies inside the current
                // feed array and the feed at that index is not one of the two excluded sites, so
                // indexes left over from a longer array are dropped.
                if ((Integer.parseInt(next) < stringFeeds.length) && !(stringFeeds[Integer.parseInt(next)].contains(
                        "redstate.com") || stringFeeds[Integer.parseInt(next)].contains("townhall.com"))) {
                    sourceIndexes.add(Integer.parseInt(next));
                }
            }
        } else {
            // With nothing stored yet, every index from 0 to sourcesSize - 1 starts selected; for
            // example, sourcesSize 12 selects 0 through 11.
            for (int i = 0; i < MainActivity.sourcesSize; i++) {
                sourceIndexes.add(i);
            }
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionsBgColor, typedValue, true);
        // typedValue.data holds the color resolved from the theme's actionsBgColor attribute at
        // construction time.
        themeCardColor = typedValue.data;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids follow list order rather than the item.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused, so each listener
        // below is attached to a freshly built view that has no earlier listener.
        View view = mInflater.inflate(R.layout.nav_drawer_item, null);


        TextView txtTitle = view.findViewById(R.id.title);

        txtTitle.setText(navDrawerItems.get(pos).title);
        final NavDrawerItem item = navDrawerItems.get(pos);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Picks the feed array name from the category. 0 uses NewsFragment.feedArrStr. 1
                // uses "us_news_feeds" when the package name contains "world" and
                // "world_news_feeds" otherwise. 2 uses "tech_news_feeds", and any other value uses
                // "financial_news_feeds".
                String feed = MainActivity.categoryPos == 0 ? NewsFragment.feedArrStr : MainActivity.categoryPos == 1 ?
                    MainActivity.packageName.contains("world") ? "us_news_feeds" : "world_news_feeds" : MainActivity.categoryPos == 2 ?
                        "tech_news_feeds" : "financial_news_feeds";

                String[] stringArr = context.getResources().getStringArray(context.getResources().getIdentifier(
                        feed, "array", MainActivity.packageName));
                // A row position with no matching feed only closes the drawer; for example,
                // position 10 in a 10-entry array.
                if (pos >= stringArr.length) {
                    MainActivity.navDrawer.closeDrawer(MainActivity.drawerLV);
                } else {
                    // Otherwise the tapped row's feed becomes the single feed to show (position 3
                    // selects stringArr[3]). The refresh and initial-load flags are set before the
                    // drawer closes, and then the carousel is shown and the options menu rebuilt.
                    NewsFragment.singleRSSFeed = stringArr[pos];
                    MainActivity.refreshOnClose = true;
                    MainActivity.isInitialLoad = true;
                    MainActivity.navDrawer.closeDrawer(MainActivity.drawerLV);
                    ((Activity) context).findViewById(R.id.carousel_container).setVisibility(View.VISIBLE);
                    ((Activity) context).invalidateOptionsMenu();
                }
            }
        };

        // Source rows hide the generic icon, show the source logo, and open that single source
        // when tapped anywhere.
        if (item.isCheckboxVisible) { // news source adapter section
            view.findViewById(R.id.icon).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.logo)).setImageResource(navDrawerItems.get(pos).
                    icon);
            view.findViewById(R.id.drawer_item).setOnClickListener(onClickListener);

            // show checkbox unless news source is redstate or townhall
            if (!item.title.equals("RedState") && !item.title.equals("Townhall")) {
                CheckBox checkbox = view.findViewById(R.id.storyCheckBox);
                // The checked state is set before the listener is attached, so showing the row's
                // stored state does not trigger a preference write or a refresh.
                checkbox.setChecked(sourceIndexes.contains(pos));
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MainActivity.refreshOnClose = true;
                        if (isChecked) {
                            sourceIndexes.add(pos);
                        } else {
                            // pos is boxed to an Integer here, so the matching element is removed
                            // rather than an element at that position.
                            sourceIndexes.remove(pos);
                        }

                        // The whole selection is rewritten as strings on every toggle, using the
                        // constructor's key rule, so the next construction restores it.
                        Set<String> set = new HashSet<>();
                        for (Integer integer : sourceIndexes) {
                            set.add(Integer.toString(integer));
                        }
                        sourcesPrefs.edit().putStringSet(MainActivity.categoryPos != 0
                                ? "set" + MainActivity.categoryPos : "set", set).apply();
                    }
                });
                view.findViewById(R.id.storyCheckBox).setVisibility(View.VISIBLE);
            }
        } else { // for theme and search sections
            // Once a row has no source checkbox, position 0 is always treated as the search bar,
            // whatever its title.
            if (pos == 0) { // search bar
                view.findViewById(R.id.searchbar_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.title).setVisibility(View.GONE);
                view.findViewById(R.id.icon).setVisibility(View.GONE);
                view.findViewById(R.id.storyCheckBox).setVisibility(View.GONE);
                view.findViewById(R.id.icon_container).setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(navDrawerItems.get(pos)
                        .icon);

                actvSearch = view.findViewById(R.id.actvSearch);
                if (MainActivity.subjectsArr != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.select_dialog_item, MainActivity.subjectsArr);
                    // Suggestions from MainActivity.subjectsArr appear after two typed characters;
                    // without that array the field offers no suggestions.
                    actvSearch.setThreshold(2);
                    actvSearch.setAdapter(adapter);
                }
                actvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The text is stored on every editor action. The keyboard is hidden,
                        // refreshOnClose set and the drawer closed only when the action carries a
                        // KeyEvent. Returning false leaves the action to default handling as well.
                        NewsFragment.searchStr = actvSearch.getText().toString();
                        if (event != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(actvSearch.getApplicationWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            actvSearch.setCursorVisible(false);
                            actvSearch.dismissDropDown();
                            MainActivity.refreshOnClose = true;
                            MainActivity.navDrawer.closeDrawer(MainActivity.drawerLV);

                        }
                        return false;
                    }
                });

                // search bar x at end of search field
                view.findViewById(R.id.clear_button).setOnClickListener(
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field does not reset NewsFragment.searchStr, which changes
                        // only on the next editor action.
                        actvSearch.setText("");
                    }
                });
            } else if (item.title.contains("Theme")) { // theme switch
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(navDrawerItems.get(pos)
                        .icon);
                view.findViewById(R.id.storyCheckBox).setVisibility(View.GONE);
                view.findViewById(R.id.icon_container).setVisibility(View.INVISIBLE);
                themeSwitch = view.findViewById(R.id.themeSwitch);
                themeSwitch.setVisibility(View.VISIBLE);
                // The switch starts from the stored "isDarkTheme" flag, or false when nothing is
                // stored.
                themeSwitch.setChecked(context.getSharedPreferences("theme", Context.MODE_PRIVATE).getBoolean("isDarkTheme",
                        false));
                themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MainActivity.isInitialLoad = true;
                        // The saved value is the flipped static flag, not isChecked, so the switch
                        // and the preference agree only while themeFromPrefs holds the stored
                        // value. The Twitter fragment type is reset to "Tweets" before the
                        // activity is recreated to apply the theme.
                        themeFromPrefs = !themeFromPrefs;
                        context.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putBoolean("isDarkTheme",
                                themeFromPrefs).apply();
                        TwitterFragment.fragmentType = "Tweets";

                        ((Activity) context).recreate();
                    }
                });
            } else if (item.title.contains("Custom")) { // custom RSS URL
                view.findViewById(R.id.custom_searchbar_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.storyCheckBox).setVisibility(View.GONE);
                view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                view.findViewById(R.id.title).setVisibility(View.GONE);

                final AutoCompleteTextView customActv = view.findViewById(
                        R.id.custom_searchbar_container).findViewById(R.id.actvSearch);
                customActv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The typed text becomes the single feed address. With a KeyEvent, the
                        // drawer also closes and the drawer adapter is told its data changed, so
                        // the rows are rebuilt.
                        NewsFragment.singleRSSFeed = customActv.getText().toString();
                        if (event != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(customActv.getApplicationWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            customActv.setCursorVisible(false);
                            customActv.dismissDropDown();
                            MainActivity.refreshOnClose = true;
                            MainActivity.navDrawer.closeDrawer(MainActivity.drawerLV);
                            MainActivity.drawerAdapter.notifyDataSetChanged();
                        }
                        return false;
                    }
                });
                ImageButton button = view.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            } else {
                // Any other non-source row shows only its title and icon.
                view.findViewById(R.id.storyCheckBox).setVisibility(View.GONE);
                view.findViewById(R.id.icon_container).setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(navDrawerItems.get(pos)
                        .icon);
            }
        }

        return view;
    }
}
