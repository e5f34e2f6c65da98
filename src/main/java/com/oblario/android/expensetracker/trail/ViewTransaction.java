package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorExpandableAdapterPaymentList;
import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddBudget;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

/**
 * Lists the payments of an account (as account, source or destination), a category, a contact or
 * a budget's period, grouped as the payment lists group them. The extras say which: "account_id",
 * "category_id", "contact_id" or "type" (a budget row id, with "custom_date" a time inside the
 * period). Tapping a payment opens it for editing. SearchResult shows the same list for a search.
 */
public class ViewTransaction extends Activity {

	Context context;
	AdView mAdView;
	ExpandableListView listView;
	SimpleCursorExpandableAdapterPaymentList adapter;
	/**
	 * The selection over the payments table, its arguments and the screen title, all set by
	 * setSelection from the extras.
	 */
	String where = null;
	String[] whereArgs = null;
	String titleText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_transaction);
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

		setSelection(getIntent());

		// Custom title bar
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleText);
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

		listView = (ExpandableListView) findViewById(R.id.expandable_list);
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(1);
		// Open the tapped payment for editing: a transfer in AccountTransfer, a revenue or an
		// expenditure in AddPayment. Field 5 of the adapter's child record is the payment type.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				String child = (String) adapter.getChild(groupPosition,
						childPosition);
				if (child == null) {
					return true;
				}
				int type = Integer.parseInt(child.split("\t")[5]);
				Intent intent;
				if (type == Utils.ACCOUNT_TRANSFER) {
					intent = new Intent(context, AccountTransfer.class);
				} else {
					intent = new Intent(context, AddPayment.class);
					intent.putExtra(Utils.PAYMENT_TYPE_KEY, type + "");
				}
				intent.putExtra("_id", id + "");
				startActivity(intent);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume shows the payments edited or deleted from this list.
		updateListContent();
	}

	/**
	 * Sets where, whereArgs and titleText from the extras of the callers: the name and id of an
	 * account, a category or a contact, or a budget row id and a time inside its period.
	 */
	protected void setSelection(Intent intent) {
		if (intent.hasExtra(Payment.ACCOUNT_ID)) {
			String id = intent.getStringExtra(Payment.ACCOUNT_ID);
			titleText = intent.getStringExtra(Account.ACCOUNT_NAME);
			where = "( " + Payment.ACCOUNT_ID + " = ? OR "
					+ Payment.SOURCE_ACCOUNT_ID + " = ? OR "
					+ Payment.DESTINATION_ACCOUNT_ID + " = ? )";
			whereArgs = new String[] { id, id, id };
		} else if (intent.hasExtra(Payment.CATERGORY_ID)) {
			titleText = intent.getStringExtra(Category.CATERGORY_NAME);
			where = Payment.CATERGORY_ID + " = ?";
			whereArgs = new String[] { intent
					.getStringExtra(Payment.CATERGORY_ID) };
		} else if (intent.hasExtra(Payment.CONTACT_ID)) {
			titleText = intent.getStringExtra(Payment.CONTACT_NAME);
			where = Payment.CONTACT_ID + " = ?";
			whereArgs = new String[] { intent.getStringExtra(Payment.CONTACT_ID) };
		} else if (intent.hasExtra(Budget.TYPE)) {
			setBudgetSelection(intent.getStringExtra(Budget.TYPE),
					intent.getStringExtra(Budget.CUSTOM_DATE));
		}
	}

	/**
	 * The payments that DBProvider.getPeriodTotalExpenditure counts for the budget in the period
	 * of its duration that contains customDate.
	 */
	void setBudgetSelection(String budgetId, String customDate) {
		Cursor c = getContentResolver().query(Budget.CONTENT_URI,
				BudgetList.PROJECTION, Budget._ID + " = ?",
				new String[] { budgetId }, null);
		if (!c.moveToFirst()) {
			c.close();
			// No such budget: nothing matches.
			where = Payment._ID + " = 0";
			return;
		}
		int type = c.getInt(c.getColumnIndex(Budget.TYPE));
		long typeId = c.getLong(c.getColumnIndex(Budget.TYPE_ID));
		int duration = c.getInt(c.getColumnIndex(Budget.DURATION));
		c.close();
		titleText = AddBudget.getOwnerName(context, type, typeId);

		DateSerializer date = new DateSerializer(Long.parseLong(customDate));
		where = DBProvider.getPeriodWhere(typeId, duration, type, date.getYear(),
				date.getMonth(), date.getDay());
		whereArgs = null;
	}

	/**
	 * Queries the payments of the selection, grouped by the group-by preference, and shows every
	 * group open.
	 */
	void updateListContent() {
		int orderType = Preferences.getGroupBy(context);
		Cursor cursor = getContentResolver().query(Payment.CONTENT_URI,
				PaymentsList.PROJECTION, where, whereArgs,
				Utils.getPaymentOrderBy(orderType));
		// The adapter copies the rows, so the cursor is closed right away.
		adapter = new SimpleCursorExpandableAdapterPaymentList(context, cursor,
				orderType);
		cursor.close();
		listView.setAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}
}
