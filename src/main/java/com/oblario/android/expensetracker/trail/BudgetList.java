/*
 * Shows the budgets of one duration (daily, weekly, monthly or yearly, coded 1 to 4) for a chosen
 * period and lets the user step between periods and act on each budget. init reads the duration
 * from the fragment's arguments, sets year, month and date, and wires the buttons. previousDate
 * and nextDate shift those fields by one period and then call updateListContent, which rewrites
 * the period label, queries the budgets with that duration and builds a new adapter from the
 * period fields. The context menu titles each row with the name of its account, category or
 * contact and offers edit, view transactions and delete.
 */
package com.oblario.android.expensetracker.trail;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterBudgetList;
import com.oblario.android.expensetracker.trail.add.AddBudget;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;

/**
 * class BudgetList This class extends Fragment and display list of all
 * the budgets.
 */
public class BudgetList extends Fragment {

	/**
	 * Being static, this one field is shared by every BudgetList instance.
	 */
	static Cursor cursor = null;

	TextView dateTextView;
	
	/**
	 * TYPE and TYPE_ID are read by the context menu to find the name of the budget's account,
	 * category or contact.
	 */
	public static final String[] PROJECTION = new String[] { Budget._ID,
			Budget.TYPE, Budget.TYPE_ID, Budget.AMOUNT_DECIMAL,
			Budget.BUDGET_DESCRIPTION, Budget.DURATION };

	Button previous, next;
	ContentResolver contentResolver;
	private SimpleCursorAdapter adapter;
	Context context;
	/**
	 * month is zero-based (0 to 11) and is shown as month + 1; date is the day of the month.
	 */
	int date, month, year;
	/**
	 * 1 steps by a day, 2 by a week, 3 by a month and 4 by a year; 3 is used when the arguments
	 * give no usable value.
	 */
	int budgetDuration = 3;

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept here because onActivityCreated, the listeners and the queries all use it after the
		// view exists.
		context = getActivity();
		View viewLayout = inflater.inflate(R.layout.budget_list, null);

