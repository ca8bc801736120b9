/*
 * Shows league leaders for one stat as a list, fetched from a public stats web service.
 * newInstance stores the stat in a static field and in the arguments. onCreateView reads it back
 * and builds a spinner of stat names, and onActivityCreated starts the first NBALeadersTask. Each
 * task copies the stat when created, downloads and parses JSON on a worker thread into its own
 * rows, then in onPostExecute makes those rows the fragment's list behind a new adapter that reads
 * that list. Picking another stat in the spinner starts a new task, and tapping a row opens a web
 * search for the player's name.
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
import com.obbero.sharedcode.rssreader.schema.NBALeagueLeader;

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

public class NBALeadersFrag extends ListFragment {
	
	/**
	 * The list shown and searched on click; the adapter reads this field directly, so replacing it
	 * changes what the adapter counts and returns.
	 */
	public ArrayList<NBALeagueLeader> nbaLeaderList = null;
	
	/**
	 * Reset on each new view so the spinner's first selection callback, fired after its adapter is
	 * set, does not start a second load on top of the one from onActivityCreated.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Static, so the selected stat is shared by every instance of this fragment. newInstance, the
	 * arguments and the spinner overwrite it, and each task takes it when created for its query
	 * and column index.
	 */
	private static String statToShow = null;
	/**
	 * Spinner labels; each one must also be a key in doInBackground's map and a case in
	 * getStatIndex, or the query and column lookup find nothing.
	 */
	private List<String> statsArr = new ArrayList<String>();
	
	/**
	 * Sets the stat before the fragment exists. The arguments keep it too, and the spinner updates
	 * them, so a fragment that the system recreates after the process was killed reads it back.
	 */
	public static final NBALeadersFrag newInstance(String statToSet) {
		statToShow = statToSet;
        NBALeadersFrag f = new NBALeadersFrag();
        Bundle bundle = new Bundle(2);
        bundle.putString("statToShow", statToSet);
        f.setArguments(bundle);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Clears any views already in the container before this layout is added to it.
		container.removeAllViews();
		// Every new view's spinner reports its first selection, also when Back returns here.
		isFirstLoad = true;
		// Arguments must exist here, so the fragment has to be made through newInstance or
		// recreated from its saved arguments.
		statToShow = getArguments().getString("statToShow");
		
		View v = inflater.inflate(R.layout.nba_leaders_frag, container, false);
		
		Spinner statSpinner = v.findViewById(R.id.nba_leaders_spinner);
		statSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isFirstLoad){
					NBALeadersFrag.statToShow = parent.getItemAtPosition(position).toString();
					getArguments().putString("statToShow", NBALeadersFrag.statToShow);
					
					// Each task fills a list of its own, which replaces this one when it is done,
					// so rows from the previous stat are not mixed into the new results.
					nbaLeaderList = new ArrayList<NBALeagueLeader>();
					new NBALeadersTask().execute();
				} else {
					isFirstLoad = false;
				}				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		// The order sets the spinner positions, and a new spinner starts on position 0, Points.
		statsArr = new ArrayList<String>();
		statsArr.add("Points");
		statsArr.add("Rebounds");
		statsArr.add("Assists");
		statsArr.add("Blocks");
		statsArr.add("Minutes");
		statsArr.add("Steals");
		statsArr.add("Offensive Rebounds");
		statsArr.add("Defensive Rebounds");
		statsArr.add("Turnovers");
		statsArr.add("Efficiency (7 stat composite)");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item,
				statsArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statSpinner.setAdapter(adapter);
		
		return v;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initial load for the stat read in onCreateView; the task copies the static field when it
		// is constructed here.
		nbaLeaderList = new ArrayList<NBALeagueLeader>();
		new NBALeadersTask().execute();
	}
	
	private class NBALeadersTask extends AsyncTask<Void, Void, Void>{
		
		// This task's stat and rows; the rows become the shown list in onPostExecute.
		private final String stat = NBALeadersFrag.statToShow;
		private final ArrayList<NBALeagueLeader> rows = new ArrayList<NBALeagueLeader>();
		/**
		 * Shown in onPreExecute and dismissed by onPostExecute or by the view's ON_DESTROY
		 * observer, whichever runs.
		 */
		private ProgressDialog progress = null;

		@Override
        protected void onPreExecute() {
			
        	progress = ProgressDialog.show(getActivity(), null, "      Loading");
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
        	// Spinner label to the StatCategory value sent in the query, for example Points is
        	// sent as StatCategory=PTS.
        	HashMap<String, String> map = new HashMap<>();
        	map.put("Points","PTS");
        	map.put("Rebounds","REB");
        	map.put("Assists","AST");
        	map.put("Blocks","BLK");
        	map.put("Minutes","MIN");
        	map.put("Steals","STL");
        	map.put("Offensive Rebounds","OREB");
        	map.put("Defensive Rebounds","DREB");
        	map.put("Turnovers","TOV");
        	map.put("Efficiency (7 stat composite)","EFF");

            String json = "";
            
            String url = "https://stats.nba.com/stats/leagueLeaders?LeagueID=00&PerMode=PerGame&Scope=S&Season=2017-" +
            		"18&SeasonType=Regular+Season&StatCategory=" + map.get(stat); 
            URL uri = null;
            try{		        
                uri = new URL(url);
                // Any failure opening or reading the connection is logged and ends the task with
                // rows empty, so onPostExecute shows an empty list.
                HttpURLConnection urlConnection = (HttpURLConnection)uri.openConnection();
                json = convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
            }catch(Exception ex){
            	Log.e("NBALeadersTask error", String.valueOf(ex.getMessage()));
            	return null;
            }
            if (json != null && !json.isEmpty()){
	        	try{
	        		// Expected shape: resultSet.rowSet, an array of row arrays, where column 1 is
	        		// the rank, 2 the name, 3 the team, and getStatIndex picks the value column.
	        		JSONObject jData = new JSONObject(json);
	        		JSONObject jResult = jData.getJSONObject("resultSet");
	        		JSONArray jRowSet = jResult.getJSONArray("rowSet");
	        		
        			for(int i = 0;i<jRowSet.length();i++){
						JSONArray jRow = jRowSet.getJSONArray(i);
						NBALeagueLeader leader = new NBALeagueLeader();
						leader.name = jRow.get(2).toString();
						leader.average = jRow.get(getStatIndex()).toString();
						leader.teamAbbr = jRow.get(3).toString();
						leader.rank = jRow.get(1).toString();
	        			rows.add(leader);
					}
	        	}
	        	catch (JSONException e){
	        		// A parse error keeps the rows added before the failing one, so a partial list
	        		// can still be shown.
	        		Log.e("Leaders JSONException", e.getMessage());
	        		e.printStackTrace();
	        	}
            }else{
            	Log.e("NBALeadersTask error", "Couldn't get any data from the url");
            }
            return null;
		}		
		
		@Override
        protected void onPostExecute(Void result) {
			// The screen was left while loading: there is no list to fill, and its dialog has
			// closed with the view.
			if (getView() == null)
				return;
			// This task's rows replace the fragment's list only here, after the view check, so a
			// task whose view is gone leaves the list alone.
			nbaLeaderList = rows;
			NBALeadersLstAdaptor adapter = new NBALeadersLstAdaptor(getActivity(), 
					R.layout.nba_leader_item, nbaLeaderList);
			
			// A new adapter for each finished task; its constructor also removes the list
			// dividers.
			setListAdapter(adapter);
			
			progress.dismiss();
			
            super.onPostExecute(result);
			}
		
		// Column of this task's stat in each rowSet entry
		private int getStatIndex(){
			// Each label maps to a fixed column, for example Rebounds gives 17; an unknown or null
			// stat falls through to column 0, and equals on the literal keeps null from throwing.
			if ("Points".equals(stat)) {
				return 22;  
			} else if ("Rebounds".equals(stat)) {
				return 17;  
			} else if ("Assists".equals(stat)) {
				return 18;  
			} else if ("Blocks".equals(stat)) {
				return 20;  
			} else if ("Minutes".equals(stat)) {
				return 5;  
			} else if ("Steals".equals(stat)) {
				return 19;  
			} else if ("Offensive Rebounds".equals(stat)) {
				return 15;  
			} else if ("Defensive Rebounds".equals(stat)) {
				return 16;  
			} else if ("Turnovers".equals(stat)) {
				return 21;  
			} else if ("Efficiency (7 stat composite)".equals(stat)) {
				return 23;  
			} else {
				return 0;
			}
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
	}
	
	@Override 
    public void onListItemClick(ListView l, View v, int position, long id) { 
      super.onListItemClick(l, v, position, id);
      
      // position indexes nbaLeaderList, the same list the adapter shows, and the player's name
      // becomes the search query.
      String url = "http://www.google.com/m/search?q=" + nbaLeaderList.get(position).name;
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
		getActivity().setTitle("League Leaders");
		super.onResume();
	}
	
	/**
	 * Row adapter whose count and items come from the fragment's current nbaLeaderList, not the
	 * list passed in; onPostExecute passes that same list.
	 */
	private class NBALeadersLstAdaptor extends ArrayAdapter<NBALeagueLeader> {
		
		public NBALeadersLstAdaptor(Context context, int textViewResourceId,
				List<NBALeagueLeader> items) {
			super(context, textViewResourceId, items);
			
			// Needs the fragment's list view, which exists because onPostExecute only builds this
			// adapter while getView() is non-null.
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}

		@Override
		public int getCount() {
			return nbaLeaderList != null ? nbaLeaderList.size() : 0 ;
		}

		@Override
		public NBALeagueLeader getItem(int position) {
			return nbaLeaderList == null ? null : nbaLeaderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when one is given, else inflates nba_leader_item without a
			// parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.nba_leader_item, null);
			}

			NBALeagueLeader leader = nbaLeaderList.get(position);
			
			TextView tvTeam = v.findViewById(R.id.team);
			tvTeam.setText(leader.teamAbbr);
			
			TextView tvPlayer = v.findViewById(R.id.displayName);
			tvPlayer.setText(leader.name);
			
			TextView tvAvg = v.findViewById(R.id.avgPrice);
			tvAvg.setText(leader.average);
			
			TextView tvRank = v.findViewById(R.id.position);
			tvRank.setText(leader.rank);
			
			return v;
		}
	}
}
