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

	public GridListAdapter(Context context, ArrayList<Integer> names,
			ArrayList<Integer> images) {
		this.context = context;
		this.names = names;
		this.images = images;
	}

	@Override
	public int getCount() {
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
			convertView = inflator.inflate(R.layout.grid_item, parent, false);
		}
		TextView cell = (TextView) convertView;
		cell.setText(names.get(position));
		// The icon sits above the title.
		cell.setCompoundDrawablesWithIntrinsicBounds(0, images.get(position),
				0, 0);
		return convertView;
	}

}
