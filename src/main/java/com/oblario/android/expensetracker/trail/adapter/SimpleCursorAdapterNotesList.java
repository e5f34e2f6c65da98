package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Notes;

/**
 * Lists the notes of a cursor, one row per note: its title, text and date.
 * 
 */
public class SimpleCursorAdapterNotesList extends SimpleCursorAdapter {

	private Context context;
	private Cursor cursor;

	public SimpleCursorAdapterNotesList(Context context, int layout,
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
		TextView date = (TextView) convertView.findViewById(R.id.payment_date);
		TextView category = (TextView) convertView
				.findViewById(R.id.payment_category);
		// The layout argument and the from/to columns are not used: the row is drawn here from
		// the cursor, moved to this position first.
		cursor.moveToPosition(position);
		title.setText(cursor.getString(cursor
				.getColumnIndex(Notes.NOTES_TITLE)));

		String notesText = cursor.getString(cursor.getColumnIndex(Notes.NOTES));
		if (notesText == null) {
			notesText = "";
		}
		description.setText(notesText);

		// The provider gives notes no default date, so the column may be NULL; the date is then
		// left blank.
		int dateIndex = cursor.getColumnIndex(Notes.CREATED_DATE);
		if (cursor.isNull(dateIndex)) {
			date.setText("");
		} else {
			DateSerializer dateSerializer = new DateSerializer(
					cursor.getLong(dateIndex));
			// The month from DateSerializer is passed one higher, so 0 becomes 1.
			date.setText(Preferences.getFormattedDate(context,
					dateSerializer.getYear(), dateSerializer.getMonth() + 1,
					dateSerializer.getDay()));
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
