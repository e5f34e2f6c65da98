/*
 * Shows a form to create or edit one account and, for an existing account, an options menu to
 * delete it, list its transactions or add a payment to it. onCreate decides the mode. If the
 * launching intent carries an account _ID extra that matches a row, the fields are filled,
 * is_update becomes true and Id holds the row id; otherwise the form inserts a new row. The save
 * button routes to updateAccount or saveAccount by is_update, and the menu handlers and the
 * transfer button pass Id on as a string extra. Both write paths reject blank or duplicate names
 * before writing through the content resolver, then close the screen.
 */
package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.AccountsList;
import com.oblario.android.expensetracker.trail.NotesList;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.ViewTransaction;
import com.oblario.android.expensetracker.trail.WidgetProvider;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

public class AddAccount extends Activity {
	EditText accountName;
	EditText accountDescription;
	
	Button save;

	   AdView mAdView;
 
	Button cancel;
	Button transfer;
	
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);

		mAdView = (AdView) findViewById(R.id.adView);
		// The ad stays hidden until the listener reports a loaded ad, so a failed request leaves
		// no empty space in the layout.
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				/* Handle ad failure */
				mAdView.setVisibility(View.GONE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();

		mAdView.loadAd(adRequest);

		Intent intent = getIntent();
		// Without data in the intent, the account table's content URI is used. Every later query,
		// update and delete builds on getIntent().getData(), so this must run before them.
		if (intent.getData() == null) {
			intent.setData(Account.CONTENT_URI);
		}

		TextView title = ((TextView) findViewById(R.id.title));
		title.setText(R.string.accounts);
		((Button) findViewById(R.id.add)).setVisibility(View.GONE);
		((Button) findViewById(R.id.menu_icon))
				.setVisibility(View.GONE);
		Button backimage = ((Button) findViewById(R.id.back_icon));
        backimage.setBackgroundResource(R.drawable.back_bg);
		backimage.setVisibility(View.VISIBLE);
		backimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		resources = getResources();
		accountName = (EditText) findViewById(R.id.account_name);
		accountDescription = (EditText) findViewById(R.id.account_description);

		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);
		transfer = (Button) findViewById(R.id.transfer);
		transfer.setVisibility(View.VISIBLE);
		// Edit mode: the extra holds the row id as a string and is placed directly into the
		// selection. If no row matches, the screen stays in insert mode.
		if (intent.hasExtra(Account._ID)) {
			String ID = getIntent().getStringExtra(Account._ID);
			String[] PROJ = new String[] { Account._ID,
					Account.ACCOUNT_NAME, Account.ACCOUNT_DESCRIPTION };
			String where = Account._ID + " = " + ID;

			Cursor cursor = managedQuery(getIntent().getData(), PROJ, where,
					null, Account.DEFAULT_SORT_ORDER);

			// Only the first row is read. is_update and Id are set only here, and the save
			// button's label switches to the update text.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				is_update = true;
				accountName.setText(cursor.getString(cursor
						.getColumnIndex(Account.ACCOUNT_NAME)));
				accountDescription.setText(cursor.getString(cursor
						.getColumnIndex(Account.ACCOUNT_DESCRIPTION)));
				Id = cursor.getLong(cursor.getColumnIndex(Account._ID));
				save.setText(resources.getString(R.string.update));
			}
		}

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_update) {

					updateAccount();
				} else {
					saveAccount();
				}

			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		transfer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent iTransfer = new Intent(getBaseContext(),
						AccountTransfer.class);

				// When no account was loaded, Id is still 0, so the string "0" is sent.
				iTransfer.putExtra(Payment.ACCOUNT_ID, Id + "");

				startActivity(iTransfer);
			}
		});

	}

	/**
	 * Row id of the loaded account. It stays 0 until onCreate finds a row, and it is appended to
	 * the data URI for update and delete.
	 */
	long Id = 0l;
	/**
	 * True only after onCreate has loaded an existing row. It chooses the save path and whether
	 * the options menu keeps any items.
	 */
	boolean is_update = false;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt on every preparation, so clearing it first keeps items from being
		// added twice.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.type_options_menu, menu);

		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, NotesList.class), null, intent, 0, null);

		// For a new account, everything added above is cleared again, leaving an empty menu, since
		// every item acts on an existing Id.
		if (!is_update) {
			menu.clear();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete: {

			// The query has no selection, so the count covers all accounts; deleting is refused
			// when this is the only one.
			Cursor cursor = managedQuery(getIntent().getData(),
					AccountsList.PROJECTION, null, null,
					Account.DEFAULT_SORT_ORDER);

			if (cursor.getCount() == 1) {
				Toast.makeText(getBaseContext(),
						R.string.delete_error_only_one_account,
						Toast.LENGTH_SHORT).show();

			} else {
				
				final Dialog dialog = new Dialog(AddAccount.this,R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);
				TextView title = (TextView) dialog.findViewById(R.id.title);
				TextView tvdialogmsg = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
				title.setText(R.string.confirm);
				tvdialogmsg.setText(R.string.delete_account_alert);
				
				Button bmessageDialogYes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
				Button bmessageDialogNo = (Button) dialog.findViewById(R.id.bmessageDialogNo);

				bmessageDialogYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Runs only on confirmation. It deletes row Id, then refreshes the
						// home-screen widgets before closing the dialog and the screen.
						Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
						getContentResolver().delete(uri, null, null);
						updateWidget();
						dialog.dismiss();
						finish();
					}
				});
				
				bmessageDialogNo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
			return true;
		}
		case R.id.menu_view_trans: {

			Intent vIntent = new Intent(getBaseContext(),
					ViewTransaction.class);

			vIntent.putExtra(Account.ACCOUNT_NAME, accountName.getText()
					.toString());
			vIntent.putExtra(Payment.ACCOUNT_ID, Id + "");

			startActivity(vIntent);
			return true;

		}
		case R.id.menu_addrevenue: {

			// The revenue and expenditure items both open AddPayment for this account. They differ
			// only in the payment type extra, CREDIT or DEBIT, which is sent as a string.
			Intent ir = new Intent(getBaseContext(), AddPayment.class);

			ir.putExtra(Payment.ACCOUNT_ID, Id + "");
			ir.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");

			startActivity(ir);

			return true;
		}
		case R.id.menu_addexpenditure: {
			Intent ie = new Intent(getBaseContext(), AddPayment.class);

			ie.putExtra(Payment.ACCOUNT_ID, Id + "");
			ie.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");

			startActivity(ie);

			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inserts a new account after two checks: the trimmed name must not be empty, and no existing
	 * row may match it. On either failure a toast is shown and the screen stays open. On success
	 * the row is inserted with a fresh created date and the activity finishes.
	 */
	public void saveAccount() {
		String name = accountName.getText().toString().trim();

		if (name.length() == 0) {
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.account_name_empty),
					Toast.LENGTH_SHORT).show();
		} else {

			// Escape single quotes for the SQL string literal
			String temp_name = name.replaceAll("'", "''");

			// The escaped name is quoted inline; for example, O'Hara is written as LIKE 'O''Hara'.
			String where = Account.ACCOUNT_NAME + " LIKE " + "'" + temp_name
					+ "'";

			Cursor cur = managedQuery(getIntent().getData(),
					new String[] { Account._ID }, where, null,
					Account.DEFAULT_SORT_ORDER);

			if (cur.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.account_name_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				DateSerializer dateiser = new DateSerializer();

				ContentValues values = new ContentValues();

				values.put(Account.ACCOUNT_NAME, name);
				values.put(Account.ACCOUNT_DESCRIPTION, accountDescription
						.getText().toString());
				values.put(Account.CREATED_DATE, dateiser.getSerializedDate());

				getContentResolver().insert(Account.CONTENT_URI, values);

				Toast.makeText(getBaseContext(),
						resources.getString(R.string.account_added),
						Toast.LENGTH_SHORT).show();

				finish();
			}
		}
	}

	/**
	 * Applies the same checks as saveAccount, except that the duplicate query excludes row Id, so
	 * keeping the current name is allowed. The row is updated through its id URI, and CREATED_DATE
	 * is set to the current serialized date.
	 */
	public void updateAccount() {
		String name = accountName.getText().toString().trim();

		if (name.length() == 0) {
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.account_name_empty),
					Toast.LENGTH_SHORT).show();
		} else {
			// Escape single quotes for the SQL string literal
			String temp_name = name.replaceAll("'", "''");

			String where = Account.ACCOUNT_NAME + " LIKE " + "'" + temp_name
					+ "'" + " AND " + Account._ID + " != " + Id;

			Cursor cur = managedQuery(getIntent().getData(),
					new String[] { Account._ID }, where, null,
					Account.DEFAULT_SORT_ORDER);

			if (cur.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.account_name_exists),
						Toast.LENGTH_SHORT).show();

			} else {

				DateSerializer dateiser = new DateSerializer();

				ContentValues values = new ContentValues();

				values.put(Account.ACCOUNT_NAME, name);
				values.put(Account.ACCOUNT_DESCRIPTION, accountDescription
						.getText().toString());
				values.put(Account.CREATED_DATE, dateiser.getSerializedDate());

				Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);

				getContentResolver().update(uri, values, null, null);

				Toast.makeText(getBaseContext(),
						resources.getString(R.string.account_updated),
						Toast.LENGTH_SHORT).show();

				finish();
			}
		}
	}
	/**
	 * Broadcasts APPWIDGET_UPDATE to WidgetProvider with every widget id it currently has, so each
	 * placed widget redraws.
	 */
	void updateWidget(){
		// informs widget that an item has been deleted
        Intent update = new Intent(this, WidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE );
        int[] widgetsAll = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetsAll);
        sendBroadcast(update);
	}
}
