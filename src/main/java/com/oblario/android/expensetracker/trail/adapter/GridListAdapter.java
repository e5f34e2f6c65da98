/*
 * Supplies the cells of a GridView from two parallel lists of resource ids, names for the text and
 * images for the icons. getView inflates a cell only when no recycled view is passed in, then
 * fills it with the text and icon at the given position; setIcon sets where the icon sits, and
 * MenuListAdapter overrides it.
 */
package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.R;

import java.util.ArrayList;

/**
 * Grid cells of a GridView: cell i shows the string names[i] under the drawable images[i]. The
 * two lists are parallel and the callers open screens by position.
 */
public class GridListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Integer> names;
	private ArrayList<Integer> images;
	private int layout;

	public GridListAdapter(Context context, ArrayList<Integer> names,
			ArrayList<Integer> images) {
		// The public form uses the grid_item layout, while the protected one lets MenuListAdapter
		// pass its own layout.
		this(context, names, images, R.layout.grid_item);
	}

	protected GridListAdapter(Context context, ArrayList<Integer> names,
			ArrayList<Integer> images, int layout) {
		this.context = context;
		this.names = names;
		this.images = images;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		// The count comes from names alone, so images needs at least as many entries.
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(layout, parent, false);
		}
		// The inflated layout's root must itself be a TextView for this cast to succeed.
		TextView cell = (TextView) convertView;
		cell.setText(names.get(position));
		setIcon(cell, images.get(position));
		return convertView;
	}

	/** Puts the icon above the title. */
	protected void setIcon(TextView cell, int icon) {
		// The drawable order is left, top, right, bottom, and 0 means no drawable.
		cell.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
	}

}
