/*
 * Binds account rows to the payment_list_item layout, showing name, description, per-account
 * credit and debit totals and the remaining balance. getView reads from the cursor kept in a
 * field, and changeCursor replaces that field whenever the base class's cursor changes, so the two
 * stay in step.
 */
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
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.DBProvider;

public class SimpleCursorAdapterAccountList extends SimpleCursorAdapter {

	private Context context;
	/**
	 * getView moves this cursor directly, so it must be the same cursor the base class holds.
	 */
	private Cursor cursor;

	public SimpleCursorAdapterAccountList(Context context, int layout,
			Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		this.context = context;
		this.cursor = cursor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused; every field below is overwritten, so no text from a previous
		// row remains.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.payment_list_item, parent,
					false);
		}
		TextView title = (TextView) convertView
				.findViewById(R.id.item_title);
		TextView description = (TextView) convertView
				.findViewById(R.id.description);
		TextView amount = (TextView) convertView
				.findViewById(R.id.amount);
		TextView date = (TextView) convertView
				.findViewById(R.id.payment_date);
		TextView category = (TextView) convertView
				.findViewById(R.id.payment_category);

		cursor.moveToPosition(position);
		String itemTitle = cursor.getString(cursor
				.getColumnIndex(Account.ACCOUNT_NAME));
		String itemDescription = cursor.getString(cursor
				.getColumnIndex(Account.ACCOUNT_DESCRIPTION));
		// Each bind makes two DBProvider calls keyed by this "_id", so totals are computed per row
		// rather than read from the cursor.
		long accountID = cursor.getLong(cursor
				.getColumnIndex("_id"));
		double totalCredit = DBProvider.getAccountTotalRevenue(context,
				accountID);
		double totalDebit = DBProvider.getAccountTotalExpense(context,
				accountID);

		double totalRemainingAmount = totalCredit - totalDebit;
		if (totalRemainingAmount < 0) {
			amount.setTextColor(context.getResources()
					.getColor(R.color.debit));
		} else {
			amount.setTextColor(context.getResources()
					.getColor(R.color.credit));
		}
		// The sign shows only through colour: a balance of -40 is displayed as 40 in the debit
		// colour.
		String realAmount = Math.abs(totalRemainingAmount) + "";
		amount.setText(Preferences.getFormattedCurrency(context, realAmount));
		// The payment_date and payment_category views are reused to hold labelled total credit and
		// total debit lines.
		date.setText(context.getResources().getString(R.string.total_revenue)
				+ " : " + Preferences.getFormattedCurrency(context, totalCredit + ""));
		category.setText(context.getResources().getString(
				R.string.total_expenditure)
				+ " : " + Preferences.getFormattedCurrency(context, totalDebit
						+ ""));
		title.setText(itemTitle);
		// A null description becomes two spaces, so the view always gets text.
		if (itemDescription == null) {
			itemDescription = "  ";
		}
		description.setText(itemDescription);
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
		// Without this, getView would keep reading the replaced cursor, which the base class
		// closes.
		this.cursor = cursor;
	}

}
