/*
 * Shows and edits the names the user follows, each with a checkbox for push notifications. Names
 * live in the static followingALFromPrefs, which saveFollowingPreferences writes to shared
 * preferences. onResume rebuilds followingItemsLst from those names, reading each one's
 * notification flag from the followersById node of Firebase Realtime Database under
 * MainActivity.firebaseMessageId. The add button and each row's unfollow button change both lists
 * together and then save them, while the checkbox and unfollow send the change through
 * MainActivity.updateFollowingDb. The search button swaps in a NewsFragment on the back stack.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.schema.FollowedItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

public class FollowingFragment extends Fragment {
    /**
     * Static, so the adapter and saveFollowingPreferences share it across fragment instances; the
     * add handler adds a name only when it is not already present.
     */
    public static ArrayList<String> followingALFromPrefs = new ArrayList<>();
    /**
     * Row models for the list view; cleared and rebuilt from followingALFromPrefs on each database
     * answer, and kept in step with it by the add and unfollow handlers.
     */
    public static ArrayList<FollowedItem> followingItemsLst = new ArrayList<>();

    Button addFollowingBtn;
    AutoCompleteTextView tvFollow;
    public LinearLayout llFollowedContainer;
    ImageButton btnSearchFollowing;
    FollowingListAdaptor followedLVAdapter;
    ListView followingLV;
    CheckBox notificationCheckbox;
    protected View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.following_fragment, container,false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        addFollowingBtn = mView.findViewById(R.id.btnAddFollowing);
        addFollowingBtn.setTypeface(font);
        btnSearchFollowing = mView.findViewById(R.id.btnSearchFollowing);
        btnSearchFollowing.setVisibility(View.GONE);
        ImageButton tvClearButton = mView.findViewById(R.id.clear_button);
        tvFollow = mView.findViewById(R.id.autoCompleteTextView);
        llFollowedContainer = mView.findViewById(R.id.llFollowedContainer);
        //Set autoCompleteTextView
        if(MainActivity.subjectsArr != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.select_dialog_item, MainActivity.subjectsArr);

            tvFollow.setThreshold(2);
            tvFollow.setAdapter(adapter);

            tvFollow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                    tvFollow.dismissDropDown();
                    tvFollow.setThreshold(30);   //this will prevent auto completion popup after onItemClick
                }
            });
        }

        tvClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvFollow.setText("");
            }
        });

        btnSearchFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when a focused view with a window token exists.
                if(getActivity().getCurrentFocus()!= null&&getActivity().getCurrentFocus().getWindowToken()!= null)
                inputManager.hideSoftInputFromWindow(getActivity().
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                tvFollow.setThreshold(2);
                llFollowedContainer.setVisibility(View.VISIBLE);
                MainActivity.carouselPager.setVisibility(View.GONE);
                getActivity().findViewById(R.id.back_btn_container).setVisibility(View.VISIBLE);
                // Replacing the fragment in fragment_container with addToBackStack lets Back
                // return to this screen; the back button container is shown and the carousel
                // hidden for the news view.
                NewsFragment nf = NewsFragment.getInstance(true, "", true);

                getFragmentManager().beginTransaction().replace(R.id.fragment_container,nf).addToBackStack(null).commit();
            }
        });

        addFollowingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(getActivity().getCurrentFocus()!= null)
                inputManager.hideSoftInputFromWindow(getActivity().
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                tvFollow.setThreshold(2);
                llFollowedContainer.setVisibility(View.VISIBLE);
                // Quotes are removed and every word is capitalized, e.g. "leBRON james" becomes
                // "Lebron James", so the duplicate check below works whatever case was typed.
                String textToFollow = WordUtils.capitalizeFully(tvFollow.getText().toString().replace("\"",""));
                tvFollow.setText("");

                if(textToFollow != null) {
                    // Names of three characters or fewer are ignored. A new name goes to the top
                    // of the shown rows but to the end of followingALFromPrefs, so the order only
                    // matches again after onResume rebuilds the rows; it starts with notifications
                    // off.
                    if(textToFollow.length() > 3&&!followingALFromPrefs.contains(textToFollow)) {
                        FollowedItem item = new FollowedItem(textToFollow, false);
                        followingItemsLst.add(0,item);
                        followingALFromPrefs.add(textToFollow);
                        // Before the database has answered there is no adapter yet; its answer
                        // builds the list from followingALFromPrefs, new name included.
                        if (followedLVAdapter != null)
                            followedLVAdapter.notifyDataSetChanged();
                    }
                }
                // Preferences are saved even when nothing was added, which writes the same set
                // again.
                saveFollowingPreferences(getActivity());
                btnSearchFollowing.setVisibility(View.VISIBLE);
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A single read on each resume, so flags changed elsewhere appear only after the next
        // resume.
        FirebaseDatabase.getInstance().getReference("followersById").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The screen was left before the answer came; the next resume reads again.
                if (getView() == null)
                    return;
                if(followingALFromPrefs != null) {
                    followingLV = mView.findViewById(R.id.followingLV);
                    followingItemsLst.clear();
                    for(String team : followingALFromPrefs){
                        boolean boolToSet = false;
                    // Names are looked up with each '.' replaced by '&', since Realtime Database
                    // keys cannot contain '.', e.g. "J.R. Smith" is read as "J&R& Smith". Only a
                    // value whose text is "true" marks the name as subscribed; a missing id or
                    // value leaves it false.
                    if(MainActivity.firebaseMessageId != null && dataSnapshot.child(MainActivity.firebaseMessageId).child(team.replace(".","&")).getValue() != null){
                        boolToSet = "true".equals(dataSnapshot.child(MainActivity.firebaseMessageId).child(team.replace(".","&")).getValue().toString());
                        }
                        FollowedItem item = new FollowedItem(team,boolToSet);
                                followingItemsLst.add(item);
                    }
                }
                // Each answer builds a new adapter over the same static list, so later calls to
                // notifyDataSetChanged from the add and unfollow handlers redraw these rows.
                followedLVAdapter = new FollowingListAdaptor(getActivity(),
                        R.layout.following_item, followingItemsLst);
                followingLV.setAdapter(followedLVAdapter);
                // With no names, both the container and the search button are hidden because there
                // is nothing to show or search.
                if(followingItemsLst.size() == 0){
                    llFollowedContainer.setVisibility(View.GONE);
                    btnSearchFollowing.setVisibility(View.GONE);
                }else{
                    llFollowedContainer.setVisibility(View.VISIBLE);
                    btnSearchFollowing.setVisibility(View.VISIBLE);
                }
                getActivity().findViewById(R.id.followingProgressBar).setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("UpdateStoriesDbErr", databaseError.toString());
                if (getView() != null)
                    getView().findViewById(R.id.followingProgressBar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the names as a string set under "key" in the "followedPlayers" preferences, with
     * MainActivity.subject under "sport", and apply writes them without blocking. A set keeps no
     * order, so the saved copy loses the list's order. A null context, as getActivity gives when
     * the fragment is detached, skips the save.
     */
    public static void saveFollowingPreferences(Context ctx) {
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(
                    "followedPlayers", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            Set<String> set = new HashSet<>();
            for (String item : followingALFromPrefs) {
                set.add(item);
            }
            editor.putStringSet("key", set);
            editor.putString("sport", MainActivity.subject);
            editor.apply();
        }
    }

    /**
     * Adapter over followingItemsLst whose rows show a name, an unfollow button and a
     * notifications checkbox; both controls change the shared lists and the database.
     */
    private class FollowingListAdaptor extends ArrayAdapter<FollowedItem> {
        private List<FollowedItem> followedItemsLst;

        private FollowingListAdaptor(Context context, int textViewResourceId,
                                     List<FollowedItem> followedItemsLst) {
            super(context, textViewResourceId, followedItemsLst);
            this.followedItemsLst = followedItemsLst;
        }

        @Override
        public int getCount() {
            return this.followedItemsLst != null ? this.followedItemsLst
                    .size() : 0;
        }

        @Override
        public FollowedItem getItem(int position) {
            return this.followedItemsLst != null ? this.followedItemsLst
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids move when rows are removed.
            return position;
        }


        @Override
        public View getView(final int itemPosition, View cView, ViewGroup parent) {
            View view = cView;
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every row is inflated fresh instead of reusing cView, so each row gets new listeners
            // and none left from an earlier item.
            view = inflater.inflate(R.layout.following_item, null);

                final FollowedItem followedItem = followedItemsLst.get(itemPosition);

                TextView followedName = view.findViewById(R.id.name);
                if (followedItem.name != null) {
                    followedName.setText(followedItem.name);
                }

                ImageButton favBtn = view.findViewById(R.id.unfollow_button);
                favBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // itemPosition is fixed when the row is built; notifyDataSetChanged below
                        // rebuilds every row after the removal, so the remaining rows get their
                        // new positions.
                        String name = followedItemsLst.get(itemPosition).name;
                        // The database entry is switched off first, then the name leaves both
                        // lists and the preferences are saved.
                        MainActivity.updateFollowingDb(false, name);
                        followingALFromPrefs.remove(name);
                        followedItemsLst.remove(followedItemsLst.get(itemPosition));
                        if(followedItemsLst.size() == 0) {
                            btnSearchFollowing.setVisibility(View.GONE);
                        }
                        followedLVAdapter.notifyDataSetChanged();
                        saveFollowingPreferences(getActivity());
                    }
                });

            notificationCheckbox = view.findViewById(R.id.notifications_checkbox);
            // The checked state is set before the listener is attached, so filling in a row does
            // not write to the database.
            notificationCheckbox.setChecked(followedItem.isSubscribedNotifications);

            if(view != null){
                notificationCheckbox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The model is updated as well, so a redraw of the row shows the
                                // user's choice until the next database read replaces it.
                                followedItem.isSubscribedNotifications = isChecked;
                                MainActivity.updateFollowingDb(isChecked,followedItemsLst.get(itemPosition).name);
                            }
                });
            }else{
                notificationCheckbox.setOnCheckedChangeListener(null);
            }
            return view;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && getActivity() != null) {
            // Set title bar
            getActivity().setTitle("Following");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
