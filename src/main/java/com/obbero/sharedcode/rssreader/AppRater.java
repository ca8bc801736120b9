/*
 * Counts app launches in a per-package preferences file and, once enough launches and days have
 * passed, shows a custom dialog asking the user to rate the app. appLaunched must run first,
 * because it sets the static packageName and appName that showRateDialog and rateApp read later.
 * The same preferences editor is handed to the dialog, and its buttons write the "dontshowagain"
 * flag that makes every later appLaunched return at once.
 */
package com.obbero.sharedcode.rssreader;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obbero.sharedcode.R;

public class AppRater extends FragmentActivity {

    public static String appName;
    public static String packageName;
    // ratings with 5 launches after at least 2 days
    private final static int DAYS_UNTIL_PROMPT = 2;
    /**
     * Both thresholds must be met. With these values the dialog first appears on the fifth launch
     * at least 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms after the first recorded launch, and again
     * on every later launch until the flag is set.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void appLaunched(Context mContext, String pckgName, String apName) {
        packageName = pckgName;
        appName = apName;

        SharedPreferences prefs = mContext.getSharedPreferences(pckgName
                + "apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // The count includes the current launch, since the stored value starts at 0 and is
        // incremented before the check.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch was recorded yet, so the current time starts the
        // waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        editor.apply();
    }

    /**
     * Static so the anonymous button listeners can dismiss the dialog; it is assigned just before
     * show, so it is set before any button can be clicked.
     */
    static AlertDialog alertDialog;

    public static void showRateDialog(final Context mContext,
                                             final SharedPreferences.Editor editor) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rateView = inflater.inflate(R.layout.app_rater_dialog, null);

        ((TextView) rateView.findViewById(R.id.tvTitle)).setText(appName);

        final CheckBox cbDontShowAgain = rateView.findViewById(R.id.cbDontShowAgain);

        Button btnDontRate = rateView.findViewById(R.id.btnDontRate);
        btnDontRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Declining stops future prompts only when the checkbox is ticked; otherwise the
                // prompt returns on the next qualifying launch.
                if (editor != null && cbDontShowAgain.isChecked()) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
            }
        });

        Button btnRate = rateView.findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp(mContext);
                alertDialog.dismiss();
                // Choosing to rate always stops future prompts, whatever the checkbox says.
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
        });

        builder.setView(rateView);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the Play Store details page for the stored packageName; if no app handles the view
     * intent, the exception is only logged.
     */
    public static void rateApp(Context mContext) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mContext.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
