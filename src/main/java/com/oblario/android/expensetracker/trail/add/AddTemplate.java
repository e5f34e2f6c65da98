/*
 * Edits one template row and serves as the base editor that AddPayment and AddReminder build on
 * through the overridable hooks (contentUri, layoutId, titleId, opens, queryCategories,
 * initFields, loadRow, saveRow). onCreate looks the row up by the "_id" extra, asks opens, builds
 * the views and the account, category and contact pickers, then calls initFields followed by
 * loadRow when editing or presetFields when adding. The ids, year/month/day, isDateSet, is_update
 * and rowId fields are shared state: the pickers, date dialog and loadRow fill them, and
 * putSharedValues reads them when saving. A save from the button or the menu runs saveRow, then
 * putSharedValues, then writeRow, which inserts or updates and closes the screen. The static
 * helpers take their activity or context as a parameter so they need no instance.
 */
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
import android.net.Uri;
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
import android.widget.ListAdapter;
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
import com.oblario.android.expensetracker.trail.db.Template;
import com.oblario.android.expensetracker.trail.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for adding, editing ("_id" extra) or deleting a template: the fields of a payment
 * without its type. AddPayment builds on it with the type, AddReminder with the fields the two
 * tables share (account, category, contact, amount, date, description); the columns have the
 * same names in all three tables.
 */
public class AddTemplate extends Activity {

	/**
	 * Opened with managedQuery in onCreate; the pickers show them, loadRow looks names up in the
	 * account and category cursors, and presetFields reads the first account.
	 */
	Cursor allAccountsCursor, allCategoriesCursor, allContactsCursor;
	EditText account, amount, date, category, contact, description;
	ImageView amountIcon, dateIcon;
	Button save, cancel;
	/**
	 * 0 means nothing has been chosen.
	 */
	long accountId = 0, categoryId = 0, contactId = 0;
	/**
	 * Built once in onCreate and shown again on each tap of their field.
	 */
	Dialog accountDialog, categoryDialog, contactDialog;
	/**
	 * The default locale's decimal separator: amounts are shown with it but stored and handed to
	 * the calculator with ".".
	 */
	String decimalSeparator = "";
	/**
	 * Set only when onCreate found the row; it chooses update over insert in writeRow and shows
	 * the delete option in the menu.
	 */
	boolean is_update = false;
	/**
	 * The _id of the edited row, 0 while adding; writeRow and the delete option build the row URI
	 * from it.
	 */
	long rowId = 0;

	/**
	 * The date the picker opens at and the date that is saved, with month 0-based as in Calendar;
	 * onCreate sets today, and loadRow replaces it with the stored date.
	 */
	int year;
	int month;
	int day;
	/**
	 * True once the date field shows a date.
	 */
	boolean isDateSet = false;

	/**
	 * Set to this activity at the start of onCreate, before anything that needs a context.
	 */
	Context context;
	/**
	 * Kept hidden until an ad actually loads, so a failed request leaves no empty space.
	 */
	AdView mAdView;

	// Fields of templates and payments, not reminders. The spinner positions follow these arrays.
	Spinner paymentMode, status;
	/**
	 * These views stay null, like the spinners, on a screen whose initFields does not look them
	 * up; loadRow and putSharedValues test paymentMode for null and then skip all three fields.
	 */
	EditText referenceNo;
	/**
	 * The stored code for each spinner position: choosing position 3 stores
	 * Utils.PAYMENT_MODE_CHEQUE, and indexOf maps a stored code back to its position.
	 */
	static final int[] PAYMENT_MODES = { Utils.PAYMENT_MODE_CASH,
			Utils.PAYMENT_MODE_CREDIT_CARD, Utils.PAYMENT_MODE_DEBIT_CARD,
			Utils.PAYMENT_MODE_CHEQUE, Utils.PAYMENT_MODE_ELECTRONIC_TRANSFER };
	/**
	 * Uses the same position-to-code mapping as PAYMENT_MODES, here for the status spinner.
	 */
	static final int[] PAYMENT_STATUSES = { Utils.PAYMENT_STATUS_CLEARED,
			Utils.PAYMENT_STATUS_UNCLEARED, Utils.PAYMENT_STATUS_RECONCILED,
			Utils.PAYMENT_STATUS_VOID };

