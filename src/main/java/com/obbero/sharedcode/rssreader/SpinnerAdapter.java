/*
 * Adapter for a spinner whose rows each show an image and a text taken from a SpinnerItem. The
 * groupid layout is inflated for every row, in both the closed spinner and its drop-down. The id
 * layout passed to the superclass is not used by the overridden row methods.
 */
package com.obbero.sharedcode.rssreader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbero.sharedcode.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {
    ArrayList<SpinnerItem> list;
    Activity context;
    int groupid;
    LayoutInflater inflater;

    public SpinnerAdapter(Activity context, int groupid, int id,
                          ArrayList<SpinnerItem> list) {
        super(context, id, list);
        this.list = list;
        inflater =(LayoutInflater)context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        this.groupid = groupid;
    }

    public View getView(int position, View convertView, ViewGroup parent ) {
        // A new row is inflated on each call; the layout must contain img and tvSpinner views,
        // which are filled from the item at the same position.
        View itemView = inflater.inflate(groupid, parent, false);
        ImageView imageView = itemView.findViewById(R.id.img);
        imageView.setImageResource(list.get(position).getImageId());

        TextView textView = itemView.findViewById(R.id.tvSpinner);
        textView.setText(list.get(position).getText());

        return itemView;
    }
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
