/*
 * Records a transfer of an amount between two accounts as a Payment row of the account-transfer
 * type, either creating a new row or editing one when the launching intent carries an "_id" extra.
 * onCreate wires the form and builds one account-picker dialog over a managed cursor of all
 * accounts. It then prefills the fields from an existing payment or from a preselected source
 * account. Picking an account sets fromId or toId, depending on which field opened the dialog, as
 * tracked by two flags. transferAmount validates the choices and the amount, writes through the
 * content resolver, runs budget checks for both accounts and finishes.
 */
package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.AccountsList;
import com.oblario.android.expensetracker.trail.NotesList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterAccountList;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;

public class AccountTransfer extends Activity {

	Cursor allAccountsCursor;
	EditText fromAccount, toAccount, amount, date;
	ImageView amountIcon, dateIcon;
	Button save, transfer, cancel;
	/**
	 * Zero means no account has been chosen yet, and transferAmount refuses to save while either
	 * id is zero.
	 */
	long fromId = 0, toId = 0;
	/**
	 * These flags record which field opened the shared picker dialog; each field click sets one
	 * flag and clears the other, so a list click can only fill the field that was tapped last.
	 */
	boolean isFromAccountClick = false, isToAccountClick = false;
	Dialog dialog;
	/**
	 * Holds the default locale's decimal separator, so amounts can be shown with it but converted
	 * to a dot before parsing or passing them on.
	 */
	String decimalSeparator = "";
	/**
	 * These are set only when the payment named by the "_id" extra is found; they switch saving
	 * from insert to update and enable the delete menu item.
	 */
	boolean is_update = false;
	long paymentId = 0;

	/**
	 * The month is zero-based, as in Calendar and DatePicker; updateDate adds one only for
	 * display.
	 */
	int year;
	int month;
	int day;

	Context context;
	AdView mAdView;

	/**
	 * The date field and the date icon both use this listener, so either picker updates the same
	 * fields and the visible text.
	 */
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
		setContentView(R.layout.account_transfer);

		mAdView = (AdView) findViewById(R.id.adView);
		// The ad view stays hidden until an ad loads, and is hidden again on failure, so no empty
		// space is left.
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

