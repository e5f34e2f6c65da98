/*
 * Displays budget rows: the name of what each budget is tied to, its type and period, spending
 * against the limit, a progress bar and the amount left. For each row getView reads the budget's
 * type and target id and looks the target's name up through the content resolver. It then asks
 * DBProvider for spending over the period, using the year, month and date given to the
 * constructor. Progress and remainder are derived from that spending. changeCursor keeps the
 * cursor field in step with the base class.
 */
package com.oblario.android.expensetracker.trail.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.AccountsList;
import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.ContactsList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DBProvider;

public class SimpleCursorAdapterBudgetList extends SimpleCursorAdapter {

	private Context context;
	private Cursor cursor;
	/**
	 * Reference date given by the caller and passed unchanged to
	 * DBProvider.getPeriodTotalExpenditure for every row.
	 */
	int year, month, date;

	public SimpleCursorAdapterBudgetList(Context context, int layout,
			Cursor cursor, String[] from, int[] to, int year, int month,
			int date) {
		super(context, layout, cursor, from, to);
		this.context = context;
		this.cursor = cursor;
		this.year = year;
		this.month = month;
		this.date = date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.budget_list_item, parent,
					false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		TextView description = (TextView) convertView
				.findViewById(R.id.description);
		TextView amount = (TextView) convertView.findViewById(R.id.amount);
		TextView type = (TextView) convertView.findViewById(R.id.budget_type);
		String typeDetails = "";
		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.progress);
		TextView summary = (TextView) convertView.findViewById(R.id.summary);
		cursor.moveToPosition(position);

		int budgetType = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));
		ContentResolver contentResolver = context.getContentResolver();
		// Kept as the title when the type is not 1, 2 or 3, or when the looked-up row does not
		// exist.
		String name = "Budget";
		Cursor categoryCursor = null;
		Cursor accountCursor = null;
		Cursor contactCursor = null;
		/* Budget type: 1 = account, 2 = category, 3 = contact */
		if (budgetType == 1) {
			long accountID = cursor.getLong(cursor
					.getColumnIndex(Budget.TYPE_ID));
			// The target id is a long concatenated into the selection; a result with zero rows
			// leaves name at its default.
			String whereClause = "_id = " + accountID;
			accountCursor = contentResolver.query(Account.CONTENT_URI,
					AccountsList.PROJECTION, whereClause, null,
					Account.DEFAULT_SORT_ORDER);
			accountCursor.moveToFirst();
			if (accountCursor.getCount() > 0) {
				name = accountCursor.getString(accountCursor
						.getColumnIndex(Account.ACCOUNT_NAME));
			}
			typeDetails += context.getResources().getString(R.string.account);
		} else if (budgetType == 2) {
			long categoryID = cursor.getLong(cursor
					.getColumnIndex(Budget.TYPE_ID));
			String whereClause = "_id = " + categoryID;
			categoryCursor = contentResolver.query(Category.CONTENT_URI,
					CategoryList.PROJECTION, whereClause, null,
					Category.DEFAULT_SORT_ORDER);
			categoryCursor.moveToFirst();
			if (categoryCursor.getCount() > 0) {
				name = categoryCursor.getString(categoryCursor
						.getColumnIndex(Category.CATERGORY_NAME));
			}
			typeDetails += context.getResources().getString(R.string.category);
		} else if (budgetType == 3) {
			long contactID = cursor
					.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
			String whereClause = "_id = " + contactID;
			contactCursor = contentResolver.query(Contact.CONTENT_URI,
					ContactsList.PROJECTION, whereClause, null,
					Contact.DEFAULT_SORT_ORDER);
			contactCursor.moveToFirst();
			if (contactCursor.getCount() > 0) {
				name = contactCursor.getString(contactCursor
						.getColumnIndex(Contact.CONTACT_NAME));
			}
			typeDetails += context.getResources().getString(R.string.contact);
		}
		/* Frees resources */
		if (categoryCursor != null) {
			categoryCursor.close();
		}
		if (accountCursor != null) {
			accountCursor.close();
		}
		if (contactCursor != null) {
			contactCursor.close();
		}
		/* Duration: 1 = daily, 2 = weekly, 3 = monthly, 4 = yearly */
		int durationType = cursor.getInt(cursor.getColumnIndex(Budget.DURATION));
		if (durationType == 1) {
			typeDetails += " | "
					+ context.getResources().getString(
							R.string.budget_duration_daily);
		} else if (durationType == 2) {
			typeDetails += " | "
					+ context.getResources().getString(
							R.string.budget_duration_weekly);
		} else if (durationType == 3) {
			typeDetails += " | "
					+ context.getResources().getString(
							R.string.budget_duration_monthly);
		} else if (durationType == 4) {
			typeDetails += " | "
					+ context.getResources().getString(
							R.string.budget_duration_yearly);
		}

		String itemDescription = cursor.getString(cursor
				.getColumnIndex(Budget.BUDGET_DESCRIPTION));
		double budgetAmount = cursor.getDouble(cursor
				.getColumnIndex(Budget.AMOUNT_DECIMAL));
		// The same TYPE_ID, DURATION and TYPE columns used for the labels are passed on, so
		// spending is measured for the same target and period the row shows.
		double totalDebit = DBProvider.getPeriodTotalExpenditure(context,
				cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID)),
				cursor.getInt(cursor.getColumnIndex(Budget.DURATION)),
				cursor.getInt(cursor.getColumnIndex(Budget.TYPE)), year, month,
				date);

		// Starting at 100 means a budget of zero or less shows a full bar and never divides by
		// zero.
		double progress = 100;
		if (budgetAmount > 0) {
			// Example: 50 spent of 200 gives 25; 66.5 of 200 gives 33.25, rounded up to 34; 250 of
			// 200 gives 125, capped at 100 below.
			progress = (totalDebit / budgetAmount) * 100;
		}
		progress = Math.ceil(progress);
		if (progress > 100) {
			progressBar.setProgress(100);
		} else {
			progressBar.setProgress((int) progress);
		}
		// Negative when overspent, e.g. a limit of 200 with 250 spent gives -50, shown as 50 in
		// the debit colour.
		double totalRemainingAmount = budgetAmount - totalDebit;
		title.setText(name);
		// VISIBLE is set explicitly in the other branch because a recycled row may have been
		// hidden earlier.
		if (itemDescription == null) {
			description.setVisibility(View.GONE);
		} else {
			description.setText(itemDescription);
			description.setVisibility(View.VISIBLE);
		}

		if (totalRemainingAmount < 0) {
			amount.setTextColor(context.getResources().getColor(R.color.debit));
		} else {
			amount.setTextColor(context.getResources().getColor(R.color.credit));
		}
		String realAmount = Math.abs(totalRemainingAmount) + "";
		amount.setText(Preferences.getFormattedCurrency(context, realAmount));
		type.setText(typeDetails);
		// Reads as spent over limit, both formatted from Double.toString text.
		summary.setText(Preferences.getFormattedCurrency(context,
				totalDebit + "")
				+ "/"
				+ Preferences.getFormattedCurrency(context, budgetAmount + ""));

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
