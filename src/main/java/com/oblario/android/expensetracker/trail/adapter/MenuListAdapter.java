package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.R;

import java.util.ArrayList;

/**
 * Rows of the side menu: row i shows the drawable images[i] left of the string names[i]. The two
 * lists are parallel and MenuFragment opens screens by position.
 */
public class MenuListAdapter extends GridListAdapter {

	public MenuListAdapter(Context context, ArrayList<Integer> names,
			ArrayList<Integer> images) {
		super(context, names, images, R.layout.menu_list_item);
	}

	/** Puts the icon left of the title. */
	@Override
	protected void setIcon(TextView row, int icon) {
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	}
}
