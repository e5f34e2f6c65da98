package com.oblario.android.expensetracker.trail.add;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.Payment;

/**
 * Screen for adding, editing ("_id" extra) or deleting a revenue or expenditure: a template's
 * fields and a type. The type comes from the PAYMENT_TYPE_KEY extra, or from the stored row when
 * editing; a stored transfer is handed to AccountTransfer. The account_id, category_id,
 * contact_id and amount_decimal extras preset their fields.
 */
public class AddPayment extends AddTemplate {

	int paymentType = 0;

	@Override
	Uri contentUri() {
		return Payment.CONTENT_URI;
	}

	@Override
	int titleId() {
		return paymentType == Utils.CREDIT ? R.string.add_revenue
				: R.string.add_expenditure;
	}

	/**
	 * Reads the type, the stored row's winning over the extra. A transfer opens AccountTransfer
	 * instead, and a type that is neither revenue nor expenditure closes the screen.
	 */
	@Override
	boolean opens(Cursor row) {
		try {
			paymentType = Integer.parseInt(getIntent().getStringExtra(
					Utils.PAYMENT_TYPE_KEY));
		} catch (Exception e) {
		}
		if (row != null) {
			paymentType = row.getInt(row.getColumnIndex(Payment.TYPE));
			if (paymentType == Utils.ACCOUNT_TRANSFER) {
				Intent transferIntent = new Intent(context, AccountTransfer.class);
				transferIntent.putExtra("_id", getIntent().getStringExtra("_id"));
				startActivity(transferIntent);
				finish();
				return false;
			}
		}
		if ((paymentType != Utils.CREDIT) && (paymentType != Utils.DEBIT)) {
			Toast.makeText(context, R.string.invalid_payment_mode,
					Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Only the categories of this payment's type and the global ones are offered.
	 */
	@Override
	Cursor queryCategories() {
		int categoryType = paymentType == Utils.CREDIT ? Utils.CATEGORY_TYPE_REVENUE
				: Utils.CATEGORY_TYPE_EXPENDITURE;
		return managedQuery(Category.CONTENT_URI, CategoryList.PROJECTION,
				Category.CATERGORY_TYPE + " = ? OR " + Category.CATERGORY_TYPE
						+ " = ?", new String[] { categoryType + "",
						Utils.CATEGORY_TYPE_GLOBAL + "" },
				Category.DEFAULT_SORT_ORDER);
	}

	/**
	 * A single account is the natural choice for a new payment; the extras (e.g. from an
	 * account, category, contact or calculator) preset their fields.
	 */
	@Override
	void presetFields() {
		Intent intent = getIntent();
		if (allAccountsCursor.getCount() == 1 && allAccountsCursor.moveToFirst()) {
			accountId = allAccountsCursor.getLong(allAccountsCursor
					.getColumnIndex("_id"));
		}
		accountId = presetId(allAccountsCursor,
				intent.getStringExtra(Payment.ACCOUNT_ID), accountId);
		categoryId = presetId(allCategoriesCursor,
				intent.getStringExtra(Payment.CATERGORY_ID), 0);
		contactId = presetId(allContactsCursor,
				intent.getStringExtra(Payment.CONTACT_ID), 0);
		account.setText(findName(allAccountsCursor, accountId,
				Account.ACCOUNT_NAME));
		category.setText(findName(allCategoriesCursor, categoryId,
				Category.CATERGORY_NAME));
		contact.setText(findName(allContactsCursor, contactId,
				Contact.CONTACT_NAME));
		if (intent.hasExtra(Payment.AMOUNT_DECIMAL)) {
			amount.setText(Preferences.getRoundOffAmount(
					intent.getStringExtra(Payment.AMOUNT_DECIMAL)).replace(".",
					decimalSeparator));
		}
	}

	/**
	 * The id in the extra when the cursor holds that row, else fallback.
	 */
	static long presetId(Cursor cursor, String extra, long fallback) {
		try {
			long id = Long.parseLong(extra);
			if (findName(cursor, id, "_id").length() > 0) {
				return id;
			}
		} catch (Exception e) {
		}
		return fallback;
	}

	/**
	 * Checks run in order: account chosen, then the amount. Each failure shows a toast and saves
	 * nothing; a save ends with the budget check.
	 */
	@Override
	void saveRow() {
		if (accountId == 0) {
			Toast.makeText(context, R.string.payment_account_empty,
					Toast.LENGTH_LONG).show();
			return;
		}
		ContentValues values = new ContentValues();
		if (!putSharedValues(values)) {
			return;
		}
		values.put(Payment.TYPE, paymentType);
		// The grouped lists split their records on line breaks, so the description is one line.
		values.put(Payment.DESCRIPTION, description.getText().toString()
				.replace("\n", " "));
		writeRow(values, R.string.payment_added, R.string.payment_updated);
		Utils.checkIsBudgetExceeded(getBaseContext(), accountId, categoryId,
				contactId);
	}

}
