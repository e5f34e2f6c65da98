/*
 * Shows the most recent payments, newest first, with an ad banner and two buttons that open
 * AddPayment to record revenue or expenditure. onCreate queries the intent's data URI through
 * managedQuery and binds the rows to the list via SimpleCursorAdapterPaymentsList. Tapping a row,
 * or choosing edit from its long-press menu, reopens AddPayment with that row's id, and delete
 * removes the row through the content resolver. Both context menu handlers build item URIs from
 * the intent data that onCreate sets, so they depend on that default being in place.
 */
package com.oblario.android.expensetracker.trail;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterPaymentsList;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Payment;

public class LastEntriesList extends ListActivity {

	private SimpleCursorAdapter adapter;
	private ListView listView;

	/**
	 * Holds the default sort order only until onCreate replaces it with the newest-first order.
	 */
	String orderBy = Payment.DEFAULT_SORT_ORDER;
	int orderType = 3;
	int paymentType;

	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.last_entries_list);
		
		
		mAdView = (AdView) findViewById(R.id.adView);
		
		// The banner stays hidden until an ad actually loads, so a failed or slow request takes up
		// no screen space.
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
	    AdRequest adRequest = new AdRequest.Builder()
	    .build();
	    mAdView.loadAd(adRequest);

		Context context = getBaseContext();
		Intent intent = getIntent();
		// When the activity is started without a URI, it falls back to the payments table, so the
		// query and the per-item URIs in the context menu always have a base to build on.
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);
		}

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.recent_trans);

		listView = getListView();
		listView.setOnCreateContextMenuListener(this);

		String where = null;

		// When the user preference is set, account transfer rows are filtered out by their type
		// column.
		if (Preferences.getIsExcludeAccountTransfer(context)) {
			where = Payment.TYPE + " != " + Utils.ACCOUNT_TRANSFER;
		}

		// Sorting by descending _id shows the newest inserted rows first.
		orderBy = "_id DESC";

		// The row limit is appended to the sort clause, so the provider receives an order string
		// such as "_id DESC LIMIT " followed by Utils.TRANS_LIMIT, and the list never holds more
		// rows than that.
		Cursor cursor = managedQuery(
				getIntent().getData(),
				PaymentsList.PROJECTION,
				where,
				null,
				orderBy + " LIMIT " + Utils.TRANS_LIMIT);

		String[] dataColumns = { Payment.CONTACT_NAME };

		adapter = new SimpleCursorAdapterPaymentsList(this,
				R.layout.list_item, cursor, dataColumns, new int[] {
						android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);

		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		// The divider height of 8 is converted through Utils.getDipsFromPixel before it is
		// applied.
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		final Button addRevenue = (Button) findViewById(R.id.add_revenue);
		final Button addExpenditure = (Button) findViewById(R.id.add_expenditure);

		addRevenue.setText(R.string.add_revenue);
		addExpenditure.setText(R.string.add_expenditure);

		addRevenue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), AddPayment.class);
				// The payment type is passed as a string extra, so the CREDIT constant is
				// concatenated with an empty string.
				i.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
				startActivity(i);
			}
		});

		addExpenditure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), AddPayment.class);
				i.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
				startActivity(i);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getBaseContext(), AddPayment.class);
		// The cursor row id is sent as a string under "_id" so AddPayment can load that existing
		// payment.
		intent.putExtra("_id", id + "");
		intent.putExtra(Utils.PAYMENT_TYPE_KEY, paymentType + "");
		startActivity(intent);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus that do not come from an adapter item are ignored.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		if (cursor == null) {
			return;
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_context_menu, menu);

		menu.setHeaderTitle(cursor.getString(cursor
				.getColumnIndex(Payment.CONTACT_NAME)));

		// Appends the row id to the list URI and adds any alternative actions that other
		// activities register for that single payment.
		Intent intent = new Intent(null, Uri.withAppendedPath(getIntent()
				.getData(), Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this, LastEntriesList.class), null, intent, 0, null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		// The item URI is built before the switch, but only the delete branch uses it.
		Uri paymentUri = ContentUris.withAppendedId(getIntent().getData(),
				info.id);
		switch (item.getItemId()) {
		
		case R.id.context_edit:
			Intent intent = new Intent(getBaseContext(), AddPayment.class);
			intent.putExtra("_id", info.id + "");
			intent.putExtra(Utils.PAYMENT_TYPE_KEY, paymentType + "");
			startActivity(intent);

			return true;

		case R.id.context_delete:
			getContentResolver().delete(paymentUri, null, null);
			return true;

		default:
			// Unhandled items are passed on to the default handling.
			return super.onContextItemSelected(item);
		}
	}
}
