/*
 * Robolectric tests that build MainActivity with `setup()` and then drain the main looper, so
 * fragments and other posted work are in place before anything is checked. Each test seeds its own
 * data through the content provider or the preferences. It then drives the launcher through its
 * password dialog, side menu, options menu, quick-add popup and shortcut extras, and checks which
 * fragment ends up in `content_frame` or which activity intent was started. One test also builds a
 * version-1 database by hand and checks that the app opens it with its rows kept.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddCategory;
import com.oblario.android.expensetracker.trail.add.AddContact;
import com.oblario.android.expensetracker.trail.add.AddNotes;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, its password prompt, side menu, options menu, quick-add popup and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The Robolectric application; inserts, queries, preferences and resource strings in every
	 * test go through it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * `setup()` takes the activity through create, start and resume, but work posted to the main
	 * looper has not run yet. Draining it here lets callers read `content_frame` right away.
	 */
	private MainActivity start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		MainActivity activity = controller.setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs every task now queued on the main looper, such as fragment commits and clicks that post
	 * their work. Tests call it after any action whose result they read next.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Null while no fragment has been placed, which is how the password tests tell that the app is
	 * still locked.
	 */
	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Throws if the id is missing or the view is not a TextView, so a renamed layout id fails
	 * loudly here.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Every payment goes to account 1 under the contact "Shop". `type` is `Utils.CREDIT` or
	 * `Utils.DEBIT`, and `date` is a serialized date from DateSerializer.
	 */
	private void addPayment(int type, double amount, long date) {
		ContentValues values = new ContentValues();
		values.put(Payment.TYPE, type);
		values.put(Payment.AMOUNT_DECIMAL, amount);
		values.put(Payment.ACCOUNT_ID, 1);
		values.put(Payment.CONTACT_NAME, "Shop");
		values.put(Payment.PAYMENT_DATE, date);
		context.getContentResolver().insert(Payment.CONTENT_URI, values);
	}

	@Test
	public void homeShowsMonthFiguresRecentTransactionsAndCategories() {
		// Two payments fall in the current month and one lies far in the past, so the month
		// figures and the balance cover different sets of rows.
		long now = new DateSerializer().getSerializedDate();
		addPayment(Utils.CREDIT, 100, now);
		addPayment(Utils.DEBIT, 30, now);
		addPayment(Utils.DEBIT, 5, new DateSerializer(2001, 0, 1, 0, 0).getSerializedDate());

		MainActivity activity = start(new Intent());
		View home = content(activity).getView();

		assertTrue(content(activity) instanceof Overview);
		// Only this month counts: revenue is 100 and expenditure is 30, and the 5 from 2001 is
		// left out.
		assertEquals(Preferences.getFormattedCurrency(context, "100.0"), text(home, R.id.month_revenue_amount));
		assertEquals(Preferences.getFormattedCurrency(context, "30.0"), text(home, R.id.month_expenditure_amount));
		// The balance counts every payment: 100 - 30 - 5 = 65.
		assertEquals(Preferences.getFormattedCurrency(context, "65.0"), text(home, R.id.balance_amount));
		// All three payments are listed as recent, including the old one.
		assertEquals(3, ((LinearLayout) home.findViewById(R.id.recent_layout)).getChildCount());
		// One row under expenses although there are two debits, and one under income for the
		// single credit.
		assertEquals(1, ((LinearLayout) home.findViewById(R.id.expensesList)).getChildCount());
		assertEquals(1, ((LinearLayout) home.findViewById(R.id.incomeList)).getChildCount());
		// no ad loads here, so the banner stays hidden
		assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
		// the home screen closes its own cursors and leaves the activity none to requery
		assertTrue(shadowOf(activity).getManagedCursors().isEmpty());
	}

	@Test
	public void flingsUpAndDownAreSwipes() {
		// A fling from y=400 up to y=100 with negative y velocity must count as up, and 100 to 400
		// with positive velocity as down. Each gesture gets its own detector so that flags set by
		// one cannot satisfy the other's check.
		MyGestureDetector up = new MyGestureDetector();
		up.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 120, 100, 0), 0, -2000);
		MyGestureDetector down = new MyGestureDetector();
		down.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 80, 400, 0), 0, 2000);
		assertTrue(up.isUpSwipe && !up.isDownSwipe && down.isDownSwipe && !down.isUpSwipe);
	}

	@Test
	public void aVersionOneDatabaseOpensWithItsAccountsKept() throws Exception {
		// Version 1 held the eight tables; an account of its own stands in for its rows.
		File file = context.getDatabasePath(DBProvider.getDBName());
		// The database folder may not exist before the app has opened any database.
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Reads DBProvider's private static SQL array through reflection, so the hand-built file
		// gets exactly the tables those statements create.
		Field statements = DBProvider.class.getDeclaredField("statements");
		statements.setAccessible(true);
		for (String sql : (String[]) statements.get(null)) {
			v1.execSQL(sql);
		}
		v1.execSQL("INSERT INTO accounts (" + Account.ACCOUNT_NAME + ") VALUES ('Savings')");
		// Marks the file as version 1, so the provider's first open starts from that version.
		v1.setVersion(1);
		// Closed before the app starts, so the provider is the only one holding the file.
		v1.close();

		assertTrue(content(start(new Intent())) instanceof Overview);
		Cursor accounts = context.getContentResolver().query(Account.CONTENT_URI,
				new String[] { Account.ACCOUNT_NAME }, null, null, null);
		// Exactly one account afterwards: the hand-inserted row kept its name, and no extra
		// account appeared.
		assertEquals(1, accounts.getCount());
		accounts.moveToFirst();
		assertEquals("Savings", accounts.getString(0));
		accounts.close();
	}

	/**
	 * Fails the test unless the latest dialog exists and is on screen, i.e. the prompt is still
	 * blocking the app.
	 */
	private Dialog passwordPrompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Types into the password field and presses the dialog's yes button, then drains the looper so
	 * that a right password has its fragment committed.
	 */
	private void enter(Dialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.passwordtext)).setText(password);
		dialog.findViewById(R.id.bmessageDialogYes).performClick();
		idle();
	}

	@Test
	public void passwordOpensTheAppOnlyWhenRight() {
		Preferences.savePassword(context, "1234");
		Preferences.savePasswordHint(context, "digits");
		MainActivity activity = start(new Intent());
		// With a saved password, no screen is placed until the prompt is answered.
		assertNull(content(activity));

		// A wrong password leaves a prompt showing whose message reads `incorrect_password`, and
		// shows the saved hint in a toast as "<hint> : digits".
		enter(passwordPrompt(), "0000");
		Dialog again = passwordPrompt();
		assertEquals(context.getString(R.string.incorrect_password), text(again.getWindow().getDecorView(), R.id.tvmessagedialogtext));
		assertEquals(context.getString(R.string.hint) + " : digits", ShadowToast.getTextOfLatestToast());
		assertNull(content(activity));

		enter(again, "1234");
		// The right password places the home screen.
		assertTrue(content(activity) instanceof Overview);

		// with a password the options menu offers lock, which closes the app
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_lock).isVisible());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_lock));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAtThePasswordPromptLeaves() {
		Preferences.savePassword(context, "1234");
		MainActivity activity = start(new Intent());
		// Back pressed on the prompt finishes the activity instead of only dismissing the dialog.
		passwordPrompt().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sideMenuShowsEachScreen() {
		MainActivity activity = start(new Intent());
		// The index in this array is the side-menu position. Positions 2 and 3 both open
		// PaymentsList, first for credits and then for debits.
		Class<?>[] screens = { Overview.class, AccountsList.class, PaymentsList.class, PaymentsList.class,
				BudgetListTab.class, ReminderList.class, UncategorizedList.class, TemplateList.class, Search.class,
				ContactsList.class, CategoryList.class, Tools.class, Statistics.class, NotesList.class, Export.class };
		ListView menu = (ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		// The menu icon opens the side menu.
		activity.findViewById(R.id.menu_icon).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_frame).getVisibility());
		for (int position = 0; position < screens.length; position++) {
			// Choosing an entry hides the menu (checked below), so it is shown again before each
			// click.
			activity.showMenu();
			menu.performItemClick(menu.getChildAt(position), position, position);
			idle();
			assertEquals(screens[position], content(activity).getClass());
			assertEquals(View.GONE, activity.findViewById(R.id.menu_frame).getVisibility());
			if (position == 2 || position == 3) {
				// The payment type is passed to the fragment as a string, e.g. "" +
				// `Utils.CREDIT`.
				assertEquals((position == 2 ? Utils.CREDIT : Utils.DEBIT) + "", content(activity).getArguments().getString(Utils.PAYMENT_TYPE_KEY));
			}
		}
		// Position 15 lies past the fragment entries and starts the Preferences activity instead
		// of swapping the screen. A null view is enough for that entry.
		menu.performItemClick(null, 15, 15);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsMenuStartsEachChoice() {
		// `getNextStartedActivity()` removes the intent it returns, so each call sees only what
		// the selection just before it started.
		MainActivity activity = start(new Intent());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addrevenue));
		Intent revenue = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddPayment.class.getName(), revenue.getComponent().getClassName());
		assertEquals(Utils.CREDIT + "", revenue.getStringExtra(Utils.PAYMENT_TYPE_KEY));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addexpenditure));
		assertEquals(Utils.DEBIT + "", shadowOf(activity).getNextStartedActivity().getStringExtra(Utils.PAYMENT_TYPE_KEY));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		// About starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		// Search swaps the fragment rather than starting an activity, so the looper must run
		// before the check.
		idle();
		assertTrue(content(activity) instanceof Search);

		// lock is offered only with a password
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		// With no password saved, the lock item is hidden.
		assertFalse(menu.findItem(R.id.menu_lock).isVisible());
	}

	@Test
	public void quickAddPopupStartsEachEditor() {
		MainActivity activity = start(new Intent());
		// The index in this array is the child position in the popup's layout. Positions 1 and 2
		// both start AddPayment, first for a credit and then for a debit.
		Class<?>[] editors = { AccountTransfer.class, AddPayment.class, AddPayment.class, AddContact.class,
				AddCategory.class, AddNotes.class };
		for (int position = 0; position < editors.length; position++) {
			// The popup is opened again on every pass because tapping an entry closes it.
			content(activity).getView().findViewById(R.id.add).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			((ViewGroup) popup.getContentView()).getChildAt(position).performClick();
			assertFalse(popup.isShowing());
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(editors[position].getName(), started.getComponent().getClassName());
			if (position == 1 || position == 2) {
				assertEquals((position == 1 ? Utils.CREDIT : Utils.DEBIT) + "", started.getStringExtra(Utils.PAYMENT_TYPE_KEY));
			}
		}
	}

	@Test
	public void shortcutExtrasOpenTheirScreen() {
		// Shortcut item names are matched against the localized strings, so the test builds them
		// from the same resources.
		String[] items = { context.getString(R.string.revenue), context.getString(R.string.expenditure),
				context.getString(R.string.tools), context.getString(R.string.notes) };
		Class<?>[] screens = { PaymentsList.class, PaymentsList.class, Tools.class, NotesList.class };
		for (int i = 0; i < items.length; i++) {
			Intent intent = new Intent().putExtra(Utils.SHORTCUT_SOURCE_NAME, Utils.SHORTCUT_SOURCE_VALUE)
					.putExtra(Utils.SHORTCUT_ITEM_NAME, items[i]);
			MainActivity activity = start(intent);
			Fragment shown = content(activity);
			assertEquals(screens[i], shown.getClass());
			if (i < 2) {
				assertEquals((i == 0 ? Utils.CREDIT : Utils.DEBIT) + "", shown.getArguments().getString(Utils.PAYMENT_TYPE_KEY));
			}
			// The item extra is removed from the activity's intent once it has been handled.
			assertFalse(activity.getIntent().hasExtra(Utils.SHORTCUT_ITEM_NAME));
		}
	}
}
