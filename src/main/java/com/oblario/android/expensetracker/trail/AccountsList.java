package com.oblario.android.expensetracker.trail;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterAccountList;
import com.oblario.android.expensetracker.trail.add.AddAccount;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.text.DecimalFormat;

/**
 * class AccountsList This class extends Fragment and display list of
 * all the accounts. This class shows the summary of all the accounts
 * and displays a big figure for the total amount.
 */
public class AccountsList extends Fragment {

	/**
	 * Columns for account queries. BudgetList reuses this projection to look up an account's name,
	 * so ACCOUNT_NAME must stay in it.
	 */
	public static final String[] PROJECTION = new String[] { Account._ID,
			Account.ACCOUNT_NAME, Account.ACCOUNT_DESCRIPTION };

	/**
	 * A new cursor is set on every init(). It is closed in onStop and onDestroyView, and init
	 * closes the previous one before querying again.
	 */
	Cursor cursor = null;

	private SimpleCursorAdapter adapter;
	Context context;
	Uri uri;

	TextView summary;

	AdView mAdView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View viewLayout = inflater.inflate(R.layout.accounts_list, null);

		// The ad stays hidden until one actually loads, so a failed load leaves no empty gap in
		// the layout.
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
		mAdView.setVisibility(View.GONE);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				mAdView.setVisibility(View.GONE);
			}

		});

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		return viewLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Runs from onActivityCreated and again from every onResume. This rebuilds the list and total
	 * after returning from AddAccount, and after onStop has closed the cursor. Listeners are
	 * replaced each time, not added on top.
	 */
	protected void init() {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		View viewLayout = getView();

		TextView title = (TextView) viewLayout.findViewById(R.id.title);
		title.setText(R.string.accounts);

		Button add = (Button) viewLayout.findViewById(R.id.add);
		add.setVisibility(View.GONE);

		Button menuIcon = (Button) viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The side menu only opens when hosted by MainActivity. Otherwise, or once
				// detached, the click does nothing.
				if (getActivity() != null
						&& getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.showMenu();
				}
			}
		});

		Button addNew = (Button) viewLayout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_account);
		addNew.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context, AddAccount.class);
				startActivity(intent);
			}
		});

		ListView listView = (ListView) viewLayout.findViewById(R.id.list);
		listView.setOnCreateContextMenuListener(this);
		cursor = context.getContentResolver().query(Account.CONTENT_URI,
				PROJECTION, null, null, Account.DEFAULT_SORT_ORDER);

		String from[] = { Account.ACCOUNT_NAME };
		adapter = new SimpleCursorAdapterAccountList(context,
				R.layout.payment_list_item, cursor, from, new int[] {
						android.R.id.text1, android.R.id.text2 });

		listView.setAdapter(adapter);

		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent(context, AddAccount.class);
				// The row id is sent as a String, the same form the Edit context action uses.
				intent.putExtra(Account._ID, id + "");
				startActivity(intent);
			}
		});

		registerForContextMenu(listView);

		summary = (TextView) viewLayout.findViewById(R.id.summary);
		updateSummary();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo) {
		// Get the info on which item was selected
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// The adapter returns its cursor moved to that row, so reads below come from the
		// long-pressed account.
		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}

		// Set Title of the menu as the current selected Account's name
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contact_context_menu, menu);
		menu.setHeaderTitle(cursor.getString(cursor
				.getColumnIndex(Account.ACCOUNT_NAME)));

		// Lets activities declaring CATEGORY_ALTERNATIVE for this account URI add their own
		// entries to the menu.
		Intent intent = new Intent(null, Uri.withAppendedPath(
				Account.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, AccountsList.class), null, intent,
				0, null);

	}

	/**
	 * Performs different CRUD operations over the selected Account Option one
	 * -> Edit an existing Account Option two -> View all the transactions to
	 * that Account Option three -> Delete an existing account
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = false;
		// Get the info on which item was selected
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return result;
		}

		// Kept in a field because the delete dialog's Yes listener reads it later, when clicked,
		// after this method has returned.
		uri = ContentUris.withAppendedId(Account.CONTENT_URI, info.id);

		switch (item.getItemId()) {
		case R.id.context_edit:
			// Start an AddAccount activity with the _id as an argument;
			// when the _id argument is present it edits the account
			// with that _id
			Intent intent = new Intent(context, AddAccount.class);
			intent.putExtra(Account._ID, info.id + "");
			startActivity(intent);
			result = true;
			break;
		case R.id.context_view_trans:
			// Start a ViewTransaction activity which takes an account_id
			// as an argument and queries all the transactions based on the
			// account_id
			Intent vIntent = new Intent(context, ViewTransaction.class);
			Cursor vtcursor = (Cursor) adapter.getItem(info.position);
			if (vtcursor == null) {
				result = true;
				break;
			}
			vIntent.putExtra(
					Account.ACCOUNT_NAME,
					vtcursor.getString(vtcursor
							.getColumnIndex(Account.ACCOUNT_NAME)));
			vIntent.putExtra(Payment.ACCOUNT_ID, info.id + "");
			startActivity(vIntent);
			result = true;
			break;
		case R.id.context_delete:
			// If only one account is left, the user is told that it
			// cannot be deleted; otherwise deletion is confirmed in a dialog.
			Cursor cursor = context.getContentResolver().query(
					Account.CONTENT_URI, PROJECTION, null, null,
					Account.DEFAULT_SORT_ORDER);
			// At least one account must remain, so with exactly one row the delete is refused
			// before any dialog.
			int count = cursor.getCount();
			cursor.close();
			if (count == 1) {
				Toast.makeText(context, R.string.delete_error_only_one_account,
						Toast.LENGTH_SHORT).show();
				result = true;
				break;
			} else {
				final Dialog dialog = new Dialog(context,
						R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);
				TextView title = (TextView) dialog.findViewById(R.id.title);
				TextView message = (TextView) dialog
						.findViewById(R.id.tvmessagedialogtext);
				title.setText(R.string.confirm);
				message.setText(R.string.delete_account_alert);
				Button yes = (Button) dialog
						.findViewById(R.id.bmessageDialogYes);
				Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);

				yes.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						context.getContentResolver().delete(uri, null, null);
						// The big total and the widget both reflect account data, so both are
						// refreshed before the dialog closes.
						updateSummary();
						updateWidget();
						dialog.dismiss();

					}
				});
				no.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

				dialog.show();
				result = true;
				break;
			}

		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Updates cursor to get fresh content and queries to get balance for all
	 * the accounts
	 */
	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	/**
	 * Queries the total revenue and expense and shows the balance
	 */
	void updateSummary() {
		double totalRevenue = DBProvider.getTotalRevenue(context);
		double totalExpenditure = DBProvider.getTotalExpense(context);
		// The sign is shown only by color. A negative balance uses the debit color; zero or
		// positive uses credit.
		if ((totalRevenue - totalExpenditure) < 0) {
			summary.setTextColor(context.getResources().getColor(
					R.color.debit));
		} else {
			summary.setTextColor(context.getResources().getColor(
					R.color.credit));
		}
		// For example, revenue 100 and expense 150.5 give debit color and text "50.5". "###.##"
		// keeps at most two decimals and drops trailing zeros, so 1234.567 becomes "1234.57" and
		// 50.0 becomes "50".
		double summaryTextValue = Math.abs(totalRevenue - totalExpenditure);
		DecimalFormat df = new DecimalFormat("###.##");
		summary.setText(Preferences.getFormattedCurrency(context,
				df.format(summaryTextValue)));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks the main activity to update the widget
	 */
	void updateWidget() {
		// Only MainActivity can refresh the widget. In any other host, or when detached, nothing
		// happens.
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.updateWidget();
		}
	}
}
