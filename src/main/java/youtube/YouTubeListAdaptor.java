/*
 * Binds each Video to a row that shows its thumbnail through Picasso, title, id, formatted publish
 * date, channel and formatted view count. Rows reuse convertView when one is given. Tapping a row
 * opens the video in the YouTube app, or in the browser when no app handles the app link. The
 * count, the items and the rows all come from the videos field.
 */
package youtube;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.shared.SharedService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class YouTubeListAdaptor extends ArrayAdapter<Video> {
    /**
     * The context this adapter was made with.
     */
    private Context context;
    /**
     * getCount, getItem and getView read this field rather than the superclass's storage.
     */
    private ArrayList<Video> videos;
    public YouTubeListAdaptor(Context context, int resource, ArrayList<Video> objects) {
        super(context, resource, objects);
        this.videos = objects;
        this.context = context;

    }


    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never called with it.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Video getItem(int position) {
        return videos != null ? videos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it changes when a reload reorders the videos.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params of the layout's root are not
            // applied.
            v = vi.inflate(R.layout.youtube, null);
        }
        final Video feed = videos.get(position);
        ImageView iconView = v.findViewById(R.id.twitter_image);
        // Rows without a standard thumbnail load no image, and a reused row drops its old one.
        if (feed.snippet.thumbnails.def != null) {
            // Scaled to 55 by 55 pixels and center-cropped.
            Picasso.get().load(feed.snippet.thumbnails.def.url).resize(55, 55).centerCrop().into(iconView);
        } else {
            // Cancelling stops a pending load for the row's earlier video from filling the image
            // later.
            Picasso.get().cancelRequest(iconView);
            iconView.setImageDrawable(null);
        }

        TextView titleView = v.findViewById(R.id.tvTitle);
        titleView.setText(feed.snippet.title);

        TextView idView = v.findViewById(R.id.id);
        idView.setText(feed.id);

        TextView dateView = v.findViewById(R.id.date);
        // The pattern expects an ISO time in UTC with a literal T and Z.
        dateView.setText(SharedService.formatDate(feed.snippet.publishedAt, "yyyy-MM-dd'T'HH:mm:ss'Z'"));

        TextView userView = v.findViewById(R.id.user_name);
        userView.setText(feed.snippet.channelTitle);

        TextView viewCountView = v.findViewById(R.id.likes);
        // A count that is missing or past the int range shows none.
        try {
            viewCountView.setText( SharedService.formatNumber(Integer.parseInt(feed.statistics.viewCount), ""));
        } catch (NumberFormatException e) {
            viewCountView.setText("");
        }


        // Captured because the listener's own parameter hides v.
        final View finalView = v;

        // Open the video in the YouTube app, falling back to the browser
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read back from the row's id view, and that view is rebound each time
                // the row is bound.
                TextView idView = finalView.findViewById(R.id.id);
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + idView.getText()));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+idView.getText()));
                try {
                    context.startActivity(appIntent);
                } catch (ActivityNotFoundException ex) {
                    context.startActivity(browserIntent);
                }
            }
        });

        return v;
    }

}
