/*
 * Shows one conference's standings as a list. newInstance stores the conference in a static field
 * and in the arguments. onCreateView reads it back and builds an East/West spinner set to it, and
 * onActivityCreated starts the first NBAStandingsTask. Each task copies the conference when
 * created, downloads the league's standings JSON on a worker thread, maps team ids to names and
 * fills its own rows, which onPostExecute makes the fragment's list behind a new adapter. Changing
 * the spinner starts another task, and tapping a row opens a web search for the team name.
 */
package com.obbero.sharedcode.rssreader.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.schema.NBAStanding;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NBAStandingsFrag extends ListFragment {
	
	/**
	 * The list shown and searched on click; the adapter reads this field directly, so replacing it
	 * changes the adapter's count and rows.
	 */
	public ArrayList<NBAStanding> nbaStandingLst = null;
	
	/**
	 * Reset on each new view so the spinner's first selection callback, including the one from the
	 * setSelection below, does not start a duplicate load.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Static, so the chosen conference is shared by every instance. newInstance, the arguments and
	 * the spinner overwrite it, and each task takes it when created to pick the array.
	 */
	private static String conference = null;
	/**
	 * Spinner labels; lowercased, each one names an array under the JSON conference object.
	 */
	private List<String> conferenceArr = new ArrayList<String>();
	
	/**
	 * Sets the conference before the fragment exists. The arguments keep it too, and the spinner
	 * updates them, so a fragment that the system recreates after the process was killed reads
	 * it back.
	 */
	public static final NBAStandingsFrag newInstance(String confSet) {
		conference = confSet;
        NBAStandingsFrag f = new NBAStandingsFrag();
        Bundle bundle = new Bundle(2);
        bundle.putString("conference", confSet);
        f.setArguments(bundle);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Clears any views already in the container before this layout is added to it.
		container.removeAllViews();
		// Every new view's spinner reports its first selection, also when Back returns here.
		isFirstLoad = true;
		// Arguments must exist here, so the fragment has to come from newInstance or be recreated
		// with its saved arguments.
		conference = getArguments().getString("conference");
		
		View v = inflater.inflate(R.layout.nba_standings_frag, container, false);
		
		Spinner conferenceSpinner = v.findViewById(R.id.nba_standings_spinner);
		conferenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isFirstLoad){
					NBAStandingsFrag.conference = parent.getItemAtPosition(position).toString();
					getArguments().putString("conference", NBAStandingsFrag.conference);
					
					// Each fetch fills a list of its own, which replaces this one when it is done,
					// so the other conference's rows are not appended.
					nbaStandingLst = new ArrayList<NBAStanding>();
					new NBAStandingsTask().execute();
				} else {
					isFirstLoad = false;
				}				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		conferenceArr = new ArrayList<String>();
		// East is position 0, so the spinner shows it when no label matches the stored conference.
		conferenceArr.add("East");
		conferenceArr.add("West");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item,
				conferenceArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		conferenceSpinner.setAdapter(adapter);
		// The spinner starts on the conference shown, whatever its letter case.
		for (int i = 0; i < conferenceArr.size(); i++)
			if (conferenceArr.get(i).equalsIgnoreCase(conference))
				conferenceSpinner.setSelection(i);
		
		return v;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initial load for the conference set by newInstance or kept in the arguments.
		nbaStandingLst = new ArrayList<NBAStanding>();
		new NBAStandingsTask().execute();
	}
	
	private class NBAStandingsTask extends AsyncTask<Void, Void, Void>{
		
		// This fetch's conference and rows; the rows become the shown list in onPostExecute.
		private final String conference = NBAStandingsFrag.conference;
		private final ArrayList<NBAStanding> rows = new ArrayList<NBAStanding>();
		/**
		 * Shown in onPreExecute and dismissed by onPostExecute or by the view's ON_DESTROY
		 * observer, whichever runs.
		 */
		private ProgressDialog progress = null;

		@Override
        protected void onPreExecute() {
			
        	progress = ProgressDialog.show(getActivity(), null, "Loading");
        	// If the view goes first, the dialog closes with it, while its window is still there.
        	getViewLifecycleOwner().getLifecycle().addObserver(new LifecycleEventObserver() {
        		@Override
        		public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        			if (event == Lifecycle.Event.ON_DESTROY)
        				progress.dismiss();
        		}
        	});
        	
            // Things to be done before execution of long running operation. For
            // example showing ProgessDialog
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
		protected Void doInBackground(Void... params) {
        	// Maps NBA team ids to display names
        	HashMap<String, String> map = new HashMap<>();
        	map.put("1610612737","Atlanta Hawks");
        	map.put("1610612738","Boston Celtics");
        	map.put("1610612751","Brooklyn Nets");
        	map.put("1610612766","Charlotte Hornets");
        	map.put("1610612741","Chicago Bulls");
        	map.put("1610612739","Cleveland Cavaliers");
        	map.put("1610612742","Dallas Mavericks");
        	map.put("1610612743","Denver Nuggets");
        	map.put("1610612765","Detroit Pistons");
        	map.put("1610612744","Golden State Warriors");
        	map.put("1610612745","Houston Rockets");
        	map.put("1610612754","Indiana Pacers");
        	map.put("1610612746","Los Angeles Clippers");
        	map.put("1610612747","Los Angeles Lakers");
        	map.put("1610612763","Memphis Grizzlies");
        	map.put("1610612748","Miami Heat");
        	map.put("1610612749","Milwaukee Bucks");
        	map.put("1610612750","Minnesota Timberwolves");
        	map.put("1610612740","New Orleans Pelicans");
        	map.put("1610612752","New York Knicks");
        	map.put("1610612760","Oklahoma City Thunder");
        	map.put("1610612753","Orlando Magic");
        	map.put("1610612755","Philadelphia 76ers");
        	map.put("1610612756","Phoenix Suns");
        	map.put("1610612757","Portland Trail Blazers");
        	map.put("1610612758","Sacramento Kings");
        	map.put("1610612759","San Antonio Spurs");
        	map.put("1610612761","Toronto Raptors");
        	map.put("1610612762","Utah Jazz");
        	map.put("1610612764","Washington Wizards");

            String json = "";            
            // One response holds both conferences, and this task's conference picks which array is
            // read.
            String url = "https://data.nba.net/prod/v1/current/standings_conference.json"; 
            URL uri = null;
            try{		        
                uri = new URL(url);
                // Any connection or read failure prints the stack trace and ends with rows empty,
                // so onPostExecute shows an empty list.
                HttpURLConnection urlConnection = (HttpURLConnection)uri.openConnection();
                json = convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
            }catch(Exception ex){
            	ex.printStackTrace();
            	return null;
            }
            if (json != null && !json.isEmpty()){
	        	try{
	        		// Path: league.standard.conference, then the array named by the lowercased
	        		// conference, so East reads conference.east; each entry is an object read
	        		// field by field as strings.
	        		JSONObject jData = new JSONObject(json);
	        		JSONObject jLeague = jData.getJSONObject("league");
	        		JSONObject jStandard = jLeague.getJSONObject("standard");
        			JSONObject jConference = jStandard.getJSONObject("conference");
        			JSONArray jTeams = jConference.getJSONArray(conference.toLowerCase());
        			for(int i = 0;i<jTeams.length();i++){
						JSONObject jTeam = (JSONObject) jTeams.get(i);
						NBAStanding standing = new NBAStanding();
						// An id not in the map leaves team null.
						standing.team = map.get(jTeam.getString("teamId"));
						standing.win = jTeam.getString("win");
						standing.loss = jTeam.getString("loss");
						standing.winPct = jTeam.getString("winPct");
						standing.confRank = jTeam.getString("confRank");
						standing.streak = jTeam.getString("streak");
						standing.gamesBehind = jTeam.getString("gamesBehind");
						// Any non-empty clinchedPlayoffsCode counts as clinched; getView then puts
						// x before the rank.
						if (!jTeam.getString("clinchedPlayoffsCode").isEmpty()){
							standing.playoffsClinched = true;
						}else{
							standing.playoffsClinched = false;
						}
	        			rows.add(standing);
					}
	        	}
	        	catch (JSONException e){
	        		// A parse error keeps the teams added before it, so a partial table can still
	        		// be shown; if the conference array itself is missing, rows stay empty.
	        		e.printStackTrace();
	        	}
            }else{
            	Log.e("NBAStandingsTask error", "Couldn't get any data from the url");
            }
            return null;
		}
		
		/**
		 * Reads the whole stream as UTF-8 in 1024-char chunks and closes it even if reading fails;
		 * a null stream gives an empty string, and read errors reach doInBackground's catch.
		 */
		public String convertStreamToString(InputStream is) throws IOException {
			if (is != null) { 
				Writer writer = new StringWriter(); 
				 
				char[] buffer = new char[1024]; 
				try { 
					Reader reader = new BufferedReader(new InputStreamReader(is, 
						"UTF-8")); 
					int n; 
					while ((n = reader.read(buffer)) != -1) { 
						writer.write(buffer, 0, n); 
					} 
				} finally { 
					is.close(); 
				} 
				return writer.toString(); 
			} else { 
				return ""; 
			}
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// The screen was left while loading: there is no list to fill, and its dialog has
			// closed with the view.
			if (getView() == null)
				return;
			// This task's rows replace the fragment's list only here, after the view check, so a
			// task whose view is gone leaves the list alone.
			nbaStandingLst = rows;
			NBAStandingsLstAdaptor adapter = new NBAStandingsLstAdaptor(getActivity(), 
					R.layout.nba_leader_item, nbaStandingLst);
			
			// A new adapter for each finished task; its constructor also removes the list
			// dividers.
			setListAdapter(adapter);
			
			progress.dismiss();
			
            super.onPostExecute(result);
			}
	}
	
	@Override 
    public void onListItemClick(ListView l, View v, int position, long id) { 
      super.onListItemClick(l, v, position, id);
      
      // position indexes nbaStandingLst, the list the adapter shows, and the team name becomes the
      // search query.
      String url = "http://www.google.com/m/search?q=" + nbaStandingLst.get(position).team;
      try {
      	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException exc){
      	// When no app can handle the view intent, a toast is shown instead of the exception ending
      	// the app.
      	Toast.makeText(MainActivity.context, "Unable to load story...", Toast.LENGTH_LONG).show();
      }
    }	
	
	@Override
	public void onResume(){
		// Runs each time this screen returns to the front, so the title is set again after another
		// screen changed it.
		getActivity().setTitle("Standings");
		super.onResume();
	}
	
	/**
	 * Row adapter whose count and items read the fragment's current nbaStandingLst, not the list
	 * handed to the constructor; onPostExecute passes that same list.
	 */
	private class NBAStandingsLstAdaptor extends ArrayAdapter<NBAStanding> {
		
		public NBAStandingsLstAdaptor(Context context, int textViewResourceId,
				List<NBAStanding> items) {
			super(context, textViewResourceId, items);
			
			// Needs the fragment's list view, which exists because onPostExecute only builds this
			// adapter while getView() is non-null.
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}

		@Override
		public int getCount() {
			return nbaStandingLst != null ? nbaStandingLst.size() : 0 ;
		}

		@Override
		public NBAStanding getItem(int position) {
			return nbaStandingLst == null ? null : nbaStandingLst.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when one is given, else inflates nba_standings_item without a
			// parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.nba_standings_item, null);
			}

			NBAStanding standing = nbaStandingLst.get(position);
			
			TextView tvRank = v.findViewById(R.id.confRank);
			// A clinched team shows x before its rank, so rank 1 becomes x 1.
			tvRank.setText((standing.playoffsClinched) ? "x " + standing.confRank : standing.confRank);
			
			TextView tvTeam = v.findViewById(R.id.team);
			tvTeam.setText(standing.team);
			
			TextView tvRecord = v.findViewById(R.id.record);
			// For example win 50, loss 32 and winPct 0.610 show as 50 - 32  (0.610).
			tvRecord.setText(standing.win + " - " + standing.loss + "  ("+ standing.winPct + ")");
			
			TextView tvGamesBehind = v.findViewById(R.id.gamesBehind);
			// Only the exact string 0 shows as a lone dash; any other value gets a dash before it,
			// so 2.5 shows as - 2.5.
			tvGamesBehind.setText((standing.gamesBehind.equals("0")) ? "-  " : "- " + standing.gamesBehind);
			
			return v;
		}
	}
}
