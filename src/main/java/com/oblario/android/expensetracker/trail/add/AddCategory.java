/*
 * Shows a form to create or edit one category, with its type picked from a three-item spinner. For
 * an existing category, an options menu can delete it, list its transactions or add a payment
 * under it. onCreate loads the row named by a _ID extra, sets is_update, Id, type and createdDate,
 * and preselects the spinner; the save button then routes to updateCategory or saveCategory. Both
 * write paths reject blank names and names already used by another category, map the spinner text
 * back to a stored type code, write through the content resolver and finish.
 */
package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.NotesList;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.ViewTransaction;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.util.ArrayList;

public class AddCategory extends Activity {
	EditText categoryName;
	EditText categoryDescription;
	Button save;
	Button cancel;
	TextView title;

	AdView mAdView;

	private Resources resources;

	/**
	 * Items are fixed in the order revenue, expenditure, global. Positions 0, 1 and 2 are used
	 * directly when preselecting.
	 */
	Spinner categoryType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_category);

		mAdView = (AdView) findViewById(R.id.adView);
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
		// Every later query, update and delete uses getIntent().getData(), so the category URI
		// must be set before them.
		if (intent.getData() == null) {
			intent.setData(Category.CONTENT_URI);
		}

		title = ((TextView) findViewById(R.id.title));
		title.setText(R.string.category);
		((Button) findViewById(R.id.add)).setVisibility(View.GONE);
		((Button) findViewById(R.id.menu_icon)).setVisibility(View.GONE);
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
		categoryName = (EditText) findViewById(R.id.category_name);
		categoryDescription = (EditText) findViewById(R.id.category_description);
		categoryType = (Spinner) findViewById(R.id.category_type);

		ArrayList<String> categoryTypeArray = new ArrayList<String>();

		categoryTypeArray.add(resources.getString(R.string.revenue));
		categoryTypeArray.add(resources.getString(R.string.expenditure));
		categoryTypeArray.add(resources.getString(R.string.global));

		ArrayAdapter<String> categoryTypeAdapter = new ArrayAdapter<String>(
				AddCategory.this, R.layout.spinner_item,
				categoryTypeArray);

		categoryTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		categoryType.setAdapter(categoryTypeAdapter);

		// Global is the default for a new category.
		categoryType.setSelection(2);

		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);

		// Edit mode: the extra is a string id placed into the selection. With no matching row, the
		// form stays in insert mode with global selected.
		if (intent.hasExtra(Category._ID)) {
			String ID = getIntent().getStringExtra(Category._ID);
			String[] PROJ = new String[] { Category._ID,
					Category.CATERGORY_NAME, Category.CATERGORY_TYPE,
					Category.CATERGORY_DESCRIPTION, Category.CREATED_DATE };
			String where = Category._ID + " = " + ID;

			Cursor cursor = managedQuery(getIntent().getData(), PROJ, where,
					null, Category.DEFAULT_SORT_ORDER);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				is_update = true;
				categoryName.setText(cursor.getString(cursor
						.getColumnIndex(Category.CATERGORY_NAME)));
				categoryDescription.setText(cursor.getString(cursor
						.getColumnIndex(Category.CATERGORY_DESCRIPTION)));
				type = cursor.getInt(cursor
						.getColumnIndex(Category.CATERGORY_TYPE));

				// Any stored type other than the revenue and expenditure codes is shown as global.
				if (type == Utils.CATEGORY_TYPE_REVENUE) {
					categoryType.setSelection(0);
				} else if (type == Utils.CATEGORY_TYPE_EXPENDITURE) {
					categoryType.setSelection(1);
				} else {
					categoryType.setSelection(2);
				}

				Id = cursor.getLong(cursor.getColumnIndex(Category._ID));
				// Kept as stored (seeded categories have none) for updateCategory to write back.
				int created = cursor.getColumnIndex(Category.CREATED_DATE);
				createdDate = cursor.isNull(created) ? null : cursor.getLong(created);
				save.setText(resources.getString(R.string.update));
			}
		}

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_update) {

					updateCategory();
				} else {
					saveCategory();
				}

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
	 * Row id of the loaded category, 0 in insert mode. It is appended to the data URI for update
	 * and delete, and passed on in extras.
	 */
	long Id = 0l;
	/**
	 * Boxed so that a stored date that is missing stays null rather than becoming 0.
	 */
	Long createdDate;
	boolean is_update = false;
	/**
	 * Stored type code of the loaded row. It is set only in edit mode and is read by the menu to
	 * hide the add item that does not fit.
	 */
	int type;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.type_options_menu, menu);

		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, NotesList.class), null, intent, 0, null);

		// New categories get an empty menu. For an existing one, a revenue category loses the
		// add-expenditure item and an expenditure category loses the add-revenue item, while a
		// global category keeps both.
		if (!is_update) {
			menu.clear();
		} else {

			if ((type == Utils.CATEGORY_TYPE_REVENUE)) {

				MenuItem menu_addexpenditure = menu
						.findItem(R.id.menu_addexpenditure);
				menu_addexpenditure.setEnabled(false);
				menu_addexpenditure.setVisible(false);

			} else if ((type == Utils.CATEGORY_TYPE_EXPENDITURE)) {

				MenuItem menu_addrevenue = menu.findItem(R.id.menu_addrevenue);
				menu_addrevenue.setEnabled(false);
				menu_addrevenue.setVisible(false);

			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Built before the switch but used only by the delete branch.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);

		switch (item.getItemId()) {
		case R.id.menu_delete: {

			Cursor cursor = managedQuery(getIntent().getData(),
					CategoryList.PROJECTION, null, null,
					Category.DEFAULT_SORT_ORDER);

			// The count is over all categories, and deletion is refused for the last one. Unlike
			// account deletion, no confirmation is asked and the row is removed at once.
			if (cursor.getCount() == 1) {
				Toast.makeText(getBaseContext(),
						R.string.delete_error_only_one_category,
						Toast.LENGTH_SHORT).show();

			} else {
				getContentResolver().delete(uri, null, null);
				finish();
			}
			return true;
		}
		case R.id.menu_view_trans: {

			Intent vIntent = new Intent(getBaseContext(),
					ViewTransaction.class);

			vIntent.putExtra(Category.CATERGORY_NAME, categoryName.getText()
					.toString());
			vIntent.putExtra(Payment.CATERGORY_ID, Id + "");

			startActivity(vIntent);
			return true;

		}
		case R.id.menu_addrevenue: {

			Intent ir = new Intent(getBaseContext(), AddPayment.class);

			// Opens the payment form with this category and a CREDIT type string. The expenditure
			// branch below differs only in sending DEBIT.
			ir.putExtra(Payment.CATERGORY_ID, Id + "");
			ir.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");

			startActivity(ir);

			return true;
		}
		case R.id.menu_addexpenditure: {
			Intent ie = new Intent(getBaseContext(), AddPayment.class);

			ie.putExtra(Payment.CATERGORY_ID, Id + "");
			ie.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");

			startActivity(ie);

			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inserts a category after rejecting an empty trimmed name or one already present. Each
	 * rejection shows a toast and keeps the screen open.
	 */
	public void saveCategory() {
		String name = categoryName.getText().toString().trim();

		if (name.length() == 0) {
			Toast.makeText(getBaseContext(),
					R.string.category_name_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			// The whole stored name is compared, ignoring ASCII case; the name is a parameter, so
			// its characters are taken as they stand.
			String where = Category.CATERGORY_NAME + " = ? COLLATE NOCASE";

			Cursor cur = managedQuery(getIntent().getData(),
					new String[] { Category._ID }, where, new String[] { name },
					Category.DEFAULT_SORT_ORDER);

			if (cur.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						R.string.category_name_exists,
						Toast.LENGTH_SHORT).show();

			} else {

				DateSerializer dateiser = new DateSerializer();

				ContentValues values = new ContentValues();

				values.put(Category.CATERGORY_NAME, name);
				values.put(Category.CATERGORY_DESCRIPTION, categoryDescription
						.getText().toString());

				String category_type = categoryType.getSelectedItem()
						.toString();

				// The spinner holds display strings, so the type is found by comparing against the
				// same resources; if neither matches, global is stored. For example, choosing the
				// expenditure text stores CATEGORY_TYPE_EXPENDITURE.
				if (category_type.equals(resources
						.getString(R.string.revenue))) {
					values.put(Category.CATERGORY_TYPE,
							Utils.CATEGORY_TYPE_REVENUE);
				} else if (category_type.equals(resources
						.getString(R.string.expenditure))) {
					values.put(Category.CATERGORY_TYPE,
							Utils.CATEGORY_TYPE_EXPENDITURE);
				} else {
					values.put(Category.CATERGORY_TYPE,
							Utils.CATEGORY_TYPE_GLOBAL);
				}

				// A new category gets the current serialized date as its creation date.
				values.put(Category.CREATED_DATE, dateiser.getSerializedDate());

				getContentResolver().insert(Category.CONTENT_URI, values);

				Toast.makeText(getBaseContext(),
						resources.getString(R.string.category_added),
						Toast.LENGTH_SHORT).show();

				finish();
			}
		}
	}

	/**
	 * Mirrors saveCategory for row Id. The duplicate query skips Id itself, so saving the name
	 * unchanged, or with only its case changed, passes.
	 */
	public void updateCategory() {
		String name = categoryName.getText().toString().trim();

		if (name.length() == 0) {
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.category_name_empty),
					Toast.LENGTH_SHORT).show();
		} else {
			// Id is appended as a number. For example, with Id 7 and the name Food, any other row
			// named food or FOOD blocks the update, while row 7 itself never does.
			String where = Category.CATERGORY_NAME + " = ? COLLATE NOCASE"
					+ " AND " + Category._ID + " != " + Id;

			Cursor cur = managedQuery(getIntent().getData(),
					new String[] { Category._ID }, where, new String[] { name },
					Category.DEFAULT_SORT_ORDER);

			if (cur.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.category_name_exists),
						Toast.LENGTH_SHORT).show();

			} else {

				ContentValues values = new ContentValues();

				values.put(Category.CATERGORY_NAME, name);
				values.put(Category.CATERGORY_DESCRIPTION, categoryDescription
						.getText().toString());

				String category_type = categoryType.getSelectedItem()
						.toString();

				if (category_type.equals(resources
						.getString(R.string.revenue))) {
					values.put(Category.CATERGORY_TYPE,
							Utils.CATEGORY_TYPE_REVENUE);
				} else if (category_type.equals(resources
						.getString(R.string.expenditure))) {
					values.put(Category.CATERGORY_TYPE,
							Utils.CATEGORY_TYPE_EXPENDITURE);
				} else {
					values.put(Category.CATERGORY_TYPE,
							Utils.CATEGORY_TYPE_GLOBAL);
				}

				// An update writes back the CREATED_DATE read in onCreate, so the creation date stays.
				values.put(Category.CREATED_DATE, createdDate);

				// The update targets only the row URI with Id appended, so no selection is needed.
				Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);

				getContentResolver().update(uri, values, null, null);

				Toast.makeText(getBaseContext(),
						resources.getString(R.string.category_updated),
						Toast.LENGTH_SHORT).show();

				finish();
			}
		}
	}
}