		return viewLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before init, because updateListContent queries through it.
		contentResolver = context.getContentResolver();
		init();
	}

	/**
	 * Called once from onActivityCreated, so the listeners and the period are set up a single time
	 * for each created view.
	 */
	protected void init() {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		View viewLayout = getView();
		listView = (ListView) viewLayout.findViewById(R.id.list);
		registerForContextMenu(listView);

		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent(context, AddBudget.class);
				// The row id goes as a string under the Account._ID key, the same key the context
				// menu's edit action uses.
				intent.putExtra(Account._ID, id + "");
				startActivity(intent);
			}
		});

		previous = (Button) viewLayout.findViewById(R.id.previous);
		next = (Button) viewLayout.findViewById(R.id.next);
		dateTextView = (TextView) viewLayout.findViewById(R.id.dateTextView);

		// The period starts from whatever date a no-argument DateSerializer reports.
		DateSerializer dateSerializer = new DateSerializer();
		month = dateSerializer.getMonth();
		year = dateSerializer.getYear();
		date = dateSerializer.getDay();

		Bundle bundle = getArguments();
		Log.i("Tag", bundle.getString(Budget.DURATION) + " - durrr");
		// A missing value keeps budgetDuration as it is, and a non-numeric value such as "abc"
		// throws and resets it to 3 (monthly).
		if (bundle.getString(Budget.DURATION) != null) {
			try {
				budgetDuration = Integer.parseInt(bundle
						.getString(Budget.DURATION));
			} catch (Exception e) {
				budgetDuration = 3;
				Log.i("Tag", " Exception");
			}
		}
		Log.i("Tag", budgetDuration + " Variable - durrr");
		// Fills the list for the starting period before the paging buttons become active.
		updateListContent();

		previous.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				previousDate();
			}
		});

		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				nextDate();
			}
		});
	}

	// Moves back by one day, week, month or year depending on the budget
	// duration
	protected void previousDate() {
		// 86400000 ms = 24 × 60 × 60 × 1000, one day. Stepping through milliseconds, not the day
		// field, lets the 1st step back to the last day of the previous month. The steps start at
		// noon, so a 23- or 25-hour day on a clock change still lands on the next date.
		if (budgetDuration == 1) {
			DateSerializer presentDateSerializer = new DateSerializer(year,
					month, date, 12, 0);
			DateSerializer previousDateSerializer = new DateSerializer(
					presentDateSerializer.getSerializedDate() - 86400000);
			year = previousDateSerializer.getYear();
			month = previousDateSerializer.getMonth();
			date = previousDateSerializer.getDay();
		} else if (budgetDuration == 2) {
			DateSerializer presentDateSerializer = new DateSerializer(year,
					month, date, 12, 0);
			// 604800000 ms = 7 × 86400000, one week, again stepped from noon.
			DateSerializer previousDateSerializer = new DateSerializer(
					presentDateSerializer.getSerializedDate() - 604800000);
			year = previousDateSerializer.getYear();
			month = previousDateSerializer.getMonth();
			date = previousDateSerializer.getDay();
			Log.i(getClass().getName(), "Inside Weekly prev" + " " + date + " - "
					+ (month + 1) + " - " + year);
		} else if (budgetDuration == 3) {
			// Monthly steps change only month and year, with a wrap: month 0 of 2020 becomes month
			// 11 of 2019. date is kept unchanged.
			if (month == 0) {
				month = 11;
				year--;
			} else {
				month--;
			}
		} else if (budgetDuration == 4) {
			// Yearly steps leave month and date alone; only the year appears in the label.
			year--;
		}
		updateListContent();
	}

	// Moves forward by one day, week, month or year depending on the budget
	// duration
	protected void nextDate() {
		// Mirrors previousDate: noon start, plus one day or one week in milliseconds, so the 31st
		// of a month moves to the 1st of the next.
		if (budgetDuration == 1) {
			DateSerializer presentDateSerializer = new DateSerializer(year,
					month, date, 12, 0);
			DateSerializer nextDateSerializer = new DateSerializer(
					presentDateSerializer.getSerializedDate() + 86400000);
			year = nextDateSerializer.getYear();
			month = nextDateSerializer.getMonth();
			date = nextDateSerializer.getDay();
		} else if (budgetDuration == 2) {
			DateSerializer presentDateSerializer = new DateSerializer(year,
					month, date, 12, 0);
			DateSerializer nextDateSerializer = new DateSerializer(
					presentDateSerializer.getSerializedDate() + 604800000);
			year = nextDateSerializer.getYear();
			month = nextDateSerializer.getMonth();
			date = nextDateSerializer.getDay();
			Log.i(getClass().getName(), "Inside Weekly next" + " " + date + " - "
					+ (month + 1) + " - " + year);
		} else if (budgetDuration == 3) {
			// Month 11 of 2019 wraps to month 0 of 2020.
			if (month == 11) {
				month = 0;
				year++;
			} else {
				month++;
			}
		} else if (budgetDuration == 4) {
			year++;
		}
		updateListContent();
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

		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}
		// Set title of the menu as the name of the budget's account, category
		// or contact
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contact_context_menu, menu);
		// Budget.TYPE selects the table named by TYPE_ID: 1 is an account, 2 a category, 3 a
		// contact.
		int budgetType = cursor
				.getInt(cursor.getColumnIndex(Budget.TYPE));
		long id;
		String where = "";
		// Stays as the title when the type is none of 1, 2 or 3 or when no row matches TYPE_ID.
		String menuHeader = "Budget";
		Cursor c;
		if (budgetType == 1) {
			id = cursor.getLong(cursor
					.getColumnIndex(Budget.TYPE_ID));
			where = Account._ID + " = " + id;
			c = context.getContentResolver().query(Account.CONTENT_URI,
					AccountsList.PROJECTION, where, null,
					Account.DEFAULT_SORT_ORDER);
			// The count check that follows keeps an empty result from being read.
			c.moveToFirst();
			if (c.getCount() > 0) {
				menuHeader = c
						.getString(c
								.getColumnIndex(Account.ACCOUNT_NAME));
			}
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		} else if (budgetType == 2) {
			id = cursor.getLong(cursor
					.getColumnIndex(Budget.TYPE_ID));
			where = Category._ID + " = " + id;
			c = context.getContentResolver().query(Category.CONTENT_URI,
					CategoryList.PROJECTION, where, null,
					Category.DEFAULT_SORT_ORDER);
			c.moveToFirst();
			if (c.getCount() > 0) {
				menuHeader = c.getString(c
						.getColumnIndex(Category.CATERGORY_NAME));
			}
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		} else if (budgetType == 3) {
			id = cursor.getLong(cursor
					.getColumnIndex(Budget.TYPE_ID));
			where = Contact._ID + " = " + id;
			c = context.getContentResolver().query(Contact.CONTENT_URI,
					ContactsList.PROJECTION, where, null,
					Contact.DEFAULT_SORT_ORDER);
			c.moveToFirst();
			if (c.getCount() > 0) {
				menuHeader = c.getString(c
						.getColumnIndex(Contact.CONTACT_NAME));
			}
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}

		menu.setHeaderTitle(menuHeader);
		// Adds any actions that other components offer for this budget's URI as alternative menu
		// entries.
		Intent intent = new Intent(null, Uri.withAppendedPath(
				Budget.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, BudgetList.class), null, intent, 0,
				null);
	}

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
		// Every opened tab's list is offered the item: only the list that was long-pressed answers.
		if (info.targetView.getParent() != listView) {
			return result;
		}

		// Used only by the delete action.
		Uri uri = ContentUris.withAppendedId(Budget.CONTENT_URI, info.id);

		switch (item.getItemId()) {
		case R.id.context_edit:
			Intent intent = new Intent(context, AddBudget.class);
			intent.putExtra(Account._ID, info.id + "");
			startActivity(intent);
			result = true;
			break;
		case R.id.context_view_trans:
			// Hour 0 and minute 0 give the start of the shown day in the shown period.
			DateSerializer dateSerializer = new DateSerializer(year, month,
					date, 0, 0);

			Intent vIntent = new Intent(context, ViewTransaction.class);
			// The budget's own row id is sent under the Budget.TYPE key, together with the period
			// date under CUSTOM_DATE.
			vIntent.putExtra(Budget.TYPE, info.id + "");
			vIntent.putExtra(Budget.CUSTOM_DATE,
					dateSerializer.getSerializedDate() + "");
			Log.i("TAG", info.id + "");
			startActivity(vIntent);
			result = true;
			break;
		case R.id.context_delete:
			// Deletes the budget straight away, with no confirmation dialog.
			context.getContentResolver().delete(uri, null, null);
			result = true;
			break;

		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	void updateListContent() {
		Log.i("Tag", "Updateing........");
		try {
			if (cursor != null) {
				cursor.close();
			}
			cursor.deactivate();
		} catch (Exception e) {
		}
		String where = null;
		// The filter keeps only budgets whose DURATION matches this screen; for a value outside 1
		// to 4, where stays null, so every budget is queried and the label is left as it was.
		if (budgetDuration == 1) {

			dateTextView.setText(date + " - " + (month + 1) + " - " + year);
			
			where = Budget.DURATION + " = " + 1;
		} else if (budgetDuration == 2) {

			where = Budget.DURATION + " = " + 2;
			
			// The week label runs from the first day of the week to six days later, so a week
			// starting on the 3rd reads "3 - m - y to 9 - m - y", with month and year taken from
			// each end so a week can span two months.
			DateSerializer weekStartDateSerializer = new DateSerializer(
					Utils.getFirstDateOfWeek(year, month, date));
			int year1 = weekStartDateSerializer.getYear();
			int month1 = weekStartDateSerializer.getMonth();
			int day1 = weekStartDateSerializer.getDay();
			// Last day of the week is six days after the first
			DateSerializer weekEndDateSerializer = new DateSerializer(
					weekStartDateSerializer.getSerializedDate() + 518400000);
			int year7 = weekEndDateSerializer.getYear();
			int month7 = weekEndDateSerializer.getMonth();
			int day7 = weekEndDateSerializer.getDay();
			
			dateTextView.setText(day1 + " - " + (month1 + 1) + " - " + year1 + " to " + day7 + " - " + (month7 + 1) + " - " + year7);
			
		} else if (budgetDuration == 3) {
			
			where = Budget.DURATION + " = " + 3;
			dateTextView.setText(getResources().getString(
					(Utils.getMonthName(month)))
					+ " " + year);
		} else if (budgetDuration == 4) {
			
			where = Budget.DURATION + " = " + 4;
			dateTextView.setText(year + "");
		}

		// A fresh query is built on each period change, so the list always reflects the current
		// database state.
		Cursor cursor = contentResolver.query(Budget.CONTENT_URI, PROJECTION,
				where, null, Budget.DEFAULT_SORT_ORDER);
		String from[] = { Budget.BUDGET_DESCRIPTION };

		Log.i("Tag", cursor.getCount() + " --- Count");

		int[] viewIDs = { android.R.id.text1, android.R.id.text2 };

		// The adapter receives year, month and date so each row can be worked out for the shown
		// period.
		adapter = new SimpleCursorAdapterBudgetList(context,
				R.layout.budget_list_item, cursor, from, viewIDs, year, month,
				date);

		listView.setAdapter(adapter);

		// A managed cursor follows the activity's lifecycle instead of being closed here.
		getActivity().startManagingCursor(cursor);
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
	public void onPause() {
		super.onPause();
		// Done on pause as well as in onDestroyView, so a cursor is not held while the fragment is
		// hidden.
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
	}
}
