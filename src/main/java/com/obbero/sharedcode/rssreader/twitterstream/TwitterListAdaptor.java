/*
 * Binds each tweet to a row of R.layout.tweet: an avatar loaded through Picasso, the @handle, the
 * cleaned text, a formatted date, and hidden views holding the raw created_at and the first URL.
 * Each row gets an OnTweetClickListener, which reads those hidden texts back to open and record
 * the tweet. The list it is given must be a Twitter.
 */
package com.obbero.sharedcode.rssreader.twitterstream;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.shared.SharedService;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TwitterListAdaptor extends ArrayAdapter<Tweet> {

	private Twitter tweets;
	private Context context;
	
	public TwitterListAdaptor(Context context,
			int resourceId, List<Tweet> objects) {
		super(context, resourceId, objects);
		// A list that isn't a Twitter throws ClassCastException here. The adapter keeps a
		// reference to the caller's list rather than a copy of it.
		tweets = (Twitter) objects;
		this.context = context;
	}


	@Override
	public int getCount() {
		return tweets != null ?  tweets.size() : 0 ;
	}

	@Override
	public Tweet getItem(int position) {
		return tweets != null ?  tweets.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so every view below is set each time to keep a reused row from
		// showing old content.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tweet, null);
		}
		
		Tweet twtObj = tweets.get(position);
		
		
		ImageView twitter_image = convertView.findViewById(R.id.twitter_image);
		Picasso.get()
        .load(twtObj.getImageUrl())
        .into(twitter_image);

		
		TextView twitterHandle = convertView.findViewById(R.id.user_name);
		twitterHandle.setText("@" + twtObj.getAuthor());

		TextView tvTitle = convertView.findViewById(R.id.tvTitle);

		String tweetTxt = twtObj.getTweetContent();

		
		if (tweetTxt.contains("http"))
			tweetTxt = tweetTxt.substring(0,tweetTxt.indexOf("http"));
		
		tweetTxt = tweetTxt.equals("") ? " " : tweetTxt;	
		// "&amp;" goes last, so a typed "&lt;" (sent as "&amp;lt;") stays as typed.
		tweetTxt = tweetTxt.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
	    
		tvTitle.setText(tweetTxt);

		TextView timestamp = convertView
				.findViewById(R.id.timestamp);

		final String created_str = twtObj.getDateCreated();
		// The raw created_at stays in this view for OnTweetClickListener to parse.
		timestamp.setText(created_str);

		TextView tvDate = convertView.findViewById(R.id.date);
		
		 tvDate.setText(SharedService.formatDate(created_str,"EEE MMM dd HH:mm:ss ZZZZZ yyyy"));

		  TextView tweetCount = convertView.findViewById(R.id.fave_count);

		  tweetCount.setText( "");

		final TextView tvLink = convertView.findViewById(R.id.link);
		tvLink.setVisibility(View.GONE);

		String tweetStr = twtObj.getTweetContent().replaceAll("&amp;", "&");
		
		try {

			if (tweetStr.length() - (tweetStr.indexOf("http")) > 22 && tweetStr.contains("http")){
					String tvLinkStr = tweetStr.substring(tweetStr.indexOf("http"),
							tweetStr.indexOf("http")+ 23);
				tvLink.setText(tvLinkStr);
			} else {
				tvLink.setText("");
			}
			
		} catch (StringIndexOutOfBoundsException e){
			Log.e("invalid input", "Exception: " + e.getMessage() );
			tvLink.setText(tweetStr);	
		}  finally {
			convertView.setOnClickListener(new OnTweetClickListener(context));
		}
		
		return convertView;

	}

}
