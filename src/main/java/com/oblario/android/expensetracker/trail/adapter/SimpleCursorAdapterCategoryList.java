package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.db.Category;

/**
 * Lists the categories of a cursor, one row per category: its name, description and type.
 * 
 */
public class SimpleCursorAdapterCategoryList extends SimpleCursorAdapter {

	private Context context;
	private Cursor cursor;

	public SimpleCursorAdapterCategoryList(Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.cursor = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.payment_list_item, parent,
					false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		TextView description = (TextView) convertView
				.findViewById(R.id.description);
		TextView amount = (TextView) convertView.findViewById(R.id.amount);
		TextView type = (TextView) convertView.findViewById(R.id.payment_date);
		TextView category = (TextView) convertView
				.findViewById(R.id.payment_category);
		// The layout argument and the from/to columns are not used: the row is drawn here from
		// the cursor, moved to this position first.
		cursor.moveToPosition(position);
		title.setText(cursor.getString(cursor
				.getColumnIndex(Category.CATERGORY_NAME)));

		// Seeded categories have no description.
		String categoryDescription = cursor.getString(cursor
				.getColumnIndex(Category.CATERGORY_DESCRIPTION));
		if (categoryDescription == null) {
			categoryDescription = "";
		}
		description.setText(categoryDescription);

		// Any type other than revenue or expenditure is shown as global, as AddCategory does.
		int categoryType = cursor.getInt(cursor
				.getColumnIndex(Category.CATERGORY_TYPE));
		if (categoryType == Utils.CATEGORY_TYPE_REVENUE) {
			type.setText(R.string.revenue);
		} else if (categoryType == Utils.CATEGORY_TYPE_EXPENDITURE) {
			type.setText(R.string.expenditure);
		} else {
			type.setText(R.string.global);
		}
		amount.setVisibility(View.GONE);
		category.setVisibility(View.GONE);
		convertView.setBackgroundResource(R.drawable.list_selector);
		return convertView;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Keeps the field that getView reads in step with the new cursor.
		this.cursor = cursor;
	}

}
