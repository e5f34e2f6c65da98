package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.AccountsList;
import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.ContactsList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterAccountList;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterCategoryList;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterContactList;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for adding, editing ("_id" extra) or deleting a revenue or expenditure. The type comes
 * from the PAYMENT_TYPE_KEY extra, or from the stored row when editing; a stored transfer is
 * handed to AccountTransfer. The account_id, category_id, contact_id and amount_decimal extras
 * preset their fields.
 */
public class AddPayment extends Activity {

	Cursor allAccountsCursor, allCategoriesCursor, allContactsCursor;
	EditText account, amount, date, category, contact, referenceNo, description;
	ImageView amountIcon, dateIcon;
	Spinner paymentMode, status;
	Button save, cancel;
	/**
	 * 0 means nothing has been chosen; a payment is not saved without an account.
	 */
	long accountId = 0, categoryId = 0, contactId = 0;
	Dialog accountDialog, categoryDialog, contactDialog;
	String decimalSeparator = "";
	int paymentType = 0;
	boolean is_update = false;
	long paymentId = 0;

	int year;
	int month;
	int day;

	Context context;
	AdView mAdView;

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int yr, int mon, int d) {
			year = yr;
			month = mon;
			day = d;
			updateDate();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent intent = getIntent();
		try {
			paymentType = Integer.parseInt(intent
					.getStringExtra(Utils.PAYMENT_TYPE_KEY));
		} catch (Exception e) {
		}
		// if the intent is to edit, the stored row's type wins over the extra
		Cursor paymentCursor = null;
		if (intent.hasExtra("_id")) {
			String ID = intent.getStringExtra("_id");
			paymentCursor = managedQuery(Payment.CONTENT_URI, null, "_id = ?",
					new String[] { ID }, null);
			// If no payment row matches the id, the screen stays in insert mode.
			if (paymentCursor.moveToFirst()) {
				paymentType = paymentCursor.getInt(paymentCursor
						.getColumnIndex(Payment.TYPE));
				if (paymentType == Utils.ACCOUNT_TRANSFER) {
					Intent transferIntent = new Intent(context,
							AccountTransfer.class);
					transferIntent.putExtra("_id", ID);
					startActivity(transferIntent);
					finish();
					return;
				}
			} else {
				paymentCursor = null;
			}
		}
		if ((paymentType != Utils.CREDIT) && (paymentType != Utils.DEBIT)) {
			Toast.makeText(context, R.string.invalid_payment_mode,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.add_payment);

		mAdView = (AdView) findViewById(R.id.adView);
		// The ad stays hidden until it loads, and it is hidden again if loading fails.
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				mAdView.setVisibility(View.GONE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Custom title bar
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(paymentType == Utils.CREDIT ? R.string.add_revenue
				: R.string.add_expenditure);
		Button addIcon = (Button) findViewById(R.id.add);
		addIcon.setVisibility(View.GONE);
		Button menuIcon = (Button) findViewById(R.id.menu_icon);
		menuIcon.setVisibility(View.GONE);
		Button backIcon = (Button) findViewById(R.id.back_icon);
		backIcon.setBackgroundResource(R.drawable.back_bg);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator() + "";
		account = (EditText) findViewById(R.id.account);
		amount = (EditText) findViewById(R.id.amount);
		amountIcon = (ImageView) findViewById(R.id.amount_icon);
		date = (EditText) findViewById(R.id.date);
		dateIcon = (ImageView) findViewById(R.id.date_icon);
		category = (EditText) findViewById(R.id.category);
		contact = (EditText) findViewById(R.id.contact);
		paymentMode = (Spinner) findViewById(R.id.payment_mode);
		status = (Spinner) findViewById(R.id.status);
		referenceNo = (EditText) findViewById(R.id.reference_no);
		description = (EditText) findViewById(R.id.description);
		paymentMode.setAdapter(spinnerAdapter(R.string.cash,
				R.string.credit_card, R.string.debit_card, R.string.cheque,
				R.string.online_transfer));
		status.setAdapter(spinnerAdapter(R.string.cleared_status,
				R.string.uncleared_status, R.string.reconciled_status,
				R.string.void_status));

		allAccountsCursor = managedQuery(Account.CONTENT_URI,
				AccountsList.PROJECTION, null, null, Account.DEFAULT_SORT_ORDER);
		// Only the categories of this payment's type and the global ones are offered.
		int categoryType = paymentType == Utils.CREDIT ? Utils.CATEGORY_TYPE_REVENUE
				: Utils.CATEGORY_TYPE_EXPENDITURE;
		allCategoriesCursor = managedQuery(Category.CONTENT_URI,
				CategoryList.PROJECTION, Category.CATERGORY_TYPE + " = ? OR "
						+ Category.CATERGORY_TYPE + " = ?", new String[] {
						categoryType + "", Utils.CATEGORY_TYPE_GLOBAL + "" },
				Category.DEFAULT_SORT_ORDER);
		allContactsCursor = managedQuery(Contact.CONTENT_URI,
				ContactsList.PROJECTION, null, null, Contact.DEFAULT_SORT_ORDER);
		accountDialog = buildPicker(0, new SimpleCursorAdapterAccountList(
				context, R.layout.list_item, allAccountsCursor,
				new String[] { Account.ACCOUNT_NAME }, new int[] {
						android.R.id.text1, android.R.id.text2 }),
				R.string.accounts, R.string.add_account, AddAccount.class);
		categoryDialog = buildPicker(1, new SimpleCursorAdapterCategoryList(
				context, R.layout.list, allCategoriesCursor, new String[] {
						Category.CATERGORY_NAME, Category.CREATED_DATE },
				new int[] { android.R.id.text1, android.R.id.text2 }),
				R.string.category, R.string.add_category, AddCategory.class);
		contactDialog = buildPicker(2, new SimpleCursorAdapterContactList(
				context, R.layout.list, allContactsCursor,
				new String[] { Contact.CONTACT_NAME },
				new int[] { android.R.id.text1 }), R.string.contact,
				R.string.add_contact, AddContact.class);

		account.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				accountDialog.show();
			}
		});
		category.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				categoryDialog.show();
			}
		});
		contact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				contactDialog.show();
			}
		});
		amountIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCalculator();
			}
		});
		OnClickListener showDatePicker = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(context,
						dateSetListener, year, month, day);
				dialog.show();
			}
		};
		date.setOnClickListener(showDatePicker);
		dateIcon.setOnClickListener(showDatePicker);
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				savePayment();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		// A single account is the natural choice for a new payment.
		if (allAccountsCursor.getCount() == 1 && allAccountsCursor.moveToFirst()) {
			accountId = allAccountsCursor.getLong(allAccountsCursor
					.getColumnIndex("_id"));
		}
		if (paymentCursor != null) {
			is_update = true;
			save.setText(R.string.update);
			paymentId = paymentCursor.getLong(paymentCursor
					.getColumnIndex("_id"));
			accountId = paymentCursor.getLong(paymentCursor
					.getColumnIndex(Payment.ACCOUNT_ID));
			categoryId = paymentCursor.getLong(paymentCursor
					.getColumnIndex(Payment.CATERGORY_ID));
			contactId = paymentCursor.getLong(paymentCursor
					.getColumnIndex(Payment.CONTACT_ID));
			contact.setText(paymentCursor.getString(paymentCursor
					.getColumnIndex(Payment.CONTACT_NAME)));
			double amountValue = paymentCursor.getDouble(paymentCursor
					.getColumnIndex(Payment.AMOUNT_DECIMAL));
			amount.setText(Preferences.getRoundOffAmount(amountValue + "")
					.replace(".", decimalSeparator));
			DateSerializer serializableDate = new DateSerializer(
					paymentCursor.getLong(paymentCursor
							.getColumnIndex(Payment.PAYMENT_DATE)));
			year = serializableDate.getYear();
			month = serializableDate.getMonth();
			day = serializableDate.getDay();
			paymentMode.setSelection(AddTemplate.indexOf(
					AddTemplate.PAYMENT_MODES, paymentCursor
							.getInt(paymentCursor
									.getColumnIndex(Payment.PAYMENT_MODE))));
			status.setSelection(AddTemplate.indexOf(
					AddTemplate.PAYMENT_STATUSES, paymentCursor
							.getInt(paymentCursor
									.getColumnIndex(Payment.STATUS))));
			referenceNo.setText(paymentCursor.getString(paymentCursor
					.getColumnIndex(Payment.REFERENCE_NUMBER)));
			description.setText(paymentCursor.getString(paymentCursor
					.getColumnIndex(Payment.DESCRIPTION)));
		} else {
			// presets of a new payment, e.g. from an account, category, contact or calculator
			accountId = presetId(allAccountsCursor,
					intent.getStringExtra(Payment.ACCOUNT_ID), accountId);
			categoryId = presetId(allCategoriesCursor,
					intent.getStringExtra(Payment.CATERGORY_ID), 0);
			contactId = presetId(allContactsCursor,
					intent.getStringExtra(Payment.CONTACT_ID), 0);
			contact.setText(AddTemplate.findName(allContactsCursor, contactId,
					Contact.CONTACT_NAME));
			if (intent.hasExtra(Payment.AMOUNT_DECIMAL)) {
				amount.setText(Preferences.getRoundOffAmount(
						intent.getStringExtra(Payment.AMOUNT_DECIMAL)).replace(
						".", decimalSeparator));
			}
		}
		account.setText(AddTemplate.findName(allAccountsCursor, accountId,
				Account.ACCOUNT_NAME));
		category.setText(AddTemplate.findName(allCategoriesCursor, categoryId,
				Category.CATERGORY_NAME));
		updateDate();
	}

	/**
	 * The id in the extra when the cursor holds that row, else fallback.
	 */
	static long presetId(Cursor cursor, String extra, long fallback) {
		try {
			long id = Long.parseLong(extra);
			if (AddTemplate.findName(cursor, id, "_id").length() > 0) {
				return id;
			}
		} catch (Exception e) {
		}
		return fallback;
	}

	ArrayAdapter<String> spinnerAdapter(int... stringIds) {
		ArrayList<String> items = new ArrayList<String>();
		for (int id : stringIds) {
			items.add(getResources().getString(id));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * A list dialog of accounts (which 0), categories (1) or contacts (2); a pick fills that
	 * field and its id.
	 */
	Dialog buildPicker(final int which, SimpleCursorAdapter adapter,
			int titleId, int addTextId, final Class<?> addClass) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_without_header_button,
				null);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setView(layout);
		final Dialog dialog = alertbox.create();
		ListView listView = (ListView) layout.findViewById(R.id.list);
		listView.setAdapter(adapter);
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Cursor row = (Cursor) parent.getItemAtPosition(position);
				if (which == 0) {
					accountId = id;
					account.setText(row.getString(row
							.getColumnIndex(Account.ACCOUNT_NAME)));
				} else if (which == 1) {
					categoryId = id;
					category.setText(row.getString(row
							.getColumnIndex(Category.CATERGORY_NAME)));
				} else {
					contactId = id;
					contact.setText(row.getString(row
							.getColumnIndex(Contact.CONTACT_NAME)));
				}
				dialog.dismiss();
			}
		});
		TextView listTitle = (TextView) layout.findViewById(R.id.title);
		listTitle.setText(titleId);
		Button addNew = (Button) layout.findViewById(R.id.add_to_list);
		addNew.setText(addTextId);
		addNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, addClass));
			}
		});
		return dialog;
	}

	private void updateDate() {
		// Calendar and DatePicker months are 0-based, so March arrives as 2 and is formatted as 3.
		date.setText(Preferences.getFormattedDate(context, year, (month + 1),
				day));
	}

	private void showCalculator() {
		Intent intent = new Intent(context, Calculator.class);
		intent.putExtra(Utils.CALC_FROM_PAYMENT, 1);
		if (amount.getText().toString().length() > 0) {
			intent.putExtra(Payment.AMOUNT_DECIMAL, amount.getText().toString()
					.replace(decimalSeparator, "."));
		}
		startActivityForResult(intent, 1888);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1889 of the calculator request carries a "value" extra.
		if (requestCode == 1888 && resultCode == 1889) {
			String value = (String) data.getExtras().get("value");
			amount.setText(value.replace(".", decimalSeparator));
		}
	}

	/**
	 * Checks run in order: account chosen, amount not blank, amount parses and is above 0. Each
	 * failure shows a toast and saves nothing; a save ends with the budget check.
	 */
	void savePayment() {
		String amountString = amount.getText().toString()
				.replace(decimalSeparator, ".");
		if (accountId == 0) {
			Toast.makeText(context, R.string.payment_account_empty,
					Toast.LENGTH_LONG).show();
			return;
		} else if (amountString.trim().equals("")) {
			Toast.makeText(context, R.string.amount_empty, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		try {
			// NaN, which a calculator can hand over, fails this test as well.
			if (!(Double.parseDouble(amountString) > 0)) {
				Toast.makeText(context, R.string.invalid_amount,
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Payment.TYPE, paymentType);
		values.put(Payment.ACCOUNT_ID, accountId);
		values.put(Payment.AMOUNT_DECIMAL,
				Preferences.getRoundOffAmount(amountString));
		values.put(Payment.CATERGORY_ID, categoryId);
		values.put(Payment.CONTACT_ID, contactId);
		values.put(Payment.CONTACT_NAME, contact.getText().toString());
		values.put(Payment.PAYMENT_MODE,
				AddTemplate.PAYMENT_MODES[paymentMode.getSelectedItemPosition()]);
		values.put(Payment.STATUS,
				AddTemplate.PAYMENT_STATUSES[status.getSelectedItemPosition()]);
		values.put(Payment.REFERENCE_NUMBER, referenceNo.getText().toString());
		// The grouped lists split their records on line breaks, so the description is one line.
		values.put(Payment.DESCRIPTION, description.getText().toString()
				.replace("\n", " "));
		values.put(Payment.PAYMENT_DATE,
				new DateSerializer(year, month, day, 0, 0).getSerializedDate());
		values.put(Payment.CREATED_DATE, new DateSerializer().getSerializedDate());
		if (is_update) {
			getContentResolver().update(
					ContentUris.withAppendedId(Payment.CONTENT_URI, paymentId),
					values, null, null);
			Toast.makeText(getBaseContext(), R.string.payment_updated,
					Toast.LENGTH_SHORT).show();
		} else {
			getContentResolver().insert(Payment.CONTENT_URI, values);
			Toast.makeText(getBaseContext(), R.string.payment_added,
					Toast.LENGTH_SHORT).show();
		}
		Utils.checkIsBudgetExceeded(getBaseContext(), accountId, categoryId,
				contactId);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.payment_options_menu, menu);
		// Delete is offered only for a stored payment.
		if (!is_update) {
			MenuItem item = menu.findItem(R.id.menu_delete);
			item.setEnabled(false);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			savePayment();
			break;
		case R.id.menu_cancel:
			finish();
			break;
		case R.id.menu_delete:
			getContentResolver().delete(
					ContentUris.withAppendedId(Payment.CONTENT_URI, paymentId),
					null, null);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
