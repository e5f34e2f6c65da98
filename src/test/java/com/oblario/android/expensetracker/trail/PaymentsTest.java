/*
 * Exercises the payment screens under Robolectric: the payment lists of the side menu, AddPayment
 * in its add and edit modes, the uncategorized list, chart data built from list groups, budget
 * rows and the display of near-zero sums. setUp builds and resumes one MainActivity per test.
 * menu() swaps its content fragment, and start() launches any activity named by an intent the
 * screen under test fired. Rows inserted straight through the content resolver set up each case.
 * After a save in a separately started activity, resumeMain pauses and resumes the main activity
 * so its lists reload, and count() reads the payment table to confirm what was stored.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.adapter.SimpleCursorExpandableAdapterPaymentList;
import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddAccount;
import com.oblario.android.expensetracker.trail.add.AddCategory;
import com.oblario.android.expensetracker.trail.add.AddContact;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.charts.ShowChart;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.tools.EMICalculator;
import com.oblario.android.expensetracker.trail.tools.calc.Calculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Revenue and expenditure lists, AddPayment, uncategorized payments, the chart's per-group totals
 * and the sign of near-zero amounts. Fresh database: accounts 1 Personal, 2 Cash, 3 Credit Card;
 * categories 1 Food, 2 Fuel, ..., 8 Salary.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	/**
	 * Kept so resumeMain can pause and resume the same activity that main refers to.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;
	ContentResolver cr;
	long today;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
		cr = main.getContentResolver();
		Calendar c = Calendar.getInstance();
		// Day 1 of the current month at 12:00, so every payment dated today falls inside the month
		// the lists open on.
		today = new DateSerializer(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 12, 0).getSerializedDate();
	}

	// ---- revenue and expenditure lists

	@Test
	public void expenditureListMonthsGroupingTotalAddEditDelete() {
		// This month's expenditure is 10 on day 1 (Food) and 5 on the last day (Fuel). The summary
		// is therefore 15, and grouping by date gives two groups. The 99 credit stays out, and
		// last month's 7 shows only after previous.
		long grocer = payment(Utils.DEBIT, 1, "Grocer", "10", today);
		Calendar now = Calendar.getInstance(); // the month runs to the end of its last day
		payment(Utils.DEBIT, 2, "Pump", "5", new DateSerializer(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.getActualMaximum(Calendar.DAY_OF_MONTH), 12, 0).getSerializedDate());
		payment(Utils.CREDIT, 8, "Employer", "99", today);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		payment(Utils.DEBIT, 1, "Grocer", "7",
				new DateSerializer(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 15, 12, 0).getSerializedDate());
		Fragment list = menu(3);
		View v = list.getView();
		assertEquals(main.getString(R.string.expenditure), text(v, R.id.title));
		assertEquals(money("15.0"), text(v, R.id.summary));
		assertEquals(2, groups(list).length); // by date

		// previous and next each move one month. The title shows the month name and year, and the
		// summary follows the month: 7, then 15 again.
		v.findViewById(R.id.previous).performClick();
		assertEquals(main.getString(Utils.getMonthName(last.get(Calendar.MONTH))) + " " + last.get(Calendar.YEAR),
				text(v, R.id.monthYear));
		assertEquals(money("7.0"), text(v, R.id.summary));
		v.findViewById(R.id.next).performClick();
		assertEquals(money("15.0"), text(v, R.id.summary));
		// Tapping the month title shows the datepicker_error toast and still opens a date picker.
		// Choosing a day in last month moves the list there.
		v.findViewById(R.id.monthYear).performClick();
		assertEquals(main.getString(R.string.datepicker_error), ShadowToast.getTextOfLatestToast());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(money("7.0"), text(v, R.id.summary));
		// Back to the current month before grouping, so the category groups hold this month's Food
		// and Fuel rows.
		v.findViewById(R.id.next).performClick();

		groupBy(v, 0); // category
		assertEquals(Arrays.asList("Food", "Fuel"), Arrays.asList(groups(list)));

		// The add button starts AddPayment with the list's own type, DEBIT, as a string extra.
		v.findViewById(R.id.add_to_list).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(AddPayment.class.getName(), add.getComponent().getClassName());
		assertEquals(Utils.DEBIT + "", add.getStringExtra(Utils.PAYMENT_TYPE_KEY));
		Activity addPayment = start(add);
		addPayment.findViewById(R.id.account).performClick();
		pick(Account.ACCOUNT_NAME, "Cash");
		((EditText) addPayment.findViewById(R.id.amount)).setText("3");
		addPayment.findViewById(R.id.save).performClick();
		// The new 3 is dated in this month, so once the list reloads the summary is 15 + 3 = 18.
		resumeMain();
		assertEquals(money("18.0"), text(v, R.id.summary));

		// The group index is looked up by name because the save may have added a group. Child 0 of
		// Food is the grocer row, and its id travels as the _id extra.
		Intent edit = tapChild(list, Arrays.asList(groups(list)).indexOf("Food"), 0);
		assertEquals(grocer + "", edit.getStringExtra("_id"));
		Activity editPayment = start(edit);
		assertEquals("10", text(editPayment.getWindow().getDecorView(), R.id.amount));
		((EditText) editPayment.findViewById(R.id.amount)).setText("12");
		// Saving from the menu item replaces 10 with 12: 18 − 10 + 12 = 20.
		shadowOf(editPayment).clickMenuItem(R.id.menu_save);
		resumeMain();
		assertEquals(money("20.0"), text(v, R.id.summary));

		// Deleting the 12 row leaves 20 − 12 = 8. The table keeps four payments: the fuel row, the
		// credit, last month's row and the added 3.
		contextDelete(list, grocer);
		assertEquals(money("8.0"), text(v, R.id.summary));
		assertEquals(4, count(null));
	}

	// ---- AddPayment

	@Test
	public void addPaymentWithEveryFieldThenEditAndDelete() {
		// Fills every field of a new revenue: account Cash (id 2), category Salary (id 8), a
		// contact, spinner positions 3 and 2, a reference and a two-line description. It then
		// compares the stored row column by column.
		long contactId = id(cr.insert(Contact.CONTENT_URI, values(Contact.CONTACT_NAME, "Employer")));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addrevenue));
		Activity add = start(shadowOf(main).getNextStartedActivity());
		View v = add.getWindow().getDecorView();
		assertEquals(main.getString(R.string.add_revenue), text(v, R.id.title));
		v.findViewById(R.id.account).performClick();
		pick(Account.ACCOUNT_NAME, "Cash");
		((EditText) v.findViewById(R.id.amount)).setText("1250.5");
		v.findViewById(R.id.date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2020, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		v.findViewById(R.id.category).performClick();
		pick(Category.CATERGORY_NAME, "Salary");
		v.findViewById(R.id.contact).performClick();
		pick(Contact.CONTACT_NAME, "Employer");
		((Spinner) v.findViewById(R.id.payment_mode)).setSelection(3);
		((Spinner) v.findViewById(R.id.status)).setSelection(2);
		((EditText) v.findViewById(R.id.reference_no)).setText("R-1");
		((EditText) v.findViewById(R.id.description)).setText("May\nsalary");
		v.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.payment_added), ShadowToast.getTextOfLatestToast());
		// A successful save finishes the activity after its toast.
		assertTrue(add.isFinishing());
		Cursor c = cr.query(Payment.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		// Mode position 3 is stored as PAYMENT_MODE_CHEQUE and status position 2 as
		// PAYMENT_STATUS_RECONCILED. The amount keeps its typed text, the description's line break
		// becomes a space, and the picked date is stored at 00:00.
		assertEquals(Arrays.asList(Utils.CREDIT + "", "2", "8", contactId + "", "Employer", "1250.5",
				Utils.PAYMENT_MODE_CHEQUE + "", Utils.PAYMENT_STATUS_RECONCILED + "", "R-1", "May salary",
				new DateSerializer(2020, 4, 17, 0, 0).getSerializedDate() + ""),
				Arrays.asList(c.getString(c.getColumnIndex(Payment.TYPE)), c.getString(c.getColumnIndex(Payment.ACCOUNT_ID)),
						c.getString(c.getColumnIndex(Payment.CATERGORY_ID)), c.getString(c.getColumnIndex(Payment.CONTACT_ID)),
						c.getString(c.getColumnIndex(Payment.CONTACT_NAME)), c.getString(c.getColumnIndex(Payment.AMOUNT_DECIMAL)),
						c.getString(c.getColumnIndex(Payment.PAYMENT_MODE)), c.getString(c.getColumnIndex(Payment.STATUS)),
						c.getString(c.getColumnIndex(Payment.REFERENCE_NUMBER)), c.getString(c.getColumnIndex(Payment.DESCRIPTION)),
						c.getString(c.getColumnIndex(Payment.PAYMENT_DATE))));
		String id = c.getString(c.getColumnIndex("_id"));
		c.close();

		// as the uncategorized and recent lists open it: type "0", the stored type wins
		Intent edit = new Intent(main, AddPayment.class).putExtra("_id", id).putExtra(Utils.PAYMENT_TYPE_KEY, "0");
		Activity editPayment = start(edit);
		v = editPayment.getWindow().getDecorView();
		// Editing reloads each field from the stored row, showing names for the account, category
		// and contact ids.
		assertEquals(Arrays.asList("Cash", "1250.5", "Salary", "Employer", "R-1", "May salary"),
				Arrays.asList(text(v, R.id.account), text(v, R.id.amount), text(v, R.id.category),
						text(v, R.id.contact), text(v, R.id.reference_no), text(v, R.id.description)));
		assertEquals(3, ((Spinner) v.findViewById(R.id.payment_mode)).getSelectedItemPosition());
		((EditText) v.findViewById(R.id.amount)).setText("1300");
		shadowOf(editPayment).clickMenuItem(R.id.menu_save);
		assertEquals(main.getString(R.string.payment_updated), ShadowToast.getTextOfLatestToast());
		// The saved row keeps type CREDIT, although the intent asked for "0".
		assertEquals(1, count(Payment.AMOUNT_DECIMAL + " = '1300' AND " + Payment.TYPE + " = " + Utils.CREDIT));

		// start(edit) builds a fresh editor for the same row; its delete menu item removes the row
		// with no dialog click.
		shadowOf(start(edit)).clickMenuItem(R.id.menu_delete);
		assertEquals(0, count(null));
	}

	/**
	 * Each of AddAccount, AddCategory and AddContact, opened on an existing row, starts AddPayment
	 * with that row preset: account 2 shows Cash, category 4 shows Rent, and the contact shows its
	 * name. The contact path presets no account, so saving stops with payment_account_empty.
	 */
	@Test
	public void presetsFromAccountCategoryContactAndEmiCalculator() {
		long contactId = id(cr.insert(Contact.CONTENT_URI, values(Contact.CONTACT_NAME, "Landlord")));
		Activity account = start(new Intent(main, AddAccount.class).putExtra("_id", "2"));
		account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addrevenue));
		assertEquals("Cash", text(start(shadowOf(account).getNextStartedActivity()), R.id.account));
		Activity category = start(new Intent(main, AddCategory.class).putExtra("_id", "4"));
		category.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addexpenditure));
		assertEquals("Rent", text(start(shadowOf(category).getNextStartedActivity()), R.id.category));
		Activity contact = start(new Intent(main, AddContact.class).putExtra("_id", contactId + ""));
		contact.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addexpenditure));
		Activity add = start(shadowOf(contact).getNextStartedActivity());
		assertEquals("Landlord", text(add, R.id.contact));
		add.findViewById(R.id.save).performClick(); // three accounts: none is preselected
		assertEquals(main.getString(R.string.payment_account_empty), ShadowToast.getTextOfLatestToast());

		// The inputs are 100000 at 12 over 12 months. The expected prefix 106618. is twelve
		// instalments of about 8884.88, the fixed instalment at 1% a month: 100000 × 0.01 ×
		// 1.01^12 / (1.01^12 − 1). Confirming the result dialog starts an expenditure carrying
		// that total, which AddPayment shows rounded by Preferences.getRoundOffAmount.
		Activity emi = start(new Intent(main, EMICalculator.class));
		((EditText) emi.findViewById(R.id.amount)).setText("100000");
		((EditText) emi.findViewById(R.id.interest)).setText("12");
		((EditText) emi.findViewById(R.id.months)).setText("12");
		emi.findViewById(R.id.calculate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
		Intent expenditure = shadowOf(emi).getNextStartedActivity();
		add = start(expenditure);
		assertEquals(main.getString(R.string.add_expenditure), text(add, R.id.title));
		assertTrue(text(add, R.id.amount).startsWith("106618."));
		assertEquals(Preferences.getRoundOffAmount(expenditure.getStringExtra(Payment.AMOUNT_DECIMAL)), text(add, R.id.amount));
	}

	/**
	 * The amount icon starts Calculator with the typed amount as an extra. A result returned under
	 * request code 1889 with a "value" extra replaces the amount with 42.5.
	 */
	@Test
	public void calculatorResultFillsTheAmount() {
		Activity add = start(new Intent(main, AddPayment.class).putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + ""));
		((EditText) add.findViewById(R.id.amount)).setText("4");
		add.findViewById(R.id.amount_icon).performClick();
		Intent calc = shadowOf(add).getNextStartedActivity();
		assertEquals(Calculator.class.getName(), calc.getComponent().getClassName());
		assertEquals("4", calc.getStringExtra(Payment.AMOUNT_DECIMAL));
		shadowOf(add).receiveResult(calc, 1889, new Intent().putExtra("value", "42.5"));
		assertEquals("42.5", text(add, R.id.amount));
	}

	/**
	 * Account 1 arrives as an extra, so only the amount can fail. An empty amount gives
	 * amount_empty; zero and a number with two points each give invalid_amount. No row is saved.
	 */
	@Test
	public void amountErrorsSaveNothing() {
		Activity add = start(new Intent(main, AddPayment.class).putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "")
				.putExtra(Payment.ACCOUNT_ID, "1"));
		add.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.amount_empty), ShadowToast.getTextOfLatestToast());
		for (String bad : new String[] { "0", "1..2" }) {
			// Clears earlier toasts, so each assertion sees the toast of its own save.
			ShadowToast.reset();
			((EditText) add.findViewById(R.id.amount)).setText(bad);
			add.findViewById(R.id.save).performClick();
			assertEquals(main.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, count(null));
	}

	/**
	 * A transfer row in the list at menu position 2 opens in AddPayment, which finishes at once
	 * and forwards its _id to AccountTransfer.
	 */
	@Test
	public void transferRowOpensAccountTransfer() {
		ContentValues t = values(Payment.TYPE, Utils.ACCOUNT_TRANSFER + "");
		t.put(Payment.SOURCE_ACCOUNT_ID, 1);
		t.put(Payment.DESTINATION_ACCOUNT_ID, 2);
		t.put(Payment.AMOUNT_DECIMAL, "5");
		t.put(Payment.PAYMENT_DATE, today);
		long transfer = id(cr.insert(Payment.CONTENT_URI, t));
		Fragment list = menu(2);
		Intent edit = tapChild(list, 0, 0);
		assertEquals(AddPayment.class.getName(), edit.getComponent().getClassName());
		Activity add = start(edit);
		assertTrue(add.isFinishing());
		Intent opened = shadowOf(add).getNextStartedActivity();
		assertEquals(AccountTransfer.class.getName(), opened.getComponent().getClassName());
		assertEquals(transfer + "", opened.getStringExtra("_id"));
	}

	/**
	 * A budget limit of 10 makes a 15 expense, started from category 1's screen, show
	 * budget_exceeded. The expected message names the category, the monthly duration, the amount
	 * and the limit.
	 */
	@Test
	public void savingOverABudgetWarns() {
		ContentValues b = values(Budget.TYPE, "2");
		b.put(Budget.TYPE_ID, 1);
		b.put(Budget.AMOUNT_DECIMAL, "10");
		b.put(Budget.DURATION, 3);
		cr.insert(Budget.CONTENT_URI, b);
		Activity category = start(new Intent(main, AddCategory.class).putExtra("_id", "1"));
		category.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addexpenditure));
		Activity add = start(shadowOf(category).getNextStartedActivity().putExtra(Payment.ACCOUNT_ID, "1"));
		((EditText) add.findViewById(R.id.amount)).setText("15");
		add.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.budget_exceeded, main.getString(R.string.category),
				main.getString(R.string.budget_duration_monthly), money("15.0"), money("10.0")),
				ShadowToast.getTextOfLatestToast());
	}

	// ---- uncategorized payments

	@Test
	public void uncategorizedListGroupAddEditDelete() {
		// The two payments with category 0 appear in the uncategorized list; the diner row under
		// Food does not. All share today, so grouping by date gives one group, and grouping by
		// contact gives Employer then Grocer.
		long grocer = payment(Utils.DEBIT, 0, "Grocer", "10", today);
		long employer = payment(Utils.CREDIT, 0, "Employer", "20", today);
		payment(Utils.DEBIT, 1, "Diner", "5", today);
		Fragment list = menu(6);
		View v = list.getView();
		assertEquals(main.getString(R.string.uncategory), text(v, R.id.title));
		assertEquals(1, groups(list).length); // by date
		groupBy(v, 0); // contact
		assertEquals(Arrays.asList("Employer", "Grocer"), Arrays.asList(groups(list)));

		// Each add button starts AddPayment with its own type.
		v.findViewById(R.id.add_revenue).performClick();
		assertEquals(Utils.CREDIT + "", shadowOf(main).getNextStartedActivity().getStringExtra(Utils.PAYMENT_TYPE_KEY));
		v.findViewById(R.id.add_expenditure).performClick();
		assertEquals(Utils.DEBIT + "", shadowOf(main).getNextStartedActivity().getStringExtra(Utils.PAYMENT_TYPE_KEY));

		// Group 1 is Grocer. Giving it Food and saving takes it out of this list after the reload,
		// leaving only Employer.
		Activity edit = start(tapChild(list, 1, 0));
		assertEquals(main.getString(R.string.add_expenditure), text(edit, R.id.title));
		edit.findViewById(R.id.category).performClick();
		pick(Category.CATERGORY_NAME, "Food");
		edit.findViewById(R.id.save).performClick();
		resumeMain();
		assertEquals(Arrays.asList("Employer"), Arrays.asList(groups(list)));
		assertEquals(1, count("_id = " + grocer + " AND " + Payment.CATERGORY_ID + " = 1"));

		// Deleting Employer empties the list; the grocer and diner rows remain in the table.
		contextDelete(list, employer);
		assertEquals(0, groups(list).length);
		assertEquals(2, count(null));
	}

	// ---- chart totals and signs

	@Test
	public void chartEntriesAreEachGroupsOwnSum() {
		// The chart button passes one entry per category group, with the name and the group's sum
		// joined by a line break.
		payment(Utils.DEBIT, 1, "Grocer", "10", today);
		payment(Utils.DEBIT, 2, "Pump", "5", today);
		Fragment list = menu(3);
		groupBy(list.getView(), 0); // category
		list.getView().findViewById(R.id.chart).performClick();
		Intent chart = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowChart.class.getName(), chart.getComponent().getClassName());
		assertEquals(Arrays.asList("Food\n10.0", "Fuel\n5.0"), chart.getStringArrayListExtra("chart_data"));
		// a record with too few fields counts as zero instead of stopping the chart
		assertEquals(Arrays.asList("Food\n0.0"), ((PaymentsList) list).buildChartData(new String[] { "Food" },
				new String[][] { { "1\tGrocer\tFood\tdate\t10" } }));
	}

	/**
	 * A user category named like the no-category label merges with the uncategorized rows into one
	 * group summing 1 + 2 + 4 + 8 = 15, beside Food's 16. A description with a line break still
	 * shows among group 0's children, with the break turned into a space.
	 */
	@Test
	public void groupsKeepEveryRowWhereverItStandsAndWhateverItsDescription() {
		// a category under the same name as the payments without one: its rows sort after Food's
		ContentValues c = values(Category.CATERGORY_NAME, main.getString(R.string.no_category));
		c.put(Category.CATERGORY_TYPE, Utils.CATEGORY_TYPE_EXPENDITURE);
		long named = id(cr.insert(Category.CONTENT_URI, c));
		payment(Utils.DEBIT, 0, "A", "1", today);
		ContentValues twoLines = values(Payment.DESCRIPTION, "line one\nline two");
		cr.update(ContentUris.withAppendedId(Payment.CONTENT_URI, payment(Utils.DEBIT, 0, "B", "2", today)),
				twoLines, null, null);
		payment(Utils.DEBIT, 1, "C", "16", today);
		payment(Utils.DEBIT, named, "D", "4", today);
		payment(Utils.DEBIT, named, "E", "8", today);
		Fragment list = menu(3);
		groupBy(list.getView(), 0); // category
		assertEquals(Arrays.asList(main.getString(R.string.no_category), "Food"), Arrays.asList(groups(list)));
		list.getView().findViewById(R.id.chart).performClick();
		assertEquals(Arrays.asList(main.getString(R.string.no_category) + "\n15.0", "Food\n16.0"),
				shadowOf(main).getNextStartedActivity().getStringArrayListExtra("chart_data"));
		ExpandableListView view = (ExpandableListView) list.getView().findViewById(R.id.expandable_list);
		List<String> descriptions = new ArrayList<String>();
		// Each child view of group 0 is built fresh and its description text collected.
		for (int i = 0; i < view.getExpandableListAdapter().getChildrenCount(0); i++) {
			descriptions.add(text(view.getExpandableListAdapter().getChildView(0, i, false, null, view), R.id.description));
		}
		assertTrue(descriptions.toString(), descriptions.contains("line one line two"));
	}

	/**
	 * Two budget rows, one without a description and one with. The monthly tab lists them under
	 * the titles Personal and Cash.
	 */
	@Test
	public void recycledBudgetRowShowsItsDescription() {
		ContentValues b = values(Budget.TYPE, "1");
		b.put(Budget.TYPE_ID, 1);
		b.put(Budget.AMOUNT_DECIMAL, "50");
		b.put(Budget.DURATION, 3);
		b.putNull(Budget.BUDGET_DESCRIPTION); // a row without one hides the field
		cr.insert(Budget.CONTENT_URI, b);
		b.put(Budget.TYPE_ID, 2);
		b.put(Budget.BUDGET_DESCRIPTION, "Pocket money");
		cr.insert(Budget.CONTENT_URI, b);
		((TabHost) menu(4).getView().findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		ListView budgets = (ListView) main.getSupportFragmentManager().findFragmentByTag("monthly").getView()
				.findViewById(R.id.list);
		// Row order is not assumed: the Cash row is at index 0 if that row's title says so,
		// otherwise at 1.
		int cash = text(budgets.getAdapter().getView(0, null, budgets), R.id.item_title).equals("Cash") ? 0 : 1;
		// Personal's row, whose description field is hidden, is passed back as the convertView for
		// Cash. The adapter must show the field again and set its text.
		View described = budgets.getAdapter().getView(cash, row(budgets, "Personal"), budgets);
		assertEquals(View.VISIBLE, described.findViewById(R.id.description).getVisibility());
		assertEquals("Pocket money", text(described, R.id.description));
	}

	/**
	 * A credit of 0.3 and debits of 0.1 and 0.2 in account 1, plus a 0.3 budget, each net to zero
	 * in exact terms. The uncategorized group total, the Personal account balance and the Personal
	 * monthly budget row must each show exactly the text money("0") gives.
	 */
	@Test
	public void nearZeroAmountsShowAsZero() {
		// 0.3 against 0.1 + 0.2 leaves a tiny negative remainder, e.g. -5.55E-17
		payment(Utils.CREDIT, 0, "A", "0.3", today);
		payment(Utils.DEBIT, 0, "A", "0.1", today);
		payment(Utils.DEBIT, 0, "A", "0.2", today);
		ContentValues b = values(Budget.TYPE, "1");
		b.put(Budget.TYPE_ID, 1);
		b.put(Budget.AMOUNT_DECIMAL, "0.3");
		b.put(Budget.DURATION, 3);
		cr.insert(Budget.CONTENT_URI, b);
		String zero = money("0");

		Fragment uncategorized = menu(6);
		ExpandableListView groups = (ExpandableListView) uncategorized.getView().findViewById(R.id.expandable_list);
		assertEquals(zero, text(groups.getExpandableListAdapter().getGroupView(0, false, null, groups), R.id.amount));

		ListView accounts = (ListView) menu(1).getView().findViewById(R.id.list);
		assertEquals(zero, text(row(accounts, "Personal"), R.id.amount));

		Fragment budgets = menu(4);
		((TabHost) budgets.getView().findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		Fragment monthly = main.getSupportFragmentManager().findFragmentByTag("monthly");
		assertEquals(zero, text(row((ListView) monthly.getView().findViewById(R.id.list), "Personal"), R.id.amount));
	}

	// ---- helpers

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the side menu entry at position and returns the fragment it shows. */
	Fragment menu(int position) {
		// The side menu is opened before its list is clicked. After idle, the content_frame
		// fragment is the one the entry shows.
		main.showMenu();
		ListView menu = (ListView) main.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		menu.performItemClick(menu.getChildAt(position), position, position);
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** What a return to the main screen does: its fragments reload on resume. */
	void resumeMain() {
		// Pausing and resuming triggers the same reload that returning from another activity
		// would.
		controller.pause().resume();
		idle();
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) {
		Class<Activity> type;
		try {
			// The class is resolved from the intent's component name; an unknown class fails the
			// test as an AssertionError.
			type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Taps the row of the latest picker dialog whose column holds name. */
	static void pick(String column, String name) {
		// The dialog list is backed by a cursor. The first row whose column equals name is clicked
		// with its row id, and a missing name fails the test.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			if (name.equals(c.getString(c.getColumnIndex(column)))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError(name + " not in the list");
	}

	static View row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built fresh with no convertView, so each check sees a row made only from
			// its own data.
			View row = adapter.getView(i, null, list);
			if (title.equals(text(row, R.id.item_title))) {
				return row;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	static void groupBy(View list, int position) {
		list.findViewById(R.id.group_by).performClick();
		// The group-by choices live in the latest popup window; position picks its child view.
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		items.getChildAt(position).performClick();
	}

	static String[] groups(Fragment list) {
		ExpandableListView view = (ExpandableListView) list.getView().findViewById(R.id.expandable_list);
		// The adapter's group array holds the group titles in list order.
		return ((SimpleCursorExpandableAdapterPaymentList) view.getExpandableListAdapter()).getGroupArray();
	}

	Intent tapChild(Fragment list, int group, int child) {
		ExpandableListView view = (ExpandableListView) list.getView().findViewById(R.id.expandable_list);
		// A collapsed group's children have no flat position, so the group is expanded first.
		view.expandGroup(group);
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// Returns null when the tap started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	static void contextDelete(Fragment list, final long id) {
		// The menu item made here reports group 0, child 0 as its position and id as the row id of
		// the entry to delete.
		list.onContextItemSelected(new RoboMenuItem(R.id.context_delete) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new ExpandableListView.ExpandableListContextMenuInfo(null,
						ExpandableListView.getPackedPositionForChild(0, 0), id);
			}
		});
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	String money(String amount) {
		// Formats the same way the screens do, so expected and shown text match.
		return Preferences.getFormattedCurrency(main, amount);
	}

	static ContentValues values(String key, String value) {
		ContentValues v = new ContentValues();
		v.put(key, value);
		return v;
	}

	/**
	 * Every payment goes to account 1, and category 0 leaves it uncategorized. Returns the new row
	 * id.
	 */
	long payment(int type, long category, String contact, String amount, long date) {
		ContentValues v = values(Payment.CONTACT_NAME, contact);
		v.put(Payment.TYPE, type);
		v.put(Payment.ACCOUNT_ID, 1);
		v.put(Payment.CATERGORY_ID, category);
		v.put(Payment.AMOUNT_DECIMAL, amount);
		v.put(Payment.PAYMENT_DATE, date);
		return id(cr.insert(Payment.CONTENT_URI, v));
	}

	int count(String where) {
		Cursor c = cr.query(Payment.CONTENT_URI, null, where, null, null);
		// Counts the payment rows matching where; a null where counts them all.
		int n = c.getCount();
		c.close();
		return n;
	}

	static long id(android.net.Uri uri) {
		// The URI returned by an insert ends with the new row id.
		return Long.parseLong(uri.getLastPathSegment());
	}
}
