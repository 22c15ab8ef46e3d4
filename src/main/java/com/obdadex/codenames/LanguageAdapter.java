/*
 * Supplies rows that show a flag picture beside a language name, used both for the closed view of
 * a list and for its drop-down.
 */
package com.obdadex.codenames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LanguageAdapter extends ArrayAdapter<String> {
	Context context;
	int[] images;
	String[] names;

	/**
	 * names and images must be the same length and in the same order, since position indexes both;
	 * a shorter images array throws at the missing position.
	 */
	LanguageAdapter(Context c, String[] names, int[] images) {
		super(c, R.layout.language_row, names);
		this.context = c;
		this.names = names;
		this.images = images;
	}

	@NonNull
	@Override
	public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so no view is reused;
		// with a null parent, the layout's root parameters are not applied.
		@SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.language_row, null);
		TextView myTitle = row.findViewById(R.id.language);
		ImageView myImage = row.findViewById(R.id.flag);
		myTitle.setText(names[position]);
		myImage.setImageResource(images[position]);
		return row;
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This repeats getDropDownView, so the selected item looks like its row in the drop-down.
		@SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.language_row, null);
		TextView myTitle = row.findViewById(R.id.language);
		ImageView myImage = row.findViewById(R.id.flag);
		myTitle.setText(names[position]);
		myImage.setImageResource(images[position]);
		return row;
	}
}
