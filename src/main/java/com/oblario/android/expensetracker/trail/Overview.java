/*
 * Builds a summary screen: the current month's revenue and expenditure, an all-time balance, a
 * short list of recent payments, and per-category expense and income breakdowns for the month so
 * far. onCreateView inflates the layout and starts an ad load. onActivityCreated wires the add
 * popup, the menu button and the summary link, then fills the screen through updateData.
 * updateData reads totals through DBProvider and rows through content-resolver queries, rebuilds
 * every list from scratch, and ends by calling updateExpensesList and updateIncomesList. The
 * context field, set in onCreateView, is shared by every later method and listener, so
 * onCreateView must run before any of them.
 */
package com.oblario.android.expensetracker.trail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddCategory;
import com.oblario.android.expensetracker.trail.add.AddContact;
import com.oblario.android.expensetracker.trail.add.AddNotes;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.popupwindow.ActionItem;
import com.oblario.android.expensetracker.trail.popupwindow.QuickAction;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Overview extends Fragment
{
	/**
	 * Taken from getActivity() in onCreateView and read by every later method and click listener;
	 * it stays null until onCreateView has run.
	 */
	Context context;
	AdView mAdView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();
		View viewLayout = inflater.inflate(R.layout.overview, null);

		// The ad view starts hidden so it takes no space until an ad arrives; the listener shows
		// it on load and hides it again on failure.
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				mAdView.setVisibility(View.GONE);
			}
		});

		// A default request with no extra targeting or test settings.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		return viewLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Returns the layout inflated in onCreateView, which is already in place because
		// onActivityCreated follows onCreateView.
		View viewLayout = getView();

		Button addIcon = (Button) viewLayout.findViewById(R.id.add);
		Resources resources = getResources();

		// Create quick action items
		ActionItem transferItem = new ActionItem(6, resources.getString(R.string.account_transfer));
		// The numbers given here are action ids, and onItemClick switches on them rather than on
		// list positions. The popup lists items in the order they are added, so transfer (id 6)
		// comes first. A new item needs an id that matches a branch in onItemClick.
		ActionItem revenueItem = new ActionItem(3, resources.getString(R.string.add_revenue));
		ActionItem expenditureItem = new ActionItem(4, resources.getString(R.string.add_expenditure));
		ActionItem contactItem = new ActionItem(1, resources.getString(R.string.add_contact));
		ActionItem categoryItem = new ActionItem(2, resources.getString(R.string.add_category));
		ActionItem notesItem = new ActionItem(5, resources.getString(R.string.add_notes));

		// Create quick action
		final QuickAction quickAction = new QuickAction(context, QuickAction.VERTICAL);

		// Add action items into quick action popup window
		quickAction.addActionItem(transferItem);
		quickAction.addActionItem(revenueItem);
		quickAction.addActionItem(expenditureItem);
		quickAction.addActionItem(contactItem);
		quickAction.addActionItem(categoryItem);
		quickAction.addActionItem(notesItem);

		// Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				// The item looked up by position is never read; the choice of screen is made only
				// from actionId.
				@SuppressWarnings("unused")
				ActionItem actionItem = quickAction.getActionItem(pos);

				// Ids map to screens: 6 transfer, 3 payment as CREDIT, 4 payment as DEBIT, 1
				// contact, 2 category, 5 notes. An id with no branch does nothing.
				if (actionId == 6)
				{
					Intent intent = new Intent(context, AccountTransfer.class);
					startActivity(intent);
				}
				else if (actionId == 3)
				{
					Intent intent = new Intent(context, AddPayment.class);
					// The payment type travels as a String extra, built by appending an empty
					// string to the constant, so the receiver has to read it back as text.
					intent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
					startActivity(intent);
				}
				else if (actionId == 4)
				{
					Intent intent = new Intent(context, AddPayment.class);
					intent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
					startActivity(intent);
				}
				else if (actionId == 1)
				{
					Intent intent = new Intent(context, AddContact.class);
					startActivity(intent);
				}
				else if (actionId == 2)
				{
					Intent intent = new Intent(context, AddCategory.class);
					startActivity(intent);
				}
				else if (actionId == 5)
				{
					Intent intent = new Intent(context, AddNotes.class);
					startActivity(intent);
				}
			}

		});

		// Set listener for on dismiss event
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener()
		{
			// Dismissing the popup needs no follow-up work here.
			@Override
			public void onDismiss()
			{

			}
		});

		// Add button
		addIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The popup is anchored to the tapped button view.
				quickAction.show(v);
			}
		});

		// Menu button
		Button menuIcon = (Button) viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click can arrive while the fragment is detached, which is why the null check
				// comes first. Only a MainActivity host gets its menu shown; any other host
				// ignores the tap.
				if (getActivity() != null)
				{
					if (getActivity() instanceof MainActivity)
					{
						MainActivity mainActivity = (MainActivity) getActivity();
						mainActivity.showMenu();
					}
				}
			}
		});

		TextView summary = (TextView) viewLayout.findViewById(R.id.summary);
		// Set in code, so whatever text the layout gives this view is replaced.
		summary.setText("Click To Download Full Version");
		summary.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the address held in Preferences.PRO_APP_PLAY_URL through an ACTION_VIEW
				// intent, and the system picks the handler.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Preferences.PRO_APP_PLAY_URL)));
			}
		});

		// First fill of the screen. onResume calls updateData as well, so on first display it runs
		// twice.
		updateData();
	}

	/**
	 * update widget data
	 */
	private void updateData()
	{
		// Every view below is looked up in this layout, so the method needs the fragment's view to
		// exist.
		View viewLayout = getView();

		// get total revenue
		double totalRevenue = DBProvider.getTotalRevenue(context);

		// get total expenditure
		double totalExpenditure = DBProvider.getTotalExpense(context);

		TextView monthRevenueAmount = (TextView) viewLayout.findViewById(R.id.month_revenue_amount);
		TextView monthExpenditureAmount = (TextView) viewLayout.findViewById(R.id.month_expenditure_amount);
		TextView balanceAmount = (TextView) viewLayout.findViewById(R.id.balance_amount);

		// set balance
		double balance = totalRevenue - totalExpenditure;

		// The balance uses all-time totals, while the two month fields use only the current month.
		// For example, all-time revenue of 500 against expenditure of 700 gives -200, which the
		// code below colors as debit.
		DateSerializer dateSerializer = new DateSerializer();
		// The no-argument serializer supplies today's fields. The month is treated as zero-based:
		// it goes straight into Calendar.set below, and the recent rows add one to it before
		// formatting.
		int year = dateSerializer.getYear();
		int month = dateSerializer.getMonth();
		int day = dateSerializer.getDay();

		@SuppressWarnings("unused")
		DateSerializer dayStartDateSerializer = new DateSerializer(year, month, day, 0, 0);
		// Today at 23:59 is the upper bound for the recent list, so payments dated after today are
		// left out.
		DateSerializer dayEndDateSerializer = new DateSerializer(year, month, day, 23, 59);

		// month start and end date
		Calendar calendar = Calendar.getInstance();
		// getActualMaximum gives the length of the current month. In a 30-day month the range runs
		// from day 1 at 00:00 to day 30 at 23:59.
		calendar.set(year, month, 1);
		int numberOfDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		DateSerializer monthStartDateSerializer = new DateSerializer(year, month, 1, 0, 0);
		DateSerializer monthEndDateSerializer = new DateSerializer(year, month, numberOfDays, 23, 59);

		// set total for month
		double monthRevenue = DBProvider.getTotalRevenueFromDateToDate(context, monthStartDateSerializer.getSerializedDate(), monthEndDateSerializer.getSerializedDate());
		// Revenue and expenditure are both summed over the same whole-month range built above.
		double monthExpenditure = DBProvider.getTotalExpenditureFromDateToDate(context, monthStartDateSerializer.getSerializedDate(), monthEndDateSerializer.getSerializedDate());

		Resources resources = getResources();
		monthRevenueAmount.setText(Preferences.getFormattedCurrency(context, monthRevenue + ""));
		// An amount of exactly zero uses the neutral description color; any other value uses the
		// credit color, or the debit color for expenditure.
		if (monthRevenue == 0)
		{
			monthRevenueAmount.setTextColor(resources.getColor(R.color.main_screen_description));
		}
		else
		{
			monthRevenueAmount.setTextColor(resources.getColor(R.color.credit));
		}
		monthExpenditureAmount.setText(Preferences.getFormattedCurrency(context, monthExpenditure + ""));
		if (monthExpenditure == 0)
		{
			monthExpenditureAmount.setTextColor(resources.getColor(R.color.main_screen_description));
		}
		else
		{
			monthExpenditureAmount.setTextColor(resources.getColor(R.color.debit));
		}
		balanceAmount.setText(Preferences.getFormattedCurrency(context, balance + ""));
		// Three cases: zero is neutral, positive is credit color, and negative is debit color.
		if (balance == 0)
		{
			balanceAmount.setTextColor(resources.getColor(R.color.main_screen_description));
		}
		else if (balance > 0)
		{
			balanceAmount.setTextColor(resources.getColor(R.color.credit));
		}
		else
		{
			balanceAmount.setTextColor(resources.getColor(R.color.debit));
		}

		// use a fixed 180dp width for short balance text
		if (balanceAmount.getText().toString().length() < 8)
		{
			// When the formatted balance is shorter than 8 characters, its width is set to 180dp
			// converted to pixels with the display density. At density 2.0 that is 360 pixels.
			// Longer text keeps the width from the layout.
			ViewGroup.LayoutParams params = balanceAmount.getLayoutParams();
			@SuppressWarnings("deprecation")
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics());
			params.width = width;
		}

		// All accounts are loaded once so that transfer rows can turn account ids into names
		// without a query per row.
		Cursor allAccountsCursor = context.getContentResolver().query(Account.CONTENT_URI, AccountsList.PROJECTION, null, null, Account.DEFAULT_SORT_ORDER);
		allAccountsCursor.moveToFirst();

		LinearLayout linearLayout = (LinearLayout) viewLayout.findViewById(R.id.recent_layout);
		linearLayout.removeAllViews();

		// Newest first. LIMIT is added to the sort clause because this query call has no separate
		// limit argument.
		String orderBy = Payment.PAYMENT_DATE + " DESC";
		// Only payments up to the end of today are listed; the preference below can also drop
		// account transfers.
		String recentWhere = Payment.PAYMENT_DATE + " <= " + dayEndDateSerializer.getSerializedDate();

		if (Preferences.getIsExcludeAccountTransfer(context))
		{
			recentWhere += " AND " + Payment.TYPE + " != " + Utils.ACCOUNT_TRANSFER;
		}

		// Returns at most Utils.TRANS_LIMIT rows, with the newest first.
		Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, PaymentsList.PROJECTION, recentWhere, null, orderBy + " LIMIT " + Utils.TRANS_LIMIT);
		cursor.moveToFirst();

		// This count is the loop bound, marks the last row for dividers, and decides below whether
		// the recent section is shown at all.
		final int total = cursor.getCount();

		for (int i = 0; i < total; i++)
		{
			RelativeLayout row = (RelativeLayout) RelativeLayout.inflate(context, R.layout.payment_list_item_expandable, null);

			// retrieve each values
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			TextView title = (TextView) row.findViewById(R.id.item_title);
			TextView description = (TextView) row.findViewById(R.id.description);
			TextView amount = (TextView) row.findViewById(R.id.amount);
			TextView categoryView = (TextView) row.findViewById(R.id.payment_category);
			TextView dateView = (TextView) row.findViewById(R.id.payment_date);
			categoryView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			View topLine = row.findViewById(R.id.top_line);
			View bottomLine = row.findViewById(R.id.bottom_line);

			// The first row drops its top divider and the last row drops its bottom one; a single
			// row drops both.
			if (i == 0) topLine.setVisibility(View.GONE);
			if (i == total - 1) bottomLine.setVisibility(View.GONE);

			final int type = cursor.getInt(cursor.getColumnIndex(Payment.TYPE));
			double money = cursor.getDouble(cursor.getColumnIndex(Payment.AMOUNT_DECIMAL));

			// set amount
			amount.setText(Preferences.getFormattedCurrency(context, money + ""));

			// handle account transfer data
			final String contactName;

			// A transfer row shows the source and destination account names instead of a contact.
			// A name stays empty when its id is not in the accounts cursor.
			if (type == Utils.ACCOUNT_TRANSFER)
			{
				long fromId = cursor.getLong(cursor.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
				long toId = cursor.getLong(cursor.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));

				String from = "";
				String to = "";

				// loop through account list and pair up the id
				allAccountsCursor.moveToFirst();
				// The accounts cursor was rewound just before this loop because an earlier
				// transfer row leaves it past the end.
				for (int j = 0; j < allAccountsCursor.getCount(); j++)
				{
					long accId = allAccountsCursor.getLong(allAccountsCursor.getColumnIndex("_id"));

					if (fromId == accId)
					{
						from = allAccountsCursor.getString(allAccountsCursor.getColumnIndex(Account.ACCOUNT_NAME));
					}
					else if (toId == accId)
					{
						to = allAccountsCursor.getString(allAccountsCursor.getColumnIndex(Account.ACCOUNT_NAME));
					}

					allAccountsCursor.moveToNext();
				}

				title.setText(from + " A/C to " + to + " A/C");
			}
			else
			{
				// set contact name
				contactName = cursor.getString(cursor.getColumnIndex(Payment.CONTACT_NAME));
				title.setText(contactName);

				// A null description is treated as an empty note.
				String note = cursor.getString(cursor.getColumnIndex(Payment.DESCRIPTION));
				note = note == null ? "" : note;

				if (note.length() > 0)
				{
					description.setText(note);
				}
				else
				{
					description.setVisibility(View.GONE);
				}

				// Only CREDIT and DEBIT get a color here; any other type keeps the amount color
				// from the layout.
				if (type == Utils.CREDIT)
				{
					amount.setTextColor(context.getResources().getColor(R.color.credit));
				}
				else if (type == Utils.DEBIT)
				{
					amount.setTextColor(context.getResources().getColor(R.color.debit));
				}

				long dateData = cursor.getLong(cursor.getColumnIndex(Payment.PAYMENT_DATE));
				DateSerializer paymentDateSerializer = new DateSerializer(dateData);
				int paymentYear = paymentDateSerializer.getYear();
				int paymentMonth = paymentDateSerializer.getMonth();
				int paymentDay = paymentDateSerializer.getDay();

				// Adds one to turn the zero-based month into the month number passed to the
				// formatter.
				String dateString = Preferences.getFormattedDate(context, paymentYear, paymentMonth + 1, paymentDay);

				long categoryId = cursor.getLong(cursor.getColumnIndex(Payment.CATERGORY_ID));
				// One category query per row, by id; when no category matches, the no_category
				// string is used.
				String where = "_id=" + categoryId;

				Cursor categoryCursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, where, null, Category.DEFAULT_SORT_ORDER);
				String categoryName;

				if (categoryCursor.getCount() > 0)
				{
					categoryCursor.moveToFirst();
					categoryName = categoryCursor.getString(categoryCursor.getColumnIndex(Category.CATERGORY_NAME));
				}
				else
				{
					categoryName = context.getResources().getString(R.string.no_category);
				}

				description.setText(dateString + " | " + categoryName);

				if (categoryCursor != null)
				{
					categoryCursor.close();
				}
			}

			amount.setPadding(2, 6, 2, 3);
			title.setPadding(2, 3, 2, 3);
			description.setVisibility(View.GONE);

			// The selector background gives the row visible press feedback.
			row.setBackgroundResource(R.drawable.list_selector);
			// The listener captures this row's id and type. A transfer opens AccountTransfer with
			// the id; any other row opens AddPayment with the id and type. Both are passed as
			// Strings.
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// pass in the id to be edited
					if (type == Utils.ACCOUNT_TRANSFER)
					{
						Intent intent = new Intent(context, AccountTransfer.class);
						intent.putExtra("_id", id + "");
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(context, AddPayment.class);
						intent.putExtra("_id", id + "");
						intent.putExtra(Utils.PAYMENT_TYPE_KEY, type + "");
						startActivity(intent);
					}
				}
			});

			// add into recent list layout
			linearLayout.addView(row);
			// Advance only after the row is built, so each index i matches the row the cursor is
			// on.
			cursor.moveToNext();
		}

		// Any exception from closing is ignored, so the rest of the screen still gets filled.
		if (allAccountsCursor != null)
		{
			try
			{
				allAccountsCursor.close();
			}
			catch (Exception e)
			{
				// do nothing
			}
		}

		if (cursor != null)
		{
			try
			{
				cursor.close();
				cursor.deactivate();
			}
			catch (Exception e)
			{
				// do nothing
			}
		}

		// hide if necessary
		if (total == 0)
		{
			// With no rows, the list is hidden and the header switches to the
			// no-recent-transactions text.
			linearLayout.setVisibility(View.GONE);
			((TextView) viewLayout.findViewById(R.id.recentTextView)).setText(R.string.no_recent_trans);
		}
		else
		{
			linearLayout.setVisibility(View.VISIBLE);
			((TextView) viewLayout.findViewById(R.id.recentTextView)).setText(R.string.recent_trans);
		}

		// handle expenses
		LinearLayout expenseLayout = (LinearLayout) viewLayout.findViewById(R.id.expensesList);
		// The two breakdowns are rebuilt on every updateData call, in the same way as the recent
		// list.
		TextView expenseLabel = (TextView) viewLayout.findViewById(R.id.expensesListTextView);
		updateExpensesList(expenseLayout, expenseLabel);

		// handle income
		LinearLayout incomeLayout = (LinearLayout) viewLayout.findViewById(R.id.incomeList);
		TextView incomeLabel = (TextView) viewLayout.findViewById(R.id.incomeListTextView);
		updateIncomesList(incomeLayout, incomeLabel);
	}

	/**
	 * Update expenses list
	 */
	private void updateExpensesList(LinearLayout linearLayout, TextView label)
	{
		// Old rows are removed first because this runs on every updateData call.
		linearLayout.removeAllViews();

		Calendar calendar = Calendar.getInstance();
		int endYear = calendar.get(Calendar.YEAR);
		int endMonth = calendar.get(Calendar.MONTH);
		int endDay = calendar.get(Calendar.DAY_OF_MONTH);
		int startDay = 1;

		int startYear = endYear;
		int startMonth = endMonth;

		// The range runs from the 1st of the current month at 00:00 to today at 23:59. On the 10th
		// it covers days 1 to 10, unlike the month totals above, which run to the month's last
		// day.
		DateSerializer startDateSerializer = new DateSerializer(startYear, startMonth, startDay, 0, 0);
		DateSerializer endDateSerializer = new DateSerializer(endYear, endMonth, endDay, 23, 59);

		// Maps each category id to its summed DEBIT amount inside that range.
		HashMap<Long, Double> data = DBProvider.getTotalPaymentOfAllCategories(context, startDateSerializer.getSerializedDate(), endDateSerializer.getSerializedDate(), Utils.DEBIT);
		// An id-to-name lookup filled from every category, so that the rows need no query each.
		HashMap<Long, String> categories = new HashMap<Long, String>();

		// retrieve categories
		Cursor allCategoriesCursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
		allCategoriesCursor.moveToFirst();
		for (int i = 0; i < allCategoriesCursor.getCount(); i++)
		{
			long catId = allCategoriesCursor.getLong(allCategoriesCursor.getColumnIndex("_id"));
			String categoryName = allCategoriesCursor.getString(allCategoriesCursor.getColumnIndex(Category.CATERGORY_NAME));
			categories.put(catId, categoryName);

			allCategoriesCursor.moveToNext();
		}

		if (allCategoriesCursor != null)
		{
			allCategoriesCursor.close();
		}

		Iterator<Map.Entry<Long, Double>> iter = data.entrySet().iterator();
		int total = data.size();

		// An empty map hides both the list and its heading.
		if (total == 0)
		{
			linearLayout.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		}
		else
		{
			linearLayout.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
		}

		int i = 0;

		// A first pass sums all values to get the denominator for the percentages.
		double totalAmount = 0d;

		iter = data.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Long, Double> mEntry = iter.next();
			Double value = mEntry.getValue();

			totalAmount += value;
		}

		iter = data.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Long, Double> mEntry = iter.next();

			long categoryId = mEntry.getKey();
			double value = mEntry.getValue();
			String categoryName = categories.get(categoryId);

			// An id with no matching category is labelled with the no_category string.
			if (categoryName == null)
			{
				categoryName = context.getResources().getString(R.string.no_category);
			}

			// Rows appear in HashMap iteration order, which is not sorted by amount or by name.
			RelativeLayout row = (RelativeLayout) RelativeLayout.inflate(context, R.layout.payment_list_item_expandable, null);

			// retrieve each values
			TextView title = (TextView) row.findViewById(R.id.item_title);
			TextView description = (TextView) row.findViewById(R.id.description);
			TextView amount = (TextView) row.findViewById(R.id.amount);
			TextView categoryView = (TextView) row.findViewById(R.id.payment_category);
			TextView dateView = (TextView) row.findViewById(R.id.payment_date);
			categoryView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			View topLine = row.findViewById(R.id.top_line);
			View bottomLine = row.findViewById(R.id.bottom_line);

			String percentageVal = "";

			// Each share is its value over the summed total. For values 1 and 2, the total is 3,
			// and 1 becomes 33.333..., which the pattern prints as "33.33"; a share of 50.0 prints
			// as "50". If formatting throws, the raw text set just before it is kept.
			double percentage = (value / totalAmount) * 100;
			try
			{
				percentageVal = percentage + "";
				DecimalFormat df = new DecimalFormat("##0.##");
				percentageVal = df.format(percentage);
			}
			catch (Exception e)
			{
				// do nothing
			}

			amount.setPadding(2, 4, 2, 3);
			// The title shows the category name, two spaces, then the percentage.
			title.setText(categoryName + "  " + percentageVal + "%");
			amount.setText(Preferences.getFormattedCurrency(context, value + ""));
			amount.setTextColor(context.getResources().getColor(R.color.debit));

			// Divider lines follow the same first and last row rule as the recent list.
			if (i == 0) topLine.setVisibility(View.GONE);
			if (i == total - 1) bottomLine.setVisibility(View.GONE);

			linearLayout.addView(row);

			i++;
		}
	}

	/**
	 * Update income list
	 */
	private void updateIncomesList(LinearLayout linearLayout, TextView label)
	{
		// Works like updateExpensesList but sums CREDIT payments and colors amounts with the
		// credit color; those two points are the only differences, so the methods must be kept in
		// step.
		linearLayout.removeAllViews();

		Calendar calendar = Calendar.getInstance();
		int endYear = calendar.get(Calendar.YEAR);
		int endMonth = calendar.get(Calendar.MONTH);
		int endDay = calendar.get(Calendar.DAY_OF_MONTH);
		int startDay = 1;

		int startYear = endYear;
		int startMonth = endMonth;

		DateSerializer startDateSerializer = new DateSerializer(startYear, startMonth, startDay, 0, 0);
		DateSerializer endDateSerializer = new DateSerializer(endYear, endMonth, endDay, 23, 59);

		// Maps each category id to its summed CREDIT amount from the 1st of the month through
		// today.
		HashMap<Long, Double> data = DBProvider.getTotalPaymentOfAllCategories(context, startDateSerializer.getSerializedDate(), endDateSerializer.getSerializedDate(), Utils.CREDIT);
		HashMap<Long, String> categories = new HashMap<Long, String>();

		// retrieve categories
		Cursor allCategoriesCursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
		allCategoriesCursor.moveToFirst();
		for (int i = 0; i < allCategoriesCursor.getCount(); i++)
		{
			long catId = allCategoriesCursor.getLong(allCategoriesCursor.getColumnIndex("_id"));
			String categoryName = allCategoriesCursor.getString(allCategoriesCursor.getColumnIndex(Category.CATERGORY_NAME));
			categories.put(catId, categoryName);

			allCategoriesCursor.moveToNext();
		}

		if (allCategoriesCursor != null)
		{
			allCategoriesCursor.close();
		}

		Iterator<Map.Entry<Long, Double>> iter = data.entrySet().iterator();
		int total = data.size();

		if (total == 0)
		{
			linearLayout.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		}
		else
		{
			linearLayout.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
		}

		int i = 0;

		double totalAmount = 0d;

		iter = data.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Long, Double> mEntry = iter.next();
			Double value = mEntry.getValue();

			totalAmount += value;
		}

		iter = data.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Long, Double> mEntry = iter.next();

			long categoryId = mEntry.getKey();
			double value = mEntry.getValue();
			String categoryName = categories.get(categoryId);

			if (categoryName == null)
			{
				categoryName = context.getResources().getString(R.string.no_category);
			}

			RelativeLayout row = (RelativeLayout) RelativeLayout.inflate(context, R.layout.payment_list_item_expandable, null);

			// retrieve each values
			TextView title = (TextView) row.findViewById(R.id.item_title);
			TextView description = (TextView) row.findViewById(R.id.description);
			TextView amount = (TextView) row.findViewById(R.id.amount);
			TextView categoryView = (TextView) row.findViewById(R.id.payment_category);
			TextView dateView = (TextView) row.findViewById(R.id.payment_date);
			categoryView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			View topLine = row.findViewById(R.id.top_line);
			View bottomLine = row.findViewById(R.id.bottom_line);

			String percentageVal = "";

			// For a single category the share is 100, which prints as "100".
			double percentage = (value / totalAmount) * 100;
			try
			{
				percentageVal = percentage + "";
				DecimalFormat df = new DecimalFormat("##0.##");
				percentageVal = df.format(percentage);
			}
			catch (Exception e)
			{
				// do nothing
			}

			amount.setPadding(2, 4, 2, 3);
			title.setText(categoryName + "  " + percentageVal + "%");
			amount.setText(Preferences.getFormattedCurrency(context, value + ""));
			amount.setTextColor(context.getResources().getColor(R.color.credit));

			if (i == 0) topLine.setVisibility(View.GONE);
			if (i == total - 1) bottomLine.setVisibility(View.GONE);

			linearLayout.addView(row);

			i++;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshes all figures and lists each time the fragment returns to the foreground, for
		// example after one of the add or edit screens started here is closed.
		updateData();
	}

}
