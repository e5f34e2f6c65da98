/*
 * Binds payment rows to payment_list_item, showing the contact name and description. The amount is
 * coloured by payment type, and one line combines the formatted date with the category name. Each
 * getView looks up the payment's category through the content resolver, so binding a row costs one
 * query. changeCursor keeps the cursor field in step with the base class.
 */
package com.oblario.android.expensetracker.trail.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

public class SimpleCursorAdapterPaymentsList extends SimpleCursorAdapter {

	String previousValue;

	private Context context;
	private Cursor cursor;

	public SimpleCursorAdapterPaymentsList(Context context, int layout,
			Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		this.context = context;
		this.cursor = cursor;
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

		// Moves the kept cursor, so it must be the one most recently given to changeCursor.
		cursor.moveToPosition(position);
		String itemTitle = cursor.getString(cursor
				.getColumnIndex(Payment.CONTACT_NAME));
		title.setText(itemTitle);

		double money = cursor.getDouble(cursor
				.getColumnIndex(Payment.AMOUNT_DECIMAL));
		// The amount is shown unsigned; the credit or debit colour below carries its direction.
		amount.setText(Preferences.getFormattedCurrency(context, money + ""));

		String note = cursor.getString(cursor
				.getColumnIndex(Payment.DESCRIPTION));
		// A null note becomes empty text, so a recycled row never keeps the previous description.
		if (note == null) {
			note = "";
		}
		description.setText(note);
		int payeeReceiver = cursor.getInt(cursor.getColumnIndex(Payment.TYPE));
		if (payeeReceiver == Utils.CREDIT) {
			amount.setTextColor(context.getResources().getColor(R.color.credit));
		} else if (payeeReceiver == Utils.DEBIT) {
			amount.setTextColor(context.getResources().getColor(R.color.debit));
		}
		long paymentDate = cursor.getLong(cursor
				.getColumnIndex(Payment.PAYMENT_DATE));
		// The stored long is split into parts, and the month is made one-based for formatting,
		// e.g. 0 becomes 1.
		DateSerializer currentDate = new DateSerializer(
				paymentDate);
		int itemYear = currentDate.getYear();
		int itemMonth = currentDate.getMonth();
		int itemDay = currentDate.getDay();
		String stringDate = Preferences.getFormattedDate(context, itemYear,
				itemMonth + 1, itemDay);
		long categoryID = cursor.getLong(cursor
				.getColumnIndex(Payment.CATERGORY_ID));
		// A category id with no matching row gives a count of 0 and the no_category string.
		String whereClause = "_id=" + categoryID;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor categoryCursor = contentResolver.query(Category.CONTENT_URI,
				CategoryList.PROJECTION, whereClause, null,
				Category.DEFAULT_SORT_ORDER);
		String categoryName;
		if (categoryCursor.getCount() > 0) {
			categoryCursor.moveToFirst();
			categoryName = categoryCursor.getString(categoryCursor
					.getColumnIndex(Category.CATERGORY_NAME));
		} else {
			categoryName = context.getResources().getString(
					R.string.no_category);
		}
		date.setText(stringDate + " | " + categoryName);
		// The category already appears in the date line, so its separate view is hidden.
		category.setVisibility(View.GONE);
		/* Frees memory */
		if (categoryCursor != null) {
			categoryCursor.close();
		}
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
