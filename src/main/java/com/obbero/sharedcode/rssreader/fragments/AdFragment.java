/*
 * Hosts a MoPub banner. onCreateView inflates the layout, makes the host activity the banner's
 * listener and sets the ad unit id, and the static loadBannerAd later asks that banner for an ad.
 * The banner is kept in a static field so other code can load ads without a reference to the
 * fragment. onDestroyView destroys this view's banner and clears the static fields only if no
 * newer view has replaced them.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obbero.sharedcode.R;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;

public class AdFragment extends Fragment {

    private static Context context;

    private static AdView bannerAd;

    public static MoPubView moPubView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.ad_fragment, container, false);
        context = getActivity();

        moPubView = view.findViewById(R.id.mopubAd);
        // The cast requires the host activity to implement MoPubView.BannerAdListener; otherwise
        // creating the view throws ClassCastException.
        moPubView.setBannerAdListener((MoPubView.BannerAdListener) getActivity());
        moPubView.setAdUnitId(getResources().getString(R.string.mopub_banner_id));
        return view;
    }

    @Override
    public void onDestroyView() {
        // This view's banner is destroyed with its listener, the activity; the static fields let
        // go of them unless a newer view has taken their place.
        MoPubView banner = getView().findViewById(R.id.mopubAd);
        banner.setBannerAdListener(null);
        banner.destroy();
        if (moPubView == banner) {
            moPubView = null;
            context = null;
        }
        super.onDestroyView();
    }

    public static void loadBannerAd(){
        // Two package names never load ads. For the others, any exception, including one from a
        // banner that has not been created yet, is logged instead of thrown.
        if(!MainActivity.packageName.contains("com.obbero.whatstrending")&&!MainActivity.packageName.contains("com.obbero.conservativenewspro")) {
            try {
                moPubView.loadAd();
            }catch(Exception ex){
                Log.e("Error loading ", "ad", ex);
            }
        }
    }
}
