/*
 * Fills MainActivity's shared autocomplete list with names downloaded as JSON from a feed chosen
 * by the app_subject string resource, then turns that list into MainActivity.subjectsArr.
 * doInBackground picks the feed, reads it through getPlayersLstJson and parses it in the shape
 * that subject's feed uses. onPostExecute then runs on the UI thread and builds the array, adding
 * NewsFragment.oneWordTeamArr unless the subject is crypto. When subjectsArr is already set the
 * download is skipped, but onPostExecute still rebuilds the array from whatever lstAutoComplete
 * already holds.
 */
package com.obbero.sharedcode.rssreader.asyncTasks;

import android.os.AsyncTask;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.NewsFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsListTask extends AsyncTask<String, String, String> {
    /**
     * Kept only to read the app_subject resource; no arguments passed to execute are read.
     */
    private MainActivity mainActivity;

    public SubjectsListTask(MainActivity _mainActivity) {
        this.mainActivity = _mainActivity;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks into a StringWriter and returns the
     * text, or an empty string for a null stream. A read error is printed and the text read up to
     * that point is returned; the stream is closed in the finally block, so only an IOException
     * from close leaves the method.
     */
    public String getPlayersLstJson(InputStream in) throws IOException {
        String rslt = "";
        if (in != null) {

            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                in.close();
            }
            rslt = writer.toString();
        }
        return rslt;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Skipping when subjectsArr is already set keeps a repeat run from adding every name to
        // lstAutoComplete a second time.
        if (MainActivity.subjectsArr == null) {
            // The basketball feed is the default, so any subject other than baseball or crypto
            // downloads it, though only the basketball branch below parses it.
            String url = "http://data.nba.net/10s/prod/v1/2016/players.json";
            if (mainActivity.getResources().getString(R.string.app_subject).equals("baseball")) {
                url = "https://api.fantasydata.net/v3/mlb/stats/json/Players?key=YOUR_FANTASYDATA_API_KEY";
            }
            if (mainActivity.getResources().getString(R.string.app_subject).equals("crypto")) {
                url = "https://api.coinmarketcap.com/v1/ticker";
            }

            //Getting players JSON
            URL playersURL = null;
            String jsonPlayersLst = "";
            HttpURLConnection conn = null;
            try {
                playersURL = new URL(url);
                conn = (HttpURLConnection) playersURL.openConnection();
                // An exception from getInputStream or the read is only printed and leaves
                // jsonPlayersLst empty, so the parse below fails with a JSONException that is also
                // printed and no names are added.
                jsonPlayersLst = getPlayersLstJson(new BufferedInputStream(conn.getInputStream()));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }

            if (jsonPlayersLst != null) {
                try {
                    // Basketball data is an object whose league.standard array holds the players;
                    // each becomes "firstName lastName", e.g. firstName "A" and lastName "B" add
                    // "A B".
                    if (mainActivity.getResources().getString(R.string.app_subject).equals("basketball")) {
                        JSONObject json = new JSONObject(jsonPlayersLst);
                        JSONObject league = json.getJSONObject("league");
                        JSONArray newJsonArray = league.getJSONArray("standard");

                        for (int i = 0; i < newJsonArray.length(); i++) {
                            JSONObject player = newJsonArray.getJSONObject(i);

                            MainActivity.lstAutoComplete.add(player.get("firstName").toString() + " " + player.get("lastName").toString());
                        }
                    }
                    // Baseball and crypto data are top-level arrays; baseball joins FirstName and
                    // LastName, while crypto takes only the name field.
                    if (mainActivity.getResources().getString(R.string.app_subject).equals("baseball")) {
                        JSONArray newJsonArray = new JSONArray(jsonPlayersLst);
                        for (int i = 0; i < newJsonArray.length(); i++) {
                            JSONObject player = newJsonArray.getJSONObject(i);
                            MainActivity.lstAutoComplete.add(player.get("FirstName") + " " + player.get("LastName"));
                        }
                    }
                    if (mainActivity.getResources().getString(R.string.app_subject).equals("crypto")) {
                        JSONArray newJsonArray = new JSONArray(jsonPlayersLst);
                        for (int i = 0; i < newJsonArray.length(); i++) {
                            JSONObject player = newJsonArray.getJSONObject(i);
                            MainActivity.lstAutoComplete.add(player.get("name").toString());
                        }
                    }
                } catch (JSONException e) {
                    // A bad entry ends its loop early, but names added before it stay in the list.
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(String o) {
        super.onPostExecute(o);
        // The array is rebuilt from the whole list each time, on the UI thread, so it holds every
        // name added so far.
        MainActivity.subjectsArr = MainActivity.lstAutoComplete
                .toArray(new String[MainActivity.lstAutoComplete.size()]);

        // Team names are appended only for non-crypto subjects; ArrayUtils.addAll returns a new
        // array with the player names first and then the teams.
        if (!mainActivity.getResources().getString(R.string.app_subject).equals("crypto")) {
            //Add teams to autoCompleteTextView:
            MainActivity.subjectsArr = ArrayUtils.addAll(MainActivity.subjectsArr,
                    NewsFragment.oneWordTeamArr);
        }
    }
}