	/**
	 * Copies the picked date into the shared fields; the month arrives 0-based, matching what
	 * updateDate and putSharedValues expect.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int yr, int mon, int d) {
			year = yr;
			month = mon;
			day = d;
			updateDate();
		}
	};

	/** The table this screen writes. */
	Uri contentUri() {
		// Every query, insert, update and delete of this screen goes through this URI, so a
		// subclass changes all of them by overriding it.
		return Template.CONTENT_URI;
	}

	int layoutId() {
		return R.layout.add_template;
	}

	int titleId() {
		return R.string.add_template;
	}

	/**
	 * Whether the screen opens at all for this stored row, null when adding.
	 */
	boolean opens(Cursor row) {
		// Receives the looked-up row, or null; returning false makes onCreate stop before
		// setContentView, so no view or field gets set up.
		return true;
	}

	/**
	 * The categories the picker offers.
	 */
	Cursor queryCategories() {
		// A subclass can override this to offer a different set or order of categories in the
		// picker.
		return managedQuery(Category.CONTENT_URI, CategoryList.PROJECTION,
				null, null, Category.DEFAULT_SORT_ORDER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// if the intent is to edit; if no row matches the id, the screen stays in insert mode.
		Cursor rowCursor = null;
		// The id extra is read as a String and bound to the "_id = ?" selection.
		if (getIntent().hasExtra("_id")) {
			rowCursor = managedQuery(contentUri(), null, "_id = ?",
					new String[] { getIntent().getStringExtra("_id") }, null);
			// A successful moveToFirst leaves the cursor on the row, where loadRow later reads it.
			if (!rowCursor.moveToFirst()) {
				rowCursor = null;
			}
		}
		// Called with null when adding, or when the id matched no row.
		if (!opens(rowCursor)) {
			return;
		}
		setContentView(layoutId());

		// Hidden first; the listener shows the view only after onAdLoaded.
		mAdView = (AdView) findViewById(R.id.adView);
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

		// The shared header layout is reused here: its add and menu buttons are hidden and its
		// back button closes the screen.
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleId());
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
		// Built for the default locale, so the separator is "," in locales that write 12,50.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator() + "";
		account = (EditText) findViewById(R.id.account);
		category = (EditText) findViewById(R.id.category);
		contact = (EditText) findViewById(R.id.contact);
		amount = (EditText) findViewById(R.id.amount);
		amountIcon = (ImageView) findViewById(R.id.amount_icon);
		date = (EditText) findViewById(R.id.date);
		dateIcon = (ImageView) findViewById(R.id.date_icon);
		description = (EditText) findViewById(R.id.description);

		// These queries must run before buildPicker, because the adapters wrap the cursors.
		allAccountsCursor = managedQuery(Account.CONTENT_URI,
				AccountsList.PROJECTION, null, null, Account.DEFAULT_SORT_ORDER);
		allCategoriesCursor = queryCategories();
		allContactsCursor = managedQuery(Contact.CONTENT_URI,
				ContactsList.PROJECTION, null, null, Contact.DEFAULT_SORT_ORDER);
		// The first argument selects which field a pick fills: 0 for account, 1 for category and 2
		// for contact, matching the branches in buildPicker.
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
		// The field and its icon share one listener; each click opens a new dialog at the current
		// year/month/day.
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

		// Today is set before initFields because the base initFields calls updateDate, which
		// formats these fields. AddReminder's initFields does not call it, so its date field stays
		// empty and isDateSet stays false.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		// initFields must run before loadRow, because loadRow sets selections on the spinners that
		// initFields looks up.
		initFields();
		if (rowCursor != null) {
			is_update = true;
			save.setText(R.string.update);
			rowId = rowCursor.getLong(rowCursor.getColumnIndex("_id"));
			loadRow(rowCursor);
		} else {
			presetFields();
		}

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveRow();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sets up the fields reminders do not have; a new template is dated today.
	 */
	void initFields() {
		updateDate();
		paymentMode = (Spinner) findViewById(R.id.payment_mode);
		status = (Spinner) findViewById(R.id.status);
		referenceNo = (EditText) findViewById(R.id.reference_no);
		paymentMode.setAdapter(spinnerAdapter(R.string.cash,
				R.string.credit_card, R.string.debit_card, R.string.cheque,
				R.string.online_transfer));
		status.setAdapter(spinnerAdapter(R.string.cleared_status,
				R.string.uncleared_status, R.string.reconciled_status,
				R.string.void_status));
	}

	/**
	 * A new entry starts on the first account, so that one is always set.
	 */
	void presetFields() {
		if (allAccountsCursor.moveToFirst()) {
			accountId = allAccountsCursor.getLong(allAccountsCursor
					.getColumnIndex("_id"));
			account.setText(allAccountsCursor.getString(allAccountsCursor
					.getColumnIndex(Account.ACCOUNT_NAME)));
		}
	}

	/**
	 * The spinner position of each string equals its argument index, which the PAYMENT_MODES and
	 * PAYMENT_STATUSES arrays depend on.
	 */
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
	 * Returns 0 when the value is absent, so an unknown stored code shows the first entry; for
	 * example, indexOf(PAYMENT_STATUSES, Utils.PAYMENT_STATUS_UNCLEARED) returns 1.
	 */
	static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Fills the fields from the stored row (all columns).
	 */
	void loadRow(Cursor row) {
		// Only the ids are stored for account and category; their names are looked up in the
		// picker cursors, so a deleted account shows an empty field.
		accountId = row.getLong(row.getColumnIndex(Template.ACCOUNT_ID));
		categoryId = row.getLong(row.getColumnIndex(Template.CATERGORY_ID));
		contactId = row.getLong(row.getColumnIndex(Template.CONTACT_ID));
		account.setText(findName(allAccountsCursor, accountId,
				Account.ACCOUNT_NAME));
		category.setText(findName(allCategoriesCursor, categoryId,
				Category.CATERGORY_NAME));
		// The contact name comes from the row's own column, not from the contact cursor.
		contact.setText(row.getString(row.getColumnIndex(Template.CONTACT_NAME)));
		double amountValue = row.getDouble(row
				.getColumnIndex(Template.AMOUNT_DECIMAL));
		// The stored double is turned into a string, rounded by Preferences, then shown with the
		// locale separator, for example "," in place of ".".
		amount.setText(Preferences.getRoundOffAmount(amountValue + "")
				.replace(".", decimalSeparator));
		// Because its month is fed to updateDate, which adds 1, DateSerializer's month is 0-based
		// like Calendar's.
		DateSerializer serializableDate = new DateSerializer(row.getLong(row
				.getColumnIndex(Template.PAYMENT_DATE)));
		year = serializableDate.getYear();
		month = serializableDate.getMonth();
		day = serializableDate.getDay();
		updateDate();
		description.setText(row.getString(row
				.getColumnIndex(Template.DESCRIPTION)));
		if (paymentMode != null) {
			paymentMode.setSelection(indexOf(PAYMENT_MODES,
					row.getInt(row.getColumnIndex(Template.PAYMENT_MODE))));
			status.setSelection(indexOf(PAYMENT_STATUSES,
					row.getInt(row.getColumnIndex(Template.STATUS))));
			referenceNo.setText(row.getString(row
					.getColumnIndex(Template.REFERENCE_NUMBER)));
		}
	}

	/**
	 * The name of the row with this id, or "" when there is none.
	 */
	static String findName(Cursor cursor, long id, String column) {
		// Scans from the first row and leaves the cursor moved; id 0 never matches a row here, so
		// it yields "".
		if (cursor.moveToFirst()) {
			do {
				if (cursor.getLong(cursor.getColumnIndex("_id")) == id) {
					return cursor.getString(cursor.getColumnIndex(column));
				}
			} while (cursor.moveToNext());
		}
		return "";
	}

	/**
	 * A list dialog of accounts (which 0), categories (1) or contacts (2); a pick fills that
	 * field and its id.
	 */
	Dialog buildPicker(final int which, SimpleCursorAdapter adapter,
			int titleId, int addTextId, Class<?> addClass) {
		// For these cursor adapters, the id the list reports is the row's _id, so it can be stored
		// directly as the chosen id.
		return listDialog(context, adapter, titleId, new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The adapter item is its cursor, already moved to the clicked row.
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
			}
		}, addTextId, addClass);
	}

	/**
	 * A list dialog under this title; a pick goes to onPick and closes it. Its add button opens
	 * addClass, or is hidden when that is null.
	 */
	static Dialog listDialog(final Context context, ListAdapter adapter,
			int titleId, final OnItemClickListener onPick, int addTextId,
			final Class<?> addClass) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_without_header_button,
				null);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setView(layout);
		// The dialog is created before the list listener is attached, so that listener can dismiss
		// it.
		final Dialog dialog = alertbox.create();
		ListView listView = (ListView) layout.findViewById(R.id.list);
		listView.setAdapter(adapter);
		ColorDrawable list_divider = new ColorDrawable(context.getResources()
				.getColor(R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The pick is handled first and the dialog dismissed afterwards, on every click.
				onPick.onItemClick(parent, v, position, id);
				dialog.dismiss();
			}
		});
		TextView listTitle = (TextView) layout.findViewById(R.id.title);
		listTitle.setText(titleId);
		Button addNew = (Button) layout.findViewById(R.id.add_to_list);
		if (addClass == null) {
			addNew.setVisibility(View.GONE);
		} else {
			addNew.setText(addTextId);
			addNew.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts the add screen on top; the dialog itself stays as it is.
					context.startActivity(new Intent(context, addClass));
				}
			});
		}
		return dialog;
	}

	/**
	 * Also the only place that sets isDateSet, which AddReminder checks before saving.
	 */
	void updateDate() {
		// Calendar and DatePicker months are 0-based, so March arrives as 2 and is formatted as 3.
		String dateString = Preferences.getFormattedDate(context, year,
				(month + 1), day);
		date.setText(dateString);
		isDateSet = true;
	}

	/**
	 * Request code 1888 ties the reply to onActivityResult; the current amount is passed with "."
	 * as its separator, and an empty amount sends no extra.
	 */
	private void showCalculator() {
		Intent intent = new Intent(context, Calculator.class);
		intent.putExtra(Utils.CALC_FROM_PAYMENT, 1);
		if (amount.getText().toString().length() > 0) {
			intent.putExtra(Template.AMOUNT_DECIMAL, amount.getText().toString()
					.replace(decimalSeparator, "."));
		}
		startActivityForResult(intent, 1888);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1889 of the calculator request carries a "value" extra.
		if (requestCode == 1888 && resultCode == 1889) {
			// The calculator replies with "."; it is swapped back to the locale separator for
			// display.
			String value = (String) data.getExtras().get("value");
			amount.setText(value.replace(".", decimalSeparator));
		}
	}

	/**
	 * The amount with "." as its separator, or null after a toast when it is empty, does not
	 * parse or is not above 0 (NaN, which a calculator can hand over, is not either).
	 */
	static String checkedAmount(Context context, EditText amount,
			String decimalSeparator) {
		// The locale separator is replaced before parsing, so with "," the input "12,5" becomes
		// "12.5" and passes, while "0" fails the > 0 test and "abc" throws, both ending in the
		// invalid toast.
		String amountString = amount.getText().toString()
				.replace(decimalSeparator, ".");
		if (amountString.trim().equals("")) {
			Toast.makeText(context, R.string.amount_empty, Toast.LENGTH_SHORT)
					.show();
			return null;
		}
		try {
			if (Double.parseDouble(amountString) > 0) {
				return amountString;
			}
		} catch (NumberFormatException e) {
		}
		Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
				.show();
		return null;
	}

	/**
	 * Puts the fields this screen has into values, or toasts and returns false when the amount
	 * is not valid.
	 */
	boolean putSharedValues(ContentValues values) {
		// The amount is checked before anything else, so a rejected amount leaves values empty.
		String amountString = checkedAmount(context, amount, decimalSeparator);
		if (amountString == null) {
			return false;
		}
		values.put(Template.AMOUNT_DECIMAL,
				Preferences.getRoundOffAmount(amountString));
		values.put(Template.ACCOUNT_ID, accountId);
		values.put(Template.CATERGORY_ID, categoryId);
		values.put(Template.CONTACT_ID, contactId);
		values.put(Template.CONTACT_NAME, contact.getText().toString());
		values.put(Template.DESCRIPTION, description.getText().toString());
		// The picked day is stored at hour 0 and minute 0.
		values.put(Template.PAYMENT_DATE,
				new DateSerializer(year, month, day, 0, 0).getSerializedDate());
		// Stamped with the present time on every save, including updates.
		values.put(Template.CREATED_DATE,
				new DateSerializer().getSerializedDate());
		if (paymentMode != null) {
			// Spinner positions are turned into stored codes through the arrays, the reverse of
			// indexOf in loadRow.
			values.put(Template.PAYMENT_MODE,
					PAYMENT_MODES[paymentMode.getSelectedItemPosition()]);
			values.put(Template.STATUS,
					PAYMENT_STATUSES[status.getSelectedItemPosition()]);
			values.put(Template.REFERENCE_NUMBER, referenceNo.getText()
					.toString());
		}
		return true;
	}

	/**
	 * Writes the row (insert, or update when editing) and closes the screen.
	 */
	void saveRow() {
		ContentValues values = new ContentValues();
		if (putSharedValues(values)) {
			writeRow(values, R.string.template_added, R.string.template_updated);
		}
	}

	/**
	 * Updates the row at rowId when editing, otherwise inserts; it then toasts the matching
	 * message and closes the screen in both cases.
	 */
	void writeRow(ContentValues values, int addedId, int updatedId) {
		if (is_update) {
			getContentResolver().update(
					ContentUris.withAppendedId(contentUri(), rowId), values,
					null, null);
			Toast.makeText(getBaseContext(), updatedId, Toast.LENGTH_SHORT)
					.show();
		} else {
			getContentResolver().insert(contentUri(), values);
			Toast.makeText(getBaseContext(), addedId, Toast.LENGTH_SHORT)
					.show();
		}
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the delete option follows is_update.
		prepareEditorMenu(this, menu, is_update);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The save, cancel and delete options of an editor; delete is offered only for a stored row.
	 */
	static void prepareEditorMenu(Activity activity, Menu menu, boolean stored) {
		// The menu is cleared first so that repeated calls do not inflate the items twice.
		menu.clear();
		MenuInflater mi = activity.getMenuInflater();
		mi.inflate(R.menu.payment_options_menu, menu);
		if (!stored) {
			MenuItem item = menu.findItem(R.id.menu_delete);
			item.setEnabled(false);
			item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			saveRow();
			return true;
		}
		// Cancel and delete close the screen here; any other item is passed to the superclass.
		return cancelOrDelete(this, item,
				ContentUris.withAppendedId(contentUri(), rowId))
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * The cancel and delete options of an editor: each closes it, delete after deleting row.
	 * False for any other item.
	 */
	static boolean cancelOrDelete(Activity activity, MenuItem item, Uri row) {
		// Delete removes the row first, and both delete and cancel then fall through to finish.
		if (item.getItemId() == R.id.menu_delete) {
			activity.getContentResolver().delete(row, null, null);
		} else if (item.getItemId() != R.id.menu_cancel) {
			return false;
		}
		activity.finish();
		return true;
	}

}
