/*
 * Feeds an array of names into a list or drop-down widget, with each row using the server_row
 * layout. Both the closed view and the drop-down rows are built the same way. A new row is
 * inflated on every call and convertView is ignored, so no rows are reused. position must be a
 * valid index into names.
 */
package com.obdadex.codenames;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ServerAdapter extends ArrayAdapter<String> {
    Context context;
    String [] names;

    ServerAdapter(Context context, String[] names)
    {
        super(context, R.layout.server_row , names);
        this.context = context;
        this.names = names;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the row root's layout params are not applied.
        convertView = layoutInflater.inflate(R.layout.server_row, null);
        TextView textView = convertView.findViewById(R.id.server);
        textView.setText(names[position]);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = layoutInflater.inflate(R.layout.server_row, null);
        TextView textView = convertView.findViewById(R.id.server);
        textView.setText(names[position]);
        return convertView;
    }
}
