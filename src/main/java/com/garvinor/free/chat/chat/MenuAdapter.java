/*
 * Binds MenuItem entries to rows of the menulist_item layout for a list view. getView reuses a
 * recycled row when given one and otherwise inflates a new row. It then fills the row's title,
 * icon and message counter from the item at that position. The list passed to the constructor
 * backs the ArrayAdapter and is the same list getVector returns.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvinor.free.chat.R;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    private LayoutInflater inflater_;
    private List<MenuItem> values_;
    
    /**
     * Returns the list object passed to the constructor, not a copy.
     */
    public List<MenuItem> getVector() {
        return values_;
    }

    public MenuAdapter(Context context, List<MenuItem> values) {
        super(context, R.layout.menulist_item, values);
        values_ = values;
        inflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > values_.size())
            return null;
        
        View rowView = null;
        TextView textView = null;
        ImageView imageView = null;
        TextView counter = null;
        RelativeLayout rl = null;

        // Both branches look up the same four children; they differ only in where the row comes
        // from.
        if (convertView == null) {
            rowView = inflater_.inflate(R.layout.menulist_item, parent, false);
            textView = (TextView) rowView.findViewById(R.id.menuLabel);
            imageView = (ImageView) rowView.findViewById(R.id.menuIcon);
            counter = (TextView) rowView.findViewById(R.id.menuCounter);
            rl = (RelativeLayout) rowView.findViewById(R.id.menuLayoutCounter);
        }
        else {
            rowView = convertView;
            textView = (TextView) convertView.findViewById(R.id.menuLabel);
            imageView = (ImageView) convertView.findViewById(R.id.menuIcon);
            counter = (TextView) convertView.findViewById(R.id.menuCounter);
            rl = (RelativeLayout) convertView.findViewById(R.id.menuLayoutCounter);
        }
        
        MenuItem anItem = values_.get(position);
        
        textView.setText(anItem.getTitle());
        Bitmap b = anItem.getIcon();
        // an icon not yet ready clears the one a recycled row still shows
        imageView.setImageBitmap(b);
        // The counter and its wrapper show only for a positive count, so a recycled row that
        // showed a count is hidden again when the count is 0 or less.
        if (anItem.getMessageCount() > 0) {
            counter.setText("" + anItem.getMessageCount());
            counter.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);
        }
        else {
            counter.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);
        }

        rl.invalidate();
        counter.invalidate();
        
        return rowView;
    }
}