		Intent intent = getIntent();
		// Falling back to the payments URI gives the edit query, the alternative-menu intent and
		// delete a base URI to work from.
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);
		}
		context = this;
		// Custom title bar
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.transfer_amount);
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
		save.setText(R.string.transfer_amount);
		cancel = (Button) findViewById(R.id.cancel);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator() + "";
		fromAccount = (EditText) findViewById(R.id.from_account);
		toAccount = (EditText) findViewById(R.id.to_account);
		amount = (EditText) findViewById(R.id.amount);
		amountIcon = (ImageView) findViewById(R.id.amount_icon);
		date = (EditText) findViewById(R.id.date);
		dateIcon = (ImageView) findViewById(R.id.date_icon);

		fromAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isFromAccountClick = true;
				isToAccountClick = false;
				showAccountsList();
			}
		});

		toAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isToAccountClick = true;
				isFromAccountClick = false;
				showAccountsList();
			}
		});

		amountIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCalculator();
			}
		});

		// A new transfer defaults to today's date.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		updateDate();

		date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(context,
						dateSetListener, year, month, day);
				dialog.show();
			}
		});

		dateIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(context,
						dateSetListener, year, month, day);
				dialog.show();
			}
		});

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				transferAmount();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// accounts list
		Context mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The picker layout and dialog are built once here and reused by both account fields
		// through showAccountsList.
		View layout = inflater.inflate(R.layout.list_without_header_button,
				(ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
		alertbox.setView(layout);
		dialog = alertbox.create();
		ListView listView = (ListView) layout.findViewById(R.id.list);
		String[] dataColumns = { Account.ACCOUNT_NAME };
		int[] viewIDs = { android.R.id.text1, android.R.id.text2 };
		// The prefill loops and the item-click handler all share this cursor, so each one rewinds
		// it with moveToFirst before scanning.
		allAccountsCursor = managedQuery(Account.CONTENT_URI,
				AccountsList.PROJECTION, null, null,
				Account.DEFAULT_SORT_ORDER);
		allAccountsCursor.moveToFirst();
		SimpleCursorAdapter adapter = new SimpleCursorAdapterAccountList(
				context, R.layout.list_item, allAccountsCursor, dataColumns,
				viewIDs);
		listView.setAdapter(adapter);

		// if the intend is to edit
		if (intent.hasExtra("_id")) {
			String ID = getIntent().getStringExtra("_id");
			String[] PAYMENT_PROJ = { "_id", Payment.TYPE,
					Payment.AMOUNT_DECIMAL, Payment.SOURCE_ACCOUNT_ID,
					Payment.DESTINATION_ACCOUNT_ID, Payment.PAYMENT_DATE };
			String condition = "_id = ?";
			Cursor paymentCursor = managedQuery(getIntent().getData(),
					PAYMENT_PROJ, condition, new String[] { String.valueOf(ID) },
					Payment.DEFAULT_SORT_ORDER);
			// If no row matches, the screen stays in create mode with the transfer label on the
			// button.
			if (paymentCursor.getCount() > 0) {
				paymentCursor.moveToFirst();
				is_update = true;
				save.setText(R.string.update);
				paymentId = paymentCursor
						.getLong(paymentCursor.getColumnIndex("_id"));
				fromId = paymentCursor.getLong(paymentCursor
						.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
				toId = paymentCursor.getLong(paymentCursor
						.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));
				double amountValue = paymentCursor.getDouble(paymentCursor
						.getColumnIndex(Payment.AMOUNT_DECIMAL));
				// The stored amount is rounded and its dot replaced, so with a comma separator a
				// value such as "12.5" is shown as "12,5".
				String amountString = Preferences
						.getRoundOffAmount(amountValue + "").replace(".",
								decimalSeparator);
				amount.setText(amountString);
				long time = paymentCursor.getLong(paymentCursor
						.getColumnIndex(Payment.PAYMENT_DATE));
				DateSerializer serializableDate = new DateSerializer(time);
				year = serializableDate.getYear();
				month = serializableDate.getMonth();
				day = serializableDate.getDay();
				updateDate();
				allAccountsCursor.moveToFirst();
				// A single pass names both fields; because of the else-if, when the source and
				// destination ids are equal only the source field is filled.
				for (int i = 0; i < allAccountsCursor.getCount(); i++) {
					long accId = allAccountsCursor.getLong(allAccountsCursor
							.getColumnIndex("_id"));
					if (fromId == accId) {
						fromAccount.setText(allAccountsCursor
								.getString(allAccountsCursor
										.getColumnIndex(Account.ACCOUNT_NAME)));
					} else if (toId == accId) {
						toAccount.setText(allAccountsCursor
								.getString(allAccountsCursor
										.getColumnIndex(Account.ACCOUNT_NAME)));
					}
					allAccountsCursor.moveToNext();
				}
			}
		}

		// if the intend is to transfer from an account
		if (intent.hasExtra(Payment.ACCOUNT_ID)) {
			long id = 0;
			try {
				id = Long.parseLong(getIntent()
						.getStringExtra(Payment.ACCOUNT_ID));
			} catch (Exception e) {
			}
			if (id > 0) {
				allAccountsCursor.moveToFirst();
				for (int i = 0; i < allAccountsCursor.getCount(); i++) {
					long accId = allAccountsCursor.getLong(allAccountsCursor
							.getColumnIndex("_id"));
					if (id == accId) {
						fromAccount.setText(allAccountsCursor
								.getString(allAccountsCursor
										.getColumnIndex(Account.ACCOUNT_NAME)));
						fromId = accId;
						break;
					}
					allAccountsCursor.moveToNext();
				}
			}
		}

		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				// The adapter's row id, not the list position, is matched against "_id". The scan
				// stops at the first match, and the dialog closes even when nothing matches.
				allAccountsCursor.moveToFirst();
				for (int i = 0; i < allAccountsCursor.getCount(); i++) {
					long aid = allAccountsCursor.getLong(allAccountsCursor
							.getColumnIndex("_id"));
					if (id == aid) {
						if (isFromAccountClick) {
							fromAccount.setText(allAccountsCursor
									.getString(allAccountsCursor
											.getColumnIndex(Account.ACCOUNT_NAME)));
							fromId = aid;
						} else if (isToAccountClick) {
							toAccount.setText(allAccountsCursor
									.getString(allAccountsCursor
											.getColumnIndex(Account.ACCOUNT_NAME)));
							toId = aid;
						}
						break;
					}
					allAccountsCursor.moveToNext();
				}
				dialog.dismiss();
			}
		});
		TextView accTitle = (TextView) layout.findViewById(R.id.title);
		accTitle.setText(R.string.accounts);
		Button addNew = (Button) layout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_account);
		addNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddAccount.class);
				startActivity(intent);
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds one to the zero-based month before formatting; for example, month 0 is passed as 1 for
	 * January.
	 */
	private void updateDate() {
		String dateString = Preferences.getFormattedDate(context, year,
				(month + 1), day);
		date.setText(dateString);
	}

	/**
	 * Hands the current amount to the calculator in dot form; request code 1888 is what
	 * onActivityResult checks for.
	 */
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
		if (requestCode == 1888) {
			// Only result code 1889 carries a value; any other result leaves the amount unchanged.
			// The returned value uses a dot and is converted back to the locale separator.
			if (resultCode == 1889) {
				String value = (String) data.getExtras().get("value");
				amount.setText(value.replace(".", decimalSeparator));
			}
		}
	}

	protected void showAccountsList() {
		dialog.show();
	}

	/**
	 * Checks run in this order: source set, destination set, the two accounts differ, amount not
	 * empty, amount parses, amount above zero. Each failure shows a toast and writes nothing. For
	 * example, with a comma separator "1,5" becomes "1.5", parses to 1.5 and is stored rounded;
	 * "-3" and "0" are rejected, and "abc" fails to parse and is caught.
	 */
	void transferAmount() {
		if (fromId == 0) {
			Toast.makeText(context, R.string.from_account_error,
					Toast.LENGTH_LONG).show();
		} else if (toId == 0) {
			Toast.makeText(context, R.string.to_account_error,
					Toast.LENGTH_LONG).show();
		} else if (fromId == toId) {
			Toast.makeText(context, R.string.transfer_same_accounts,
					Toast.LENGTH_LONG).show();
		} else {
			// serialize date objects
			DateSerializer buildDate = new DateSerializer();
			ContentValues values = new ContentValues();
			values.put(Payment.TYPE, Utils.ACCOUNT_TRANSFER);
			values.put(Payment.SOURCE_ACCOUNT_ID, fromId);
			values.put(Payment.DESTINATION_ACCOUNT_ID, toId);
			String amountString = amount.getText().toString();
			if (amountString.trim().equals("")) {
				Toast.makeText(context, R.string.amount_empty,
						Toast.LENGTH_SHORT).show();
			} else {
				amountString = amountString.replace(decimalSeparator, ".");
				try {
					double d = Double.parseDouble(amountString);
					if (d <= 0) {
						Toast.makeText(context, R.string.invalid_amount,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						values.put(Payment.AMOUNT_DECIMAL,
								Preferences.getRoundOffAmount(amountString));
					}
				} catch (Exception e) {
					Toast.makeText(context, R.string.invalid_amount,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The payment date comes from the picker fields, not from the moment of saving.
				DateSerializer dateS = new DateSerializer(year, month, day, 0, 0);
				values.put(Payment.PAYMENT_DATE, dateS.getSerializedDate());
				values.put(Payment.CREATED_DATE, buildDate.getSerializedDate());
				Uri updateUri;
				// Editing updates the row at the payments URI plus paymentId; otherwise a new row
				// is inserted.
				if (is_update) {
					updateUri = ContentUris.withAppendedId(
							Payment.CONTENT_URI, paymentId);
					this.getContentResolver()
							.update(updateUri, values, null, null);
					Toast.makeText(getBaseContext(),
							R.string.amount_transfer_updated,
							Toast.LENGTH_SHORT).show();
				} else {
					this.getContentResolver().insert(
							Payment.CONTENT_URI, values);
					Toast.makeText(getBaseContext(),
							R.string.amount_transferred, Toast.LENGTH_SHORT)
							.show();
				}
				// Both accounts are rechecked against their budgets because the transfer changes
				// both of them.
				Utils.checkIsBudgetExceeded(getBaseContext(), fromId, 0, 0);
				Utils.checkIsBudgetExceeded(getBaseContext(), toId, 0, 0);
				finish();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is prepared. Alternative actions offered
		// for the intent's data URI are added from NotesList.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.payment_options_menu, menu);
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this, NotesList.class), null, intent, 0, null);
		// Delete is hidden unless an existing payment was loaded, since paymentId is 0 in create
		// mode.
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
			transferAmount();
			break;
		case R.id.menu_cancel:
			finish();
			break;
		case R.id.menu_delete:
			// Delete targets the intent's data URI plus paymentId, which in edit mode is the same
			// row that was loaded.
			Uri uri = ContentUris.withAppendedId(getIntent().getData(),
					paymentId);
			this.getContentResolver().delete(uri, null, null);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
