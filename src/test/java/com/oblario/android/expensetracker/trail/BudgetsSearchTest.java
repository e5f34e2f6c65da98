/*
 * Robolectric tests that drive the expense tracker from a live MainActivity. Each test seeds rows
 * straight through the content provider with the helpers at the bottom, then opens a list fragment
 * with show or an activity with start. It acts on views, dialogs and menus, and checks the outcome
 * against the next started intent, the latest toast or the provider's rows. The main looper is
 * idled after each step so fragment transactions and queued UI work finish before asserting. Dates
 * are built from the current month, so the seeded periods move with the clock at run time.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddAccount;
import com.oblario.android.expensetracker.trail.add.AddBudget;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Budgets, view transactions of accounts, categories, contacts and budget periods, and search,
 * driven from the launcher. Fresh database: accounts 1 Personal, 2 Cash,
 * 3 Credit Card; categories 1 Food, 2 Fuel, ...
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetsSearchTest {

	/**
	 * The launcher activity every fragment is shown in; screens started from its fragments are
	 * read back from its shadow's queue of started intents.
	 */
	MainActivity main;
	ContentResolver cr;
	/**
	 * Current year and zero-based month (Calendar.MONTH), taken once in setUp and used by
	 * thisMonth and by the period title check.
	 */
	int year, month;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the activity is on screen before any fragment
		// is switched in.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		cr = main.getContentResolver();
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
	}

	// ---- view transactions of an account

	@Test
	public void accountTransactionsFromAccountsList() {
		// Seeds a debit on Personal, a credit on Cash and a transfer from Personal to Cash, so
		// only the last two touch Cash.
		payment(Utils.DEBIT, 1, 1, 0, "Grocer", "10", thisMonth(), "");
		payment(Utils.CREDIT, 2, 8, 0, "Employer", "20", thisMonth(), "");
		long transferId = transfer(1, 2, "5");
		AccountsList accounts = show(new AccountsList());
		// Accounts are listed by name: Cash, Credit Card, Personal.
		Activity vt = start(ViewTransaction.class,
				contextPick(accounts, R.id.context_view_trans, 0, 2));
		// Position 0 with row id 2 opens Cash, whose list holds the credit and the transfer but
		// not Personal's Grocer debit.
		assertEquals("Cash", text(vt, R.id.title));
		assertEquals(Arrays.asList("Employer", "Personal A/C to Cash A/C"),
				sorted(titles(vt)));
		// A transfer row opens the transfer editor with the row id as a String extra, while a
		// payment row opens AddPayment carrying its payment type.
		Intent edit = tap(vt, "Personal A/C to Cash A/C");
		assertEquals(AccountTransfer.class.getName(), edit.getComponent().getClassName());
		assertEquals(transferId + "", edit.getStringExtra("_id"));
		edit = tap(vt, "Employer");
		assertEquals(AddPayment.class.getName(), edit.getComponent().getClassName());
		assertEquals(Utils.CREDIT + "", edit.getStringExtra(Utils.PAYMENT_TYPE_KEY));
	}

	@Test
	public void accountTransactionsFromAddAccount() {
		payment(Utils.DEBIT, 1, 1, 0, "Grocer", "10", thisMonth(), "");
		payment(Utils.CREDIT, 2, 8, 0, "Employer", "20", thisMonth(), "");
		transfer(1, 2, "5");
		AccountsList accounts = show(new AccountsList());
		ListView list = (ListView) accounts.getView().findViewById(R.id.list);
		// Position 2 is Personal, third by name; a plain click opens the account editor, not its
		// transactions.
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		Activity addAccount = start(AddAccount.class, shadowOf(main).getNextStartedActivity());
		// The editor's own menu leads to the same transactions screen, and Personal lists its
		// debit and the transfer it sent.
		addAccount.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_trans));
		Activity vt = start(ViewTransaction.class, shadowOf(addAccount).getNextStartedActivity());
		assertEquals("Personal", text(vt, R.id.title));
		assertEquals(Arrays.asList("Grocer", "Personal A/C to Cash A/C"), sorted(titles(vt)));
	}

	// ---- budgets

	@Test
	public void budgetAddSpendingAndPeriods() {
		BudgetListTab tabs = show(new BudgetListTab());
		TabHost tabHost = (TabHost) tabs.getView().findViewById(android.R.id.tabhost);
		// Each of the four tabs shows its own list.
		String[] tags = { "daily", "weekly", "monthly", "yearly" };
		// Tabs are visited from last to first so that each tab's fragment gets created under its
		// tag before the lookup checks it.
		for (int i = 3; i >= 0; i--) {
			tabHost.setCurrentTab(i);
			idle();
			assertTrue(main.getSupportFragmentManager().findFragmentByTag(tags[i]) instanceof BudgetList);
		}
		BudgetList yearly = (BudgetList) main.getSupportFragmentManager().findFragmentByTag("yearly");
		// The yearly period title is just the year.
		assertEquals(year + "", text(yearly.getView(), R.id.dateTextView));
		tabHost.setCurrentTab(2);
		idle();
		tabs.getView().findViewById(R.id.add_to_list).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		// The monthly tab, index 2, passes duration "3" as a String extra; with yearly stored as 4
		// below, duration is the tab index plus one in every case shown.
		assertEquals("3", add.getStringExtra(Budget.DURATION));

		Activity addBudget = start(AddBudget.class, add);
		// Choosing the category type first makes the name field open a category picker, which pick
		// then answers.
		addBudget.findViewById(R.id.type_category).performClick();
		addBudget.findViewById(R.id.type_name).performClick();
		pick(Category.CATERGORY_NAME, "Food");
		assertEquals("Food", text(addBudget, R.id.type_name));
		((EditText) addBudget.findViewById(R.id.amount)).setText("100");
		((EditText) addBudget.findViewById(R.id.description)).setText("Meals");
		addBudget.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.budget_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(addBudget.isFinishing());
		Cursor c = cr.query(Budget.CONTENT_URI, BudgetList.PROJECTION, null, null, null);
		assertTrue(c.moveToFirst());
		// Type 2 is the category owner, id 1 is Food and duration 3 is monthly, while the amount
		// is stored as the text "100".
		assertEquals(2, c.getInt(c.getColumnIndex(Budget.TYPE)));
		assertEquals(1, c.getLong(c.getColumnIndex(Budget.TYPE_ID)));
		assertEquals(3, c.getInt(c.getColumnIndex(Budget.DURATION)));
		assertEquals("100", c.getString(c.getColumnIndex(Budget.AMOUNT_DECIMAL)));
		c.close();

		// The monthly list shows the new budget at once.
		idle();
		// The list is read again without switching tabs, so the count shows it picked up the
		// insert on its own.
		BudgetList monthly = (BudgetList) main.getSupportFragmentManager().findFragmentByTag("monthly");
		View monthlyView = monthly.getView();
		assertEquals(1, ((ListView) monthlyView.findViewById(R.id.list)).getCount());

		// Food gets 30 this month and 7 last month; the 50 on Fuel must not count toward the Food
		// budget.
		payment(Utils.DEBIT, 1, 1, 0, "Grocer", "30", thisMonth(), "");
		payment(Utils.DEBIT, 1, 1, 0, "Grocer", "7", lastMonth(), "");
		payment(Utils.DEBIT, 1, 2, 0, "Pump", "50", thisMonth(), "");
		// A period change rebuilds the list from a fresh query.
		monthlyView.findViewById(R.id.previous).performClick();
		// Going back and then forward lands on the current month again, with the three new
		// payments now included.
		monthlyView.findViewById(R.id.next).performClick();
		assertEquals(main.getString(Utils.getMonthName(month)) + " " + year,
				text(monthlyView, R.id.dateTextView));
		View row = budgetRow(monthlyView);
		assertEquals("Food", text(row, R.id.item_title));
		// Only this month's Food debit of 30 is summed against the 100 limit, and both sides pass
		// through the app's currency format.
		assertEquals(money("30.0") + "/" + money("100.0"), text(row, R.id.summary));
		monthlyView.findViewById(R.id.previous).performClick();
		// One period back, the same budget shows last month's 7.
		assertEquals(money("7.0") + "/" + money("100.0"), text(budgetRow(monthlyView), R.id.summary));

		// The daily tab lists daily budgets only.
		tabHost.setCurrentTab(0);
		idle();
		BudgetList daily = (BudgetList) main.getSupportFragmentManager().findFragmentByTag("daily");
		// The monthly budget does not show on the daily tab, which stays empty.
		assertEquals(0, ((ListView) daily.getView().findViewById(R.id.list)).getCount());
	}

	@Test
	public void budgetEditAndDelete() {
		// An account budget (type 1) on Cash (id 2) for 50 with weekly duration 2, shown on the
		// weekly tab at index 1.
		long id = budget(1, 2, "50", 2);
		BudgetListTab tabs = show(new BudgetListTab());
		((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		BudgetList weekly = (BudgetList) main.getSupportFragmentManager().findFragmentByTag("weekly");
		ListView list = (ListView) weekly.getView().findViewById(R.id.list);
		assertEquals("Cash", text(budgetRow(weekly.getView()), R.id.item_title));
		// A plain click on the row opens the editor with the budget id as a String extra.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(id + "", edit.getStringExtra("_id"));

		Activity addBudget = start(AddBudget.class, edit);
		assertEquals("Cash", text(addBudget, R.id.type_name));
		assertEquals("50", text(addBudget, R.id.amount));
		((EditText) addBudget.findViewById(R.id.amount)).setText("75");
		addBudget.findViewById(R.id.duration_yearly).performClick();
		// Saving through the menu updates the same row: the count stays 1, with amount 75 and
		// yearly duration 4.
		shadowOf(addBudget).clickMenuItem(R.id.menu_save);
		assertEquals(main.getString(R.string.budget_updated), ShadowToast.getTextOfLatestToast());
		Cursor c = cr.query(Budget.CONTENT_URI, BudgetList.PROJECTION, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("75", c.getString(c.getColumnIndex(Budget.AMOUNT_DECIMAL)));
		assertEquals(4, c.getInt(c.getColumnIndex(Budget.DURATION)));
		c.close();

		// Starting the editor again with the same intent reloads the saved budget before the
		// delete menu item removes it.
		addBudget = start(AddBudget.class, edit);
		shadowOf(addBudget).clickMenuItem(R.id.menu_delete);
		assertTrue(addBudget.isFinishing());
		c = cr.query(Budget.CONTENT_URI, BudgetList.PROJECTION, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void budgetChecks() {
		// A new monthly budget form, started without a budget id.
		Intent intent = new Intent(main, AddBudget.class).putExtra(Budget.DURATION, "3");
		Activity addBudget = start(AddBudget.class, intent);
		EditText amount = (EditText) addBudget.findViewById(R.id.amount);
		amount.setText("100");
		// With an amount but no owner, the save is refused for the missing owner.
		addBudget.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.budget_owner_empty), ShadowToast.getTextOfLatestToast());
		addBudget.findViewById(R.id.type_name).performClick();
		pick(Account.ACCOUNT_NAME, "Cash");
		// An amount of only a space is refused as empty.
		amount.setText(" ");
		addBudget.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.amount_empty), ShadowToast.getTextOfLatestToast());
		// Text that does not parse and an amount of zero are both refused with the same message.
		for (String bad : new String[] { "abc", "0" }) {
			amount.setText(bad);
			addBudget.findViewById(R.id.save).performClick();
			assertEquals(main.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
		}
		// Another type clears the chosen owner.
		addBudget.findViewById(R.id.type_contact).performClick();
		assertEquals("", text(addBudget, R.id.type_name));
		// No save succeeded, so the form stays open and the table stays empty.
		assertFalse(addBudget.isFinishing());
		Cursor c = cr.query(Budget.CONTENT_URI, BudgetList.PROJECTION, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	// ---- view transactions of a category, a contact and a budget's period

	@Test
	public void categoryAndContactTransactions() {
		// The contact id returned by the insert serves both as the payment's contact and as the
		// row id for the contacts list pick.
		long ann = contact("Ann");
		// Fuel gets a debit on Personal and a credit on Cash, while Food's Grocer debit must stay
		// out of the Fuel list.
		payment(Utils.DEBIT, 1, 2, ann, "Ann", "10", thisMonth(), "");
		payment(Utils.DEBIT, 1, 1, 0, "Grocer", "20", thisMonth(), "");
		payment(Utils.CREDIT, 2, 2, 0, "Refund", "5", thisMonth(), "");

		CategoryList categories = show(new CategoryList());
		// Categories are listed by name: Family, Food, Friends, Fuel, ...
		Activity vt = start(ViewTransaction.class,
				contextPick(categories, R.id.context_view_trans, 3, 2));
		// Position 3 with id 2 is Fuel, and both the debit and the credit of that category appear.
		assertEquals("Fuel", text(vt, R.id.title));
		assertEquals(Arrays.asList("Ann", "Refund"), sorted(titles(vt)));

		ContactsList contacts = show(new ContactsList());
		// The contact's entry shows only payments linked to Ann's contact id.
		vt = start(ViewTransaction.class, contextPick(contacts, R.id.context_view_trans, 0, ann));
		assertEquals("Ann", text(vt, R.id.title));
		assertEquals(Arrays.asList("Ann"), titles(vt));
	}

	@Test
	public void budgetPeriodTransactions() {
		// A monthly budget on the Personal account (id 1) for 100.
		budget(1, 1, "100", 3);
		// Each other payment differs from the counted one by a single trait: last month, a credit,
		// or another account.
		payment(Utils.DEBIT, 1, 1, 0, "Grocer", "30", thisMonth(), "");
		payment(Utils.DEBIT, 1, 1, 0, "Old", "7", lastMonth(), "");
		payment(Utils.CREDIT, 1, 8, 0, "Employer", "70", thisMonth(), "");
		payment(Utils.DEBIT, 2, 1, 0, "Other", "4", thisMonth(), "");
		// A transfer out of Personal also counts as spending for the budget.
		transfer(1, 3, "15");
		show(new BudgetListTab());
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		BudgetList monthly = (BudgetList) main.getSupportFragmentManager().findFragmentByTag("monthly");
		// Uses the real long-press menu on the first budget row, and the screen's title is the
		// budget's account name.
		Activity vt = start(ViewTransaction.class, longPressViewTransactions(monthly.getView()));
		assertEquals("Personal", text(vt, R.id.title));
		// The spending the budget counts: the account's debits and transfers out, this month.
		assertEquals(Arrays.asList("Grocer", "Personal A/C to Credit Card A/C"), sorted(titles(vt)));
	}

	@Test
	public void budgetTransactionsOfThePeriodOnScreen() {
		// A weekly budget on Personal and a monthly budget on Cash, each with one payment in the
		// current period and one in the period before.
		budget(1, 1, "100", 2);
		budget(1, 2, "100", 3);
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DAY_OF_MONTH, -7);
		// Seven days back always falls in the previous week, whatever day the week starts on.
		payment(Utils.DEBIT, 1, 1, 0, "This week", "5", System.currentTimeMillis(), "");
		payment(Utils.DEBIT, 1, 1, 0, "Last week", "5", weekAgo.getTimeInMillis(), "");
		// The 1st at noon lies in this month, and the 15th of the previous month lies in last
		// month.
		payment(Utils.DEBIT, 2, 1, 0, "This month", "5", thisMonth(), "");
		payment(Utils.DEBIT, 2, 1, 0, "Last month", "5", lastMonth(), "");
		show(new BudgetListTab());
		// The daily list, added first, stays in the activity beside the tab that is long-pressed.
		String[][] tabs = { { "weekly", "Last week" }, { "monthly", "Last month" } };
		for (int i = 0; i < tabs.length; i++) {
			((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(i + 1);
			idle();
			View budgets = main.getSupportFragmentManager().findFragmentByTag(tabs[i][0]).getView();
			// One period back, so only the payment from the previous period should be listed.
			budgets.findViewById(R.id.previous).performClick();
			Activity vt = start(ViewTransaction.class, longPressViewTransactions(budgets));
			assertEquals(Arrays.asList(tabs[i][1]), titles(vt));
		}
	}

	// ---- search

	@Test
	public void searchByEveryField() {
		// Eight payments: the first matches every search field, and each other one misses exactly
		// one (account, contact, category, date, too high, too low, or no keyword).
		long ann = contact("Ann");
		long bob = contact("Bob");
		payment(Utils.DEBIT, 2, 2, ann, "Ann", "25", thisMonth(), "winter tyres");
		payment(Utils.DEBIT, 1, 2, ann, "Ann", "25", thisMonth(), "tyres other account");
		payment(Utils.DEBIT, 2, 2, bob, "Bob", "25", thisMonth(), "tyres other contact");
		payment(Utils.DEBIT, 2, 1, ann, "Ann", "25", thisMonth(), "tyres other category");
		payment(Utils.DEBIT, 2, 2, ann, "Ann", "25", twoMonthsAgo(), "tyres too early");
		payment(Utils.DEBIT, 2, 2, ann, "Ann", "90", thisMonth(), "tyres too dear");
		payment(Utils.DEBIT, 2, 2, ann, "Ann", "2", thisMonth(), "tyres too cheap");
		payment(Utils.DEBIT, 2, 2, ann, "Ann", "25", thisMonth(), "oil");

		Search search = show(new Search());
		View form = search.getView();
		// Each name field opens a picker dialog, which pick answers by name.
		form.findViewById(R.id.account_name).performClick();
		pick(Account.ACCOUNT_NAME, "Cash");
		form.findViewById(R.id.contact_name).performClick();
		pick(Contact.CONTACT_NAME, "Ann");
		form.findViewById(R.id.category_name).performClick();
		pick(Category.CATERGORY_NAME, "Fuel");
		form.findViewById(R.id.start_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, -1);
		// The start date is the first of last month, so the payment on the 15th two months ago
		// falls before it while this month's payments pass.
		picker.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		((EditText) form.findViewById(R.id.from_amount)).setText("10");
		((EditText) form.findViewById(R.id.to_amount)).setText("50");
		((EditText) form.findViewById(R.id.keywords)).setText("tyre");
		// Amounts from 10 to 50 let 25 through and keep out 90 and 2, and the keyword tyre matches
		// tyres, so part of a word is enough.
		form.findViewById(R.id.search).performClick();

		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchResult.class.getName(), result.getComponent().getClassName());
		Activity sr = start(SearchResult.class, result);
		assertEquals(main.getString(R.string.search), text(sr, R.id.title));
		// Only the winter tyres payment is found, and its row shows the contact name and the
		// description.
		assertEquals(Arrays.asList("Ann winter tyres"), titlesAndDescriptions(sr));
	}

	@Test
	public void searchAmountErrors() {
		Search search = show(new Search());
		View form = search.getView();
		EditText from = (EditText) form.findViewById(R.id.from_amount);
		EditText to = (EditText) form.findViewById(R.id.to_amount);
		// A negative to-amount is refused.
		to.setText("-1");
		form.findViewById(R.id.search).performClick();
		assertEquals(main.getString(R.string.invalid_to_amount), ShadowToast.getTextOfLatestToast());
		// With to-amount cleared, a from-amount that does not parse is refused with its own
		// message.
		to.setText("");
		from.setText("abc");
		form.findViewById(R.id.search).performClick();
		assertEquals(main.getString(R.string.invalid_from_amount), ShadowToast.getTextOfLatestToast());
		// Neither error started the result screen, so the started-intent queue is empty.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ---- helpers

	static void idle() {
		// Runs every task queued on the paused main looper, so fragment transactions and posted UI
		// work finish before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Fragment> T show(T fragment) {
		// Swaps the fragment into main and idles so its view exists, then returns the same
		// fragment so the caller can use it at once.
		main.switchContent(fragment);
		idle();
		return fragment;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Builds the activity with that intent and takes it through create, start and resume
		// before idling.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Picks a context menu item on the row at position (with that id) and returns the intent started. */
	Intent contextPick(Fragment fragment, int itemId, final int position, final long id) {
		// Calls the fragment's handler directly with a menu item whose menu info names the row, as
		// a long press would; the target view is null since only position and id are given.
		fragment.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, id);
			}
		});
		// The fragment starts screens through main, so the intent is read from main's queue.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Long-presses the first row of a list screen, taps View Transactions and returns the intent started. */
	Intent longPressViewTransactions(View listScreen) {
		ListView list = (ListView) listScreen.findViewById(R.id.list);
		// Idles first so the list has child views to press.
		idle();
		list.showContextMenuForChild(list.getChildAt(0));
		// The context menu holds Edit, View Transactions, Delete.
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Robolectric shows the context menu as an alert dialog, so its list is clicked at index
		// 1.
		menu.performItemClick(null, 1, menu.getItemIdAtPosition(1));
		return shadowOf(main).getNextStartedActivity();
	}

	/** Taps the row of the latest picker dialog whose column holds name. */
	static void pick(String column, String name) {
		// The picker is taken to be the most recently shown alert dialog, listing cursor rows
		// under R.id.list.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			// Compares the named column of each row's cursor, clicks the first match and idles so
			// the choice reaches the form.
			if (name.equals(c.getString(c.getColumnIndex(column)))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		// A name missing from the list fails the test instead of silently clicking nothing.
		throw new AssertionError(name + " not in the list");
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	String money(String amount) {
		// Expected sums go through the app's currency formatting so the check follows the currency
		// setting in effect.
		return Preferences.getFormattedCurrency(main, amount);
	}

	static View budgetRow(View budgetList) {
		ListView list = (ListView) budgetList.findViewById(R.id.list);
		// Fails unless the list holds exactly one budget, then builds that row's view from the
		// adapter with no view to reuse.
		assertEquals(1, list.getCount());
		return list.getAdapter().getView(0, null, list);
	}

	/** The rows on a payments screen (ViewTransaction, SearchResult), as title and description. */
	static List<View> rows(Activity activity) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandable_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<View> rows = new ArrayList<View>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Fails unless every group is shown expanded.
			assertTrue(list.isGroupExpanded(g));
			for (int ch = 0; ch < adapter.getChildrenCount(g); ch++) {
				// Null children are skipped, so a group can give fewer rows than its child count.
				if (adapter.getChild(g, ch) != null) {
					View row = adapter.getChildView(g, ch, false, null, list);
					// Tags each row with its group and child index so tap can work out its flat
					// position.
					row.setTag(R.id.expandable_list, new int[] { g, ch });
					rows.add(row);
				}
			}
		}
		return rows;
	}

	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(activity)) {
			titles.add(text(row, R.id.item_title));
		}
		return titles;
	}

	static List<String> titlesAndDescriptions(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(activity)) {
			titles.add(text(row, R.id.item_title) + " " + text(row, R.id.description));
		}
		return titles;
	}

	static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list, for comparing rows whose screen order the
		// tests do not fix.
		java.util.Collections.sort(list);
		return list;
	}

	/** Taps the row with that title and returns the intent it started. */
	static Intent tap(Activity activity, String title) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandable_list);
		for (View row : rows(activity)) {
			if (title.equals(text(row, R.id.item_title))) {
				int[] pos = (int[]) row.getTag(R.id.expandable_list);
				// Converts the packed group and child position to the flat index that
				// performItemClick takes.
				int flat = list.getFlatListPosition(
						ExpandableListView.getPackedPositionForChild(pos[0], pos[1]));
				list.performItemClick(null, flat, 0);
				// The intent is read from the payments screen itself, not from main.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError(title + " not listed");
	}

	long thisMonth() {
		// The 1st of the current month at 12:00, encoded by DateSerializer.
		return new DateSerializer(year, month, 1, 12, 0).getSerializedDate();
	}

	long lastMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls back across the year, so in January this gives December of the year
		// before.
		c.add(Calendar.MONTH, -1);
		// The 15th at noon keeps the date well inside that month.
		return new DateSerializer(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 15, 12, 0).getSerializedDate();
	}

	long twoMonthsAgo() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -2);
		// Two months back, so January gives November of the year before.
		return new DateSerializer(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 15, 12, 0).getSerializedDate();
	}

	long payment(int type, long account, long category, long contact, String contactName,
			String amount, long date, String description) {
		// Builds one payment row with account, category, contact, amount as text, date and
		// description, inserted through the provider.
		ContentValues v = new ContentValues();
		v.put(Payment.TYPE, type);
		v.put(Payment.ACCOUNT_ID, account);
		v.put(Payment.CATERGORY_ID, category);
		v.put(Payment.CONTACT_ID, contact);
		v.put(Payment.CONTACT_NAME, contactName);
		v.put(Payment.AMOUNT_DECIMAL, amount);
		v.put(Payment.PAYMENT_DATE, date);
		v.put(Payment.DESCRIPTION, description);
		// Returns the new row's id, taken from the URI the insert hands back.
		return id(cr.insert(Payment.CONTENT_URI, v));
	}

	long transfer(long from, long to, String amount) {
		ContentValues v = new ContentValues();
		// Transfers fill the source and destination account columns instead of account, category
		// and contact, and are dated the 1st of this month.
		v.put(Payment.TYPE, Utils.ACCOUNT_TRANSFER);
		v.put(Payment.SOURCE_ACCOUNT_ID, from);
		v.put(Payment.DESTINATION_ACCOUNT_ID, to);
		v.put(Payment.AMOUNT_DECIMAL, amount);
		v.put(Payment.PAYMENT_DATE, thisMonth());
		return id(cr.insert(Payment.CONTENT_URI, v));
	}

	long contact(String name) {
		ContentValues v = new ContentValues();
		v.put(Contact.CONTACT_NAME, name);
		return id(cr.insert(Contact.CONTENT_URI, v));
	}

	long budget(int type, long typeId, String amount, int duration) {
		ContentValues v = new ContentValues();
		// In the tests above, type 1 is an account owner and type 2 a category, while duration 2
		// is weekly, 3 monthly and 4 yearly.
		v.put(Budget.TYPE, type);
		v.put(Budget.TYPE_ID, typeId);
		v.put(Budget.AMOUNT_DECIMAL, amount);
		v.put(Budget.DURATION, duration);
		return id(cr.insert(Budget.CONTENT_URI, v));
	}

	static long id(Uri uri) {
		// The new row id is the URI's last segment, and a non-numeric segment throws
		// NumberFormatException.
		return Long.parseLong(uri.getLastPathSegment());
	}
}
