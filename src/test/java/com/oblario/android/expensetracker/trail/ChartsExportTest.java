/*
 * Drives the statistics screen, the export grid, the backup preference and the home-screen widget
 * under Robolectric, and checks their output against payments written straight into the content
 * provider. setUp mounts external storage and records the first category, then seed and pay insert
 * the rows the tests read back. Each UI step goes through click or idle, so work posted to the
 * main looper has run before an assertion. Charts are checked through the extras of the Intent
 * that starts ShowChart, exports through the files under the external storage folder, and the
 * widget through the views the widget manager shadow holds.
 */
package com.oblario.android.expensetracker.trail;

import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.add.AddAccount;
import com.oblario.android.expensetracker.trail.charts.ShowChart;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DBExportImport;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Statistics charts, the CSV/HTML export, the database backup and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsExportTest {

	private Context ctx;
	/**
	 * Id and name of the first row the category query returns. pay files every payment under this
	 * category, so each category chart expects exactly one entry with this name.
	 */
	private long categoryId;
	private String categoryName;
	/**
	 * Taken when the test instance is built. JUnit builds one instance per test, so all dates
	 * within a test fall in the same month.
	 */
	private final Calendar today = Calendar.getInstance();

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The backup test shows that a removed state gives the no_sd_card toast instead of a file;
		// mounting here lets export and backup write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Cursor c = ctx.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, null);
		c.moveToFirst();
		// Columns 0 and 1 of CategoryList.PROJECTION are read as the id and the name.
		categoryId = c.getLong(0);
		categoryName = c.getString(1);
		c.close();
	}

	/** This month: revenue 100, expenditure 40, a transfer of 25; last year: expenditure 7. */
	private void seed() {
		// All rows sit on day 1 at 12:00. The year-old debit separates this month's figures from
		// all-time ones: the export's expenditure total is 40 + 7 = 47 and the widget balance is
		// 100 − 40 − 7 = 53.
		int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH);
		pay(Utils.CREDIT, "100", new DateSerializer(y, m, 1, 12, 0).getSerializedDate());
		pay(Utils.DEBIT, "40", new DateSerializer(y, m, 1, 12, 0).getSerializedDate());
		pay(Utils.DEBIT, "7", new DateSerializer(y - 1, m, 1, 12, 0).getSerializedDate());
		ContentValues v = new ContentValues();
		// The transfer goes from account 1 to account 2 without a category. The expected figures
		// (100 revenue, 47 expenditure) show that neither the charts nor the export totals count
		// it.
		v.put(Payment.TYPE, Utils.ACCOUNT_TRANSFER);
		v.put(Payment.SOURCE_ACCOUNT_ID, 1);
		v.put(Payment.DESTINATION_ACCOUNT_ID, 2);
		v.put(Payment.AMOUNT_DECIMAL, "25");
		v.put(Payment.PAYMENT_DATE, new DateSerializer(y, m, 1, 12, 0).getSerializedDate());
		ctx.getContentResolver().insert(Payment.CONTENT_URI, v);
	}

	private void pay(int type, String amount, long date) {
		ContentValues v = new ContentValues();
		v.put(Payment.TYPE, type);
		// Every payment goes to account 1, which the widget test later deletes to clear them all.
		v.put(Payment.ACCOUNT_ID, 1);
		v.put(Payment.CATERGORY_ID, categoryId);
		v.put(Payment.AMOUNT_DECIMAL, amount);
		v.put(Payment.PAYMENT_DATE, date);
		ctx.getContentResolver().insert(Payment.CONTENT_URI, v);
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as posted UI work and dialog callbacks,
		// so results are in place before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	private String money(String amount) {
		return Preferences.getFormattedCurrency(ctx, amount);
	}

	/** Starts the launcher and picks the side menu entry at that position. */
	private MainActivity menuEntry(int position) {
		// setup() takes the activity through create, start and resume, so the menu fragment exists
		// before its list is clicked.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuFragment menu = (MenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu.getListView().performItemClick(null, position, position);
		idle();
		return a;
	}

	private Intent chart(MainActivity a, int radioId) {
		// A chart-type radio button must be checked before go. Without one, go only shows the
		// no_stats_type toast, as noDataGivesMessagesInsteadOfChartOrFile checks.
		click(a.findViewById(radioId));
		click(a.findViewById(R.id.go));
		// The next started activity is taken off the shadow's queue, so each call returns the
		// intent of its own go click.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowChart.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The start date is moved to day 1 of this month, so the year-old debit falls outside and the
	 * income/expense chart holds only 100 and 40. Each chart entry is a label and an amount joined
	 * by a line break. The monthly charts are expected to hold one entry per month from January to
	 * the current one, with this month's figure last.
	 */
	@Test
	public void statisticsShowsFiveChartsOverTheDates() {
		seed();
		MainActivity a = menuEntry(12);
		click(a.findViewById(R.id.start_date));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

		Intent ie = chart(a, R.id.income_expense);
		assertEquals(ctx.getString(R.string.revenue_expenditure), ie.getStringExtra("title"));
		assertEquals(Arrays.asList("Income \n100.0", "Expense\n40.0"), ie.getStringArrayListExtra("chart_data"));
		List<String> monthly = chart(a, R.id.monthly_expense).getStringArrayListExtra("chart_data");
		assertEquals(today.get(Calendar.MONTH) + 1, monthly.size());
		assertEquals(Utils.getMonthShortName(today.get(Calendar.MONTH), ctx) + "\n40.0", monthly.get(monthly.size() - 1));
		monthly = chart(a, R.id.monthly_revenue).getStringArrayListExtra("chart_data");
		assertEquals(Utils.getMonthShortName(today.get(Calendar.MONTH), ctx) + "\n100.0", monthly.get(monthly.size() - 1));
		assertEquals(Arrays.asList(categoryName + "\n100.0"), chart(a, R.id.income_category).getStringArrayListExtra("chart_data"));
		assertEquals(Arrays.asList(categoryName + "\n40.0"), chart(a, R.id.expense_category).getStringArrayListExtra("chart_data"));

		// ShowChart draws a label, an amount and a proportional bar per entry.
		ShowChart show = Robolectric.buildActivity(ShowChart.class, ie).setup().get();
		assertEquals(ctx.getString(R.string.revenue_expenditure), text(show.getWindow().getDecorView(), R.id.title));
		// Each entry adds three children: the label, the formatted amount and a bar container. Two
		// entries therefore give 6, at indices 0–2 and 3–5.
		LinearLayout bars = (LinearLayout) show.findViewById(R.id.chart_bars);
		assertEquals(6, bars.getChildCount());
		assertEquals("Income", ((TextView) bars.getChildAt(0)).getText().toString());
		assertEquals(money("100.0"), ((TextView) bars.getChildAt(1)).getText().toString());
		assertEquals("Expense", ((TextView) bars.getChildAt(3)).getText().toString());
		assertEquals(money("40.0"), ((TextView) bars.getChildAt(4)).getText().toString());
		View income = ((LinearLayout) bars.getChildAt(2)).getChildAt(0);
		View expense = ((LinearLayout) bars.getChildAt(5)).getChildAt(0);
		// Each bar weight is the entry's amount over the largest amount: 100 / 100 = 1 for income
		// and 40 / 100 = 0.4 for expense.
		assertEquals(1f, ((LinearLayout.LayoutParams) income.getLayoutParams()).weight, 0.001f);
		assertEquals(0.4f, ((LinearLayout.LayoutParams) expense.getLayoutParams()).weight, 0.001f);
	}

	/**
	 * Runs on an empty payment table. Pressing go without a chart type, and then with one, each
	 * gives its own toast and starts no activity. The first export grid item gives the
	 * empty_file_content toast and leaves no CSV file behind.
	 */
	@Test
	public void noDataGivesMessagesInsteadOfChartOrFile() {
		MainActivity a = menuEntry(12);
		click(a.findViewById(R.id.go));
		assertEquals(ctx.getString(R.string.no_stats_type), ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.income_expense));
		click(a.findViewById(R.id.go));
		assertEquals(ctx.getString(R.string.stats_no_data), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		a = menuEntry(14);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		assertEquals(ctx.getString(R.string.empty_file_content), ShadowToast.getTextOfLatestToast());
		assertTrue(!exportFile(".csv").exists());
	}

	/**
	 * Path of an export: the DBExportImport.APP_NAME folder under external storage, with a file
	 * named after the app_name string plus the extension.
	 */
	private File exportFile(String extension) {
		return new File(new File(Environment.getExternalStorageDirectory(), DBExportImport.APP_NAME),
				ctx.getString(R.string.app_name) + extension);
	}

	/**
	 * Grid item 0 writes CSV and item 1 writes HTML. From the four seeded rows the CSV holds 7
	 * lines: a header, four payment rows, then the revenue total at index 5 and the expenditure
	 * total at index 6, each quoted. Expenditure is 40 + 7 = 47, and the 25 transfer adds to
	 * neither total. In the HTML, split("<tr").length − 1 counts the row tags: five, one more than
	 * the four payments.
	 */
	@Test
	public void exportWritesCsvAndHtmlWithRowsAndTotals() throws Exception {
		seed();
		MainActivity a = menuEntry(14);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		List<String> csv = Files.readAllLines(exportFile(".csv").toPath());
		assertEquals(7, csv.size());
		assertTrue(csv.get(0).startsWith(ctx.getString(R.string.accounts) + ",PaymentType,"));
		assertEquals(ctx.getString(R.string.total_revenue) + ",\"" + money("100.0") + "\"", csv.get(5));
		assertEquals(ctx.getString(R.string.total_expenditure) + ",\"" + money("47.0") + "\"", csv.get(6));
		assertEquals(ctx.getString(R.string.file_saved, exportFile(".csv").getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		grid.performItemClick(null, 1, 1);
		String html = new String(Files.readAllBytes(exportFile(".html").toPath()), "UTF-8");
		assertEquals(5, html.split("<tr").length - 1);
		assertTrue(html.contains(ctx.getString(R.string.total_revenue) + " : <b> " + money("100.0") + "</b>"));
		assertTrue(html.contains(ctx.getString(R.string.total_expenditure) + " : <b>" + money("47.0") + "</b>"));
	}

	/**
	 * Inserts one debit with a comma in the contact, and quotes plus a line break in the
	 * description. The expected CSV wraps such a field in quotes and doubles each inner quote, so
	 * Lunch "at noon" becomes "Lunch ""at noon""". The line break stays inside the quotes.
	 */
	@Test
	public void csvKeepsACommaQuoteOrLineBreakInItsField() throws Exception {
		ContentValues v = new ContentValues();
		v.put(Payment.TYPE, Utils.DEBIT);
		v.put(Payment.ACCOUNT_ID, 1);
		v.put(Payment.AMOUNT_DECIMAL, "12");
		v.put(Payment.CONTACT_NAME, "Smith, John");
		v.put(Payment.DESCRIPTION, "Lunch \"at noon\"\nand tea");
		ctx.getContentResolver().insert(Payment.CONTENT_URI, v);
		MainActivity a = menuEntry(14);
		((AdapterView<?>) a.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		String csv = new String(Files.readAllBytes(exportFile(".csv").toPath()), "UTF-8");
		assertTrue(csv.contains(",\"Smith, John\","));
		assertTrue(csv.contains(",\"Lunch \"\"at noon\"\"\nand tea\"\n"));
	}

	/** Clicks the preference with that key through the PreferenceActivity's list. */
	private void clickPreference(Preferences p, int key) {
		// List positions follow the root adapter's flattened items. The loop therefore finds the
		// index where this very Preference object stands (compared by identity) and clicks that
		// row. If the key is not on the screen, nothing is clicked and the following toast
		// assertion fails.
		PreferenceScreen screen = p.getPreferenceScreen();
		Preference pref = p.findPreference(ctx.getString(key));
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) {
				p.getListView().performItemClick(null, i, i);
			}
		}
		idle();
	}

	/**
	 * With storage mounted, backup writes a database file; opened read-only, its
	 * DBExportImport.DATABASE_TABLE holds the four rows seed inserted. With storage removed, the
	 * same click gives no_sd_card. Restore only shows restore_message and opens no dialog.
	 */
	@Test
	public void backupCopiesTheDatabaseAndRestoreOnlyShowsItsMessage() throws Exception {
		seed();
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		idle();
		clickPreference(p, R.string.preference_backup);
		assertEquals(ctx.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
		// DBExportImport fixes its folder when the class loads, so the test reads its own field.
		Field field = DBExportImport.class.getDeclaredField("IMPORT_FILE");
		// The field is private, so reflection opens it; it is static, hence get(null).
		field.setAccessible(true);
		File backup = (File) field.get(null);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT count(*) FROM " + DBExportImport.DATABASE_TABLE, null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		db.close();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickPreference(p, R.string.preference_backup);
		assertEquals(ctx.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());

		clickPreference(p, R.string.preference_restore);
		assertEquals(ctx.getString(R.string.restore_message), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * The home screen applies an update by provider to each of its widgets; Robolectric's
	 * manager only takes updates by widget id, so this passes the one on to the other.
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManagerByProvider extends ShadowAppWidgetManager {
		/**
		 * Each widget id registered for the provider receives the same RemoteViews; with no widget
		 * registered, nothing is updated.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			for (int id : getAppWidgetIds(provider)) {
				updateAppWidget(id, views);
			}
		}
	}

	/**
	 * createWidget makes the provider draw this month's figures: revenue 100, expenditure 40, and
	 * balance 53 = 100 − 40 − 7. The balance thus takes in the year-old debit, while the transfer
	 * changes none of the three. A 10 debit on the month's last day then gives expenditure 50 and
	 * balance 43 after updateWidget. Deleting account 1 through AddAccount brings all three
	 * figures to 0.0 with no further updateWidget call from the test.
	 */
	@Test
	@Config(shadows = ShadowWidgetManagerByProvider.class)
	public void widgetShowsMonthFiguresAndRefreshes() {
		seed();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		assertEquals(money("100.0"), text(widgets.getViewFor(id), R.id.revenue_amount));
		assertEquals(money("40.0"), text(widgets.getViewFor(id), R.id.expenditure_amount));
		assertEquals(money("53.0"), text(widgets.getViewFor(id), R.id.balance_amount));

		// the month runs to the last minute of its last day
		pay(Utils.DEBIT, "10", new DateSerializer(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.getActualMaximum(Calendar.DAY_OF_MONTH), 12, 0).getSerializedDate());
		// idle lets any posted part of the widget update run before the views are read.
		a.updateWidget();
		idle();
		assertEquals(money("50.0"), text(widgets.getViewFor(id), R.id.expenditure_amount));
		assertEquals(money("43.0"), text(widgets.getViewFor(id), R.id.balance_amount));

		// Deleting account 1 deletes its payments too.
		AddAccount edit = Robolectric.buildActivity(AddAccount.class,
				new Intent(ctx, AddAccount.class).putExtra("_id", "1")).setup().get();
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		// The delete menu item asks for confirmation in a dialog, whose yes button has the id
		// bmessageDialogYes.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes));
		assertEquals(money("0.0"), text(widgets.getViewFor(id), R.id.revenue_amount));
		assertEquals(money("0.0"), text(widgets.getViewFor(id), R.id.expenditure_amount));
		assertEquals(money("0.0"), text(widgets.getViewFor(id), R.id.balance_amount));
	}
}
