package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.AccountsList;
import com.oblario.android.expensetracker.trail.BudgetList;
import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.ContactsList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterAccountList;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterCategoryList;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterContactList;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;

import java.text.DecimalFormatSymbols;

/**
 * Screen for adding a budget for an account (type 1), a category (2) or a contact (3), or, when
 * started with an "_id" extra that matches a row, editing or deleting that budget. The duration
 * (1 daily, 2 weekly, 3 monthly, 4 yearly) is preset from the "duration" extra.
 */
public class AddBudget extends Activity {

	/**
	 * The radio buttons of the type and duration groups, in the order of their stored values
	 * (index + 1).
	 */
	static final int[] TYPE_BUTTONS = { R.id.type_account, R.id.type_category,
			R.id.type_contact };
	static final int[] DURATION_BUTTONS = { R.id.duration_daily,
			R.id.duration_weekly, R.id.duration_monthly, R.id.duration_yearly };

	RadioGroup typeGroup, durationGroup;
	EditText typeName, amount, description;
	Button save, cancel;
	int budgetType = 1;
	/**
	 * 0 means no account, category or contact has been chosen; saving refuses it.
	 */
	long typeId = 0;
	boolean is_update = false;
	long budgetId = 0;
	String decimalSeparator = "";

	Context context;
	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_budget);
		context = this;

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
		title.setText(R.string.budget);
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

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator() + "";
		typeGroup = (RadioGroup) findViewById(R.id.budget_type);
		durationGroup = (RadioGroup) findViewById(R.id.duration);
		typeName = (EditText) findViewById(R.id.type_name);
		amount = (EditText) findViewById(R.id.amount);
		description = (EditText) findViewById(R.id.description);
		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);

		// A new budget starts as an account budget of the duration of the tab it was added from,
		// monthly by default.
		typeGroup.check(R.id.type_account);
		int duration = 3;
		try {
			duration = Integer.parseInt(getIntent().getStringExtra(
					Budget.DURATION));
		} catch (Exception e) {
		}
		if (duration < 1 || duration > 4) {
			duration = 3;
		}
		durationGroup.check(DURATION_BUTTONS[duration - 1]);

		// if the intent is to edit
		if (getIntent().hasExtra(Budget._ID)) {
			Cursor budgetCursor = getContentResolver().query(
					Budget.CONTENT_URI, BudgetList.PROJECTION,
					Budget._ID + " = ?",
					new String[] { getIntent().getStringExtra(Budget._ID) },
					null);
			// If no budget row matches the id, the screen stays in insert mode.
			if (budgetCursor.moveToFirst()) {
				is_update = true;
				save.setText(R.string.update);
				budgetId = budgetCursor.getLong(budgetCursor
						.getColumnIndex(Budget._ID));
				int type = budgetCursor.getInt(budgetCursor
						.getColumnIndex(Budget.TYPE));
				if (type >= 1 && type <= 3) {
					typeGroup.check(TYPE_BUTTONS[type - 1]);
				}
				budgetType = type;
				typeId = budgetCursor.getLong(budgetCursor
						.getColumnIndex(Budget.TYPE_ID));
				typeName.setText(getOwnerName(context, type, typeId));
				duration = budgetCursor.getInt(budgetCursor
						.getColumnIndex(Budget.DURATION));
				if (duration >= 1 && duration <= 4) {
					durationGroup.check(DURATION_BUTTONS[duration - 1]);
				}
				// Shown with the locale separator, the reverse of the conversion done when saving.
				amount.setText(Preferences.getRoundOffAmount(
						budgetCursor.getString(budgetCursor
								.getColumnIndex(Budget.AMOUNT_DECIMAL)))
						.replace(".", decimalSeparator));
				description.setText(budgetCursor.getString(budgetCursor
						.getColumnIndex(Budget.BUDGET_DESCRIPTION)));
			}
			budgetCursor.close();
		}

		// Another type needs another owner, so the chosen one is cleared.
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TYPE_BUTTONS.length; i++) {
					if (TYPE_BUTTONS[i] == checkedId) {
						budgetType = i + 1;
					}
				}
				typeId = 0;
				typeName.setText("");
			}
		});

		typeName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTypeList();
			}
		});

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveBudget();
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
	 * The name of a budget's account (type 1), category (2) or contact (3), or "" when there is
	 * no such row.
	 */
	public static String getOwnerName(Context context, int type, long typeId) {
		Uri uri;
		String column;
		if (type == 1) {
			uri = Account.CONTENT_URI;
			column = Account.ACCOUNT_NAME;
		} else if (type == 2) {
			uri = Category.CONTENT_URI;
			column = Category.CATERGORY_NAME;
		} else if (type == 3) {
			uri = Contact.CONTENT_URI;
			column = Contact.CONTACT_NAME;
		} else {
			return "";
		}
		String name = "";
		Cursor c = context.getContentResolver().query(uri,
				new String[] { column }, "_id = ?",
				new String[] { typeId + "" }, null);
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	/**
	 * Shows the accounts, categories or contacts, as the chosen type says; a pick becomes the
	 * budget's owner.
	 */
	void showTypeList() {
		int[] viewIDs = { android.R.id.text1, android.R.id.text2 };
		final Cursor cursor;
		final String nameColumn;
		SimpleCursorAdapter adapter;
		int titleId;
		if (budgetType == 2) {
			nameColumn = Category.CATERGORY_NAME;
			cursor = managedQuery(Category.CONTENT_URI, CategoryList.PROJECTION,
					null, null, Category.DEFAULT_SORT_ORDER);
			adapter = new SimpleCursorAdapterCategoryList(context,
					R.layout.list_item, cursor, new String[] { nameColumn },
					viewIDs);
			titleId = R.string.category;
		} else if (budgetType == 3) {
			nameColumn = Contact.CONTACT_NAME;
			cursor = managedQuery(Contact.CONTENT_URI, ContactsList.PROJECTION,
					null, null, Contact.DEFAULT_SORT_ORDER);
			adapter = new SimpleCursorAdapterContactList(context,
					R.layout.list_item, cursor, new String[] { nameColumn },
					viewIDs);
			titleId = R.string.contact;
		} else {
			nameColumn = Account.ACCOUNT_NAME;
			cursor = managedQuery(Account.CONTENT_URI, AccountsList.PROJECTION,
					null, null, Account.DEFAULT_SORT_ORDER);
			adapter = new SimpleCursorAdapterAccountList(context,
					R.layout.list_item, cursor, new String[] { nameColumn },
					viewIDs);
			titleId = R.string.accounts;
		}
		AddTemplate.listDialog(context, adapter, titleId,
				new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						cursor.moveToPosition(position);
						typeId = id;
						typeName.setText(cursor.getString(cursor
								.getColumnIndex(nameColumn)));
					}
				}, 0, null).show();
	}

	/**
	 * Checks run in order: an owner chosen, amount not blank, amount parses and is above 0. Each
	 * failure shows a toast and saves nothing.
	 */
	void saveBudget() {
		if (typeId == 0) {
			Toast.makeText(context, R.string.budget_owner_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Shown with the locale's decimal separator, parsed and stored with ".".
		String amountString = AddTemplate.checkedAmount(context, amount,
				decimalSeparator);
		if (amountString == null) {
			return;
		}
		int duration = 3;
		for (int i = 0; i < DURATION_BUTTONS.length; i++) {
			if (DURATION_BUTTONS[i] == durationGroup.getCheckedRadioButtonId()) {
				duration = i + 1;
			}
		}
		ContentValues values = new ContentValues();
		values.put(Budget.TYPE, budgetType);
		values.put(Budget.TYPE_ID, typeId);
		// The provider keeps the contact's name on contact budgets (it renames them with the
		// contact).
		if (budgetType == 3) {
			values.put(Budget.CONTACT_NAME, typeName.getText().toString());
		} else {
			values.put(Budget.CONTACT_NAME, "");
		}
		values.put(Budget.AMOUNT_DECIMAL,
				Preferences.getRoundOffAmount(amountString));
		values.put(Budget.DURATION, duration);
		values.put(Budget.BUDGET_DESCRIPTION, description.getText().toString());
		if (is_update) {
			getContentResolver().update(
					ContentUris.withAppendedId(Budget.CONTENT_URI, budgetId),
					values, null, null);
			Toast.makeText(context, R.string.budget_updated, Toast.LENGTH_SHORT)
					.show();
		} else {
			getContentResolver().insert(Budget.CONTENT_URI, values);
			Toast.makeText(context, R.string.budget_saved, Toast.LENGTH_SHORT)
					.show();
		}
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AddTemplate.prepareEditorMenu(this, menu, is_update);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			saveBudget();
			return true;
		}
		return AddTemplate.cancelOrDelete(this, item,
				ContentUris.withAppendedId(Budget.CONTENT_URI, budgetId))
				|| super.onOptionsItemSelected(item);
	}
}
