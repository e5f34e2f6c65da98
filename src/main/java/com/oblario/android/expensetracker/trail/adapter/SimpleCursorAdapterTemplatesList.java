/*
 * Shows one row per template by moving the held cursor to the requested list position and reading
 * its contact name, amount, description, date and category id into a payment_list_item layout. The
 * category name is not in the template row, so each getView runs its own content resolver query
 * for it. changeCursor keeps the held cursor in step with the one the superclass uses, so rows are
 * always read from the current data.
 */
package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Template;

/**
 * Lists the templates of a cursor, one row per template.
 * 
 */
public class SimpleCursorAdapterTemplatesList extends SimpleCursorAdapter {

	private Context context;
	/**
	 * Kept apart from the superclass's cursor so getView can position it directly; changeCursor
	 * must refresh it or rows would come from the old cursor.
	 */
	private Cursor cursor;

	public SimpleCursorAdapterTemplatesList(Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.cursor = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place; a new one is inflated with attachToRoot false
		// because the list view attaches it itself.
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
		TextView date = (TextView) convertView.findViewById(R.id.payment_date);
		TextView category = (TextView) convertView
				.findViewById(R.id.payment_category);
		// List positions map one to one onto cursor rows, so the row for position 3 is cursor row
		// 3.
		cursor.moveToPosition(position);
		String contactName = cursor.getString(cursor
				.getColumnIndex(Template.CONTACT_NAME));
		title.setText(contactName);

		double money = cursor.getDouble(cursor
				.getColumnIndex(Template.AMOUNT_DECIMAL));
		amount.setText(Preferences.getFormattedCurrency(context, money + ""));

		String paymentDescription = cursor.getString(cursor
				.getColumnIndex(Template.DESCRIPTION));
		if (paymentDescription == null) {
			paymentDescription = "";
		}
		description.setText(paymentDescription);

		long time = cursor.getLong(cursor.getColumnIndex(Template.PAYMENT_DATE));
		DateSerializer dateSerializer = new DateSerializer(time);
		int year = dateSerializer.getYear();
		int month = dateSerializer.getMonth();
		int day = dateSerializer.getDay();
		// The month is passed one higher than DateSerializer returns it before formatting.
		String dateString = Preferences.getFormattedDate(context, year,
				month + 1, day);
		String categoryName = null;
		long categoryId = cursor.getLong(cursor
				.getColumnIndex(Template.CATERGORY_ID));
		// Builds a selection such as "_id=7" for a category id of 7, so the query returns at most
		// that one category.
		final String where = (BaseColumns._ID) + "=" + categoryId;
		Cursor c1 = context.getContentResolver().query(Category.CONTENT_URI,
				CategoryList.PROJECTION, where, null,
				Category.DEFAULT_SORT_ORDER);
		// When no category row matches the id, the row shows the no_category string instead of a
		// name.
		if (c1.getCount() > 0) {
			c1.moveToFirst();
			categoryName = c1.getString(c1
					.getColumnIndex(Category.CATERGORY_NAME));
		} else {
			Resources resources = context.getResources();
			categoryName = resources.getString(R.string.no_category);
		}
		if (c1 != null) {
			c1.close();
		}
		date.setText(dateString + " | " + categoryName);
		// The category name already sits on the date line after " | ", so the separate category
		// view is hidden.
		category.setVisibility(View.GONE);
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.list_selector);
		}
		return convertView;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		this.cursor = cursor;
	}

}
