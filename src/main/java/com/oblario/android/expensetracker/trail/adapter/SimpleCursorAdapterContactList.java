package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.db.Contact;

/**
 * Lists the contacts of a cursor, one row per contact: its name, phone and email.
 * 
 */
public class SimpleCursorAdapterContactList extends SimpleCursorAdapter {

	private Context context;
	private Cursor cursor;

	public SimpleCursorAdapterContactList(Context context, int layout,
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
		TextView phone = (TextView) convertView.findViewById(R.id.description);
		TextView amount = (TextView) convertView.findViewById(R.id.amount);
		TextView email = (TextView) convertView.findViewById(R.id.payment_date);
		TextView category = (TextView) convertView
				.findViewById(R.id.payment_category);
		// The layout argument and the from/to columns are not used: the row is drawn here from
		// the cursor, moved to this position first.
		cursor.moveToPosition(position);
		title.setText(cursor.getString(cursor
				.getColumnIndex(Contact.CONTACT_NAME)));

		// Phone and email are optional fields of a contact.
		String contactPhone = cursor.getString(cursor
				.getColumnIndex(Contact.PHONE_NUMBER));
		if (contactPhone == null) {
			contactPhone = "";
		}
		phone.setText(contactPhone);
		String contactEmail = cursor.getString(cursor
				.getColumnIndex(Contact.EMAIL));
		if (contactEmail == null) {
			contactEmail = "";
		}
		email.setText(contactEmail);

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
