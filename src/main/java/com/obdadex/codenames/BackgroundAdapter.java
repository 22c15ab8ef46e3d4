/*
 * Fills a spinner-style list whose rows show only an image, chosen from the images array by
 * position. The names array goes to the ArrayAdapter base and sets the item count, but no text is
 * drawn.
 */
package com.obdadex.codenames;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class BackgroundAdapter extends ArrayAdapter<String> {
    Context context;
    String[] names;
    int[] images;
    BackgroundAdapter (Context c, String[] n, int[] ids) {
        // The layout passed here is never used by the two overrides, which inflate their own row.
        // Because names sets getCount, images must hold at least as many entries as names, or
        // indexing at position fails.
        super(c, R.layout.language_row, n);
        this.context = c;
        this.names = n;
        this.images = ids;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored. With a null parent, the
        // root layout params of background_row are not applied.
        View row = inflater.inflate(R.layout.background_row, null);
        ImageView img = row.findViewById(R.id.image);
        img.setImageResource(images[position]);
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner is built the same way as a drop-down row, so it shows the chosen
        // image.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.background_row, null);
        ImageView img = row.findViewById(R.id.image);
        img.setImageResource(images[position]);
        return row;
    }
}
