/*
 * Robolectric tests that drive the Tools screen's grid into each calculator, the currency
 * converter, the ATM and bank finder, and the help screen, and check what each screen shows or
 * hands on. Each test starts a tool through openTool or builds the screen directly, then feeds it
 * input through type, select and press. It reads the result from a view, a toast, a dialog, the
 * result intent or the next started intent. A local RateServer on a free loopback port answers the
 * converter, reached through the currency.rate.host system property set before each test and
 * cleared after it.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.stubs.RateServer;
import com.oblario.android.expensetracker.trail.tools.CurrencyConverter;
import com.oblario.android.expensetracker.trail.tools.calc.Calculator;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools of the Tools screen and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Rate server for the current test, started fresh by startRates and stopped by stopRates.
	 */
	RateServer rates;

	@Before
	public void startRates() throws Exception {
		// Port 0 lets the OS pick a free port, so parallel or repeated runs do not clash.
		rates = RateServer.start(0);
		System.setProperty("currency.rate.host", rates.getHost());
		// The converter's AsyncTask runs in place; its result waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopRates() {
		rates.stop();
		// Some tests point the property at another host; clearing it here keeps that from leaking
		// into the next test.
		System.clearProperty("currency.rate.host");
	}

	/** Launcher, Tools screen, a tap on the grid cell: the intent the cell starts. */
	private Intent openTool(int position) {
		// setup() runs create, start and resume, so the main screen is live before its content is
		// switched.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new Tools());
		// The fragment switch only takes effect once the main looper runs, and without it the grid
		// view below would not be found yet.
		idle();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// Going by the tests, positions 0 to 7 open the calculator, tip, interest, tax, EMI,
		// currency converter, ATM finder and bank finder. The position doubles as the item id.
		grid.performItemClick(null, position, position);
		// Returns null if the click started nothing, and taking the intent removes it from the
		// shadow's queue.
		return shadowOf(main).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the intent names. */
	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) {
		try {
			// The screen class is loaded by the name in the intent's component. A name that does
			// not resolve fails the test as an AssertionError rather than a checked exception.
			return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper, including AsyncTask results, which land there
		// because the executor runs tasks in place.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
		// All clicks go through before the looper runs once, so work posted by earlier clicks runs
		// after the later clicks.
		idle();
	}

	/**
	 * The text is set without running the looper, so nothing reacts to it until the next press.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void convert(Activity cc, String amount, String from, String to) {
		type(cc, R.id.fromValue, amount);
		select(cc, R.id.from, from);
		select(cc, R.id.to, to);
		// The amount and both currencies must be set before the convert click, since the press
		// runs the request and delivers its result.
		press(cc, R.id.convert);
	}

	private static void select(Activity a, int id, String item) {
		Spinner spinner = (Spinner) a.findViewById(id);
		// Every item is checked, so with duplicate labels the last match wins. A label not in the
		// list leaves the selection unchanged without failing.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
			}
		}
	}

	@Test
	public void calculatorWorksOutOperationsInTurn() {
		Activity calc = start(Calculator.class, openTool(0));
		press(calc, R.id.digit_1, R.id.digit_2, R.id.plus, R.id.digit_3, R.id.multiply,
				R.id.digit_2, R.id.minus, R.id.digit_1, R.id.point, R.id.digit_5, R.id.divide,
				R.id.digit_4, R.id.equals);
		// The keys are worked left to right with no operator precedence: 12+3=15, ×2=30,
		// −1.5=28.5, ÷4=7.125.
		assertEquals("7.125", text(calc, R.id.display));
		press(calc, R.id.clear);
		assertEquals("0", text(calc, R.id.display));
	}

	@Test
	public void calculatorReturnsItsResultToATransferAfterACurrencyConversion() {
		AccountTransfer transfer = start(AccountTransfer.class, new Intent());
		press(transfer, R.id.amount_icon);
		IntentForResult toCalc = shadowOf(transfer).getNextStartedActivityForResult();
		// Request code the transfer screen uses to start the calculator, checked again when its
		// result comes back.
		assertEquals(1888, toCalc.requestCode);
		Calculator calc = start(Calculator.class, toCalc.intent);

		press(calc, R.id.convert);
		IntentForResult toConverter = shadowOf(calc).getNextStartedActivityForResult();
		CurrencyConverter cc = start(CurrencyConverter.class, toConverter.intent);
		convert(cc, "10", "US Dollar [USD]", "Japanese Yen [JPY]");
		// The converter finishes with this result code, which the calculator is expected to
		// accept.
		assertEquals(1891, shadowOf(cc).getResultCode());
		// Feeds the converter's result intent into the calculator as if the converter had
		// returned.
		shadowOf(calc).receiveResult(toConverter.intent, 1891, shadowOf(cc).getResultIntent());
		// The server's rate for USD to JPY is 150/1.00 = 150.0000, so 10 USD shows as 1500.0.
		assertEquals("1500.0", text(calc, R.id.display));

		// 1500.0 + 5.5 = 1505.5, and the use key returns it to the caller and closes the
		// calculator.
		press(calc, R.id.plus, R.id.digit_5, R.id.point, R.id.digit_5, R.id.use);
		assertEquals(1889, shadowOf(calc).getResultCode());
		assertTrue(calc.isFinishing());
		shadowOf(transfer).receiveResult(toCalc.intent, 1889, shadowOf(calc).getResultIntent());
		assertEquals("1505.5", text(transfer, R.id.amount));
	}

	@Test
	public void tipAndTaxCalculatorsShowTheirFigures() {
		Activity tip = open(openTool(1));
		type(tip, R.id.bill, "100");
		type(tip, R.id.tip_percent, "15");
		type(tip, R.id.people, "2");
		press(tip, R.id.calculate);
		// 15% of 100 is 15.00, 115.00 in all, and 115 over 2 people is 57.50.
		assertEquals("Tip : 15.00\nTotal Amount : 115.00\nPer Person : 57.50", text(tip, R.id.result));

		Activity tax = open(openTool(3));
		type(tax, R.id.amount, "200");
		type(tax, R.id.tax_percent, "18");
		press(tax, R.id.calculate);
		// 18% of 200 is 36.00, giving 236.00.
		assertEquals("Tax : 36.00\nTotal Amount : 236.00", text(tax, R.id.result));
	}

	@Test
	public void interestAndEmiHandTheirTotalToAddPayment() {
		Activity interest = open(openTool(2));
		type(interest, R.id.amount, "1200");
		type(interest, R.id.interest, "12");
		type(interest, R.id.months, "12");
		press(interest, R.id.calculate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Simple interest: 1200 × 12% over 12 months adds 144, so 1344 in all, or 1344/12 = 112 a
		// month.
		assertEquals("Monthly Payment : 112\nTotal Amount : 1344",
				((TextView) dialog.findViewById(R.id.tvmessagedialogtext)).getText().toString());
		// Clicking yes hands the total to AddPayment as a debit, with the amount as a string.
		dialog.findViewById(R.id.bmessageDialogYes).performClick();
		Intent payment = shadowOf(interest).getNextStartedActivity();
		assertEquals(AddPayment.class.getName(), payment.getComponent().getClassName());
		assertEquals(String.valueOf(Utils.DEBIT), payment.getStringExtra(Utils.PAYMENT_TYPE_KEY));
		assertEquals("1344.0", payment.getStringExtra(Payment.AMOUNT_DECIMAL));

		Activity emi = open(openTool(4));
		type(emi, R.id.amount, "100000");
		type(emi, R.id.interest, "12");
		type(emi, R.id.months, "12");
		press(emi, R.id.calculate);
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
		payment = shadowOf(emi).getNextStartedActivity();
		assertEquals(AddPayment.class.getName(), payment.getComponent().getClassName());
		// 100000 at 1% a month over 12 months gives a payment near 8884.88, which is about
		// 106618.55 in all. The tolerance absorbs rounding of the decimal string.
		assertEquals(106618.55, Double.parseDouble(payment.getStringExtra(Payment.AMOUNT_DECIMAL)), 0.005);
	}

	@Test
	public void compoundInterestMatchesEmi() {
		Activity interest = open(openTool(2));
		select(interest, R.id.interest_type, string(R.string.compound_interest));
		type(interest, R.id.amount, "250000");
		type(interest, R.id.interest, "8.5");
		type(interest, R.id.months, "60");
		press(interest, R.id.calculate);
		// 250000 at 8.5% a year over 60 months: the compound choice is expected to give the same
		// 5129.13 a month as an EMI, which is 307747.97 over 60 payments.
		assertEquals("Monthly Payment : 5129.13\nTotal Amount : 307747.97",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvmessagedialogtext)).getText().toString());
	}

	@Test
	public void interestAndEmiAtAZeroRateSplitTheAmountEvenly() {
		Activity interest = open(openTool(2));
		select(interest, R.id.interest_type, string(R.string.compound_interest));
		type(interest, R.id.amount, "1200");
		type(interest, R.id.interest, "0");
		type(interest, R.id.months, "12");
		press(interest, R.id.calculate);
		// At a 0 rate, 1200 over 12 months must come out as 100 a month with nothing added.
		assertEquals("Monthly Payment : 100\nTotal Amount : 1200",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvmessagedialogtext)).getText().toString());

		Activity emi = open(openTool(4));
		type(emi, R.id.amount, "1200");
		type(emi, R.id.interest, "0");
		type(emi, R.id.months, "12");
		press(emi, R.id.calculate);
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
		// The EMI screen must give the plain 1200.0 here rather than fail on a zero rate.
		assertEquals("1200.0", shadowOf(emi).getNextStartedActivity().getStringExtra(Payment.AMOUNT_DECIMAL));
	}

	@Test
	public void calculatorsRefuseBadInput() {
		Activity calc = start(Calculator.class, openTool(0));
		// 5 ÷ 0 must be refused with a toast.
		press(calc, R.id.digit_5, R.id.divide, R.id.digit_0, R.id.equals);
		assertEquals(string(R.string.calc_divide_by_zero), ShadowToast.getTextOfLatestToast());

		Activity tip = open(openTool(1));
		// With every field empty the tip screen reports the empty amount first.
		press(tip, R.id.calculate);
		assertEquals(string(R.string.empty_amount), ShadowToast.getTextOfLatestToast());
		type(tip, R.id.bill, "100");
		type(tip, R.id.tip_percent, "-5");
		type(tip, R.id.people, "2");
		press(tip, R.id.calculate);
		assertEquals(string(R.string.invalid_tip), ShadowToast.getTextOfLatestToast());
		type(tip, R.id.tip_percent, "10");
		type(tip, R.id.people, "0");
		press(tip, R.id.calculate);
		assertEquals(string(R.string.invalid_people), ShadowToast.getTextOfLatestToast());

		Activity tax = open(openTool(3));
		type(tax, R.id.amount, "abc");
		type(tax, R.id.tax_percent, "5");
		press(tax, R.id.calculate);
		assertEquals(string(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
		type(tax, R.id.amount, "10");
		// An empty tax field is reported apart from an unreadable amount.
		type(tax, R.id.tax_percent, "");
		press(tax, R.id.calculate);
		assertEquals(string(R.string.empty_tax), ShadowToast.getTextOfLatestToast());

		Activity emi = open(openTool(4));
		type(emi, R.id.amount, "1000");
		press(emi, R.id.calculate);
		// Only the amount is filled in, so the interest field is the first empty one reported.
		assertEquals(string(R.string.empty_interest), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void currencyConverterUsesTheRateStandIn() {
		Activity cc = open(openTool(5));
		convert(cc, "100", "US Dollar [USD]", "Indian Rupee [INR]");
		assertEquals("8300.0", text(cc, R.id.toValue));
		assertEquals("1 USD = 83.0 INR", text(cc, R.id.intialValue));
	}

	@Test
	public void currencyConverterWithoutNetworkOrAnswerShowsNoResult() throws Exception {
		// A connection but no answer: nothing listens at the rate host.
		ServerSocket socket = new ServerSocket(0);
		// Binding to port 0 finds a free port. Closing the socket next leaves nothing listening
		// there, so the connection is refused.
		System.setProperty("currency.rate.host", "http://127.0.0.1:" + socket.getLocalPort());
		socket.close();
		Activity cc = open(openTool(5));
		convert(cc, "100", "US Dollar [USD]", "Euro [EUR]");
		assertEquals(string(R.string.no_currency_result), ShadowToast.getTextOfLatestToast());
		// On failure the result field stays empty and only a toast reports it.
		assertEquals("", text(cc, R.id.toValue));

		ActivityController<CurrencyConverter> offline = Robolectric.buildActivity(
				CurrencyConverter.class, openTool(5));
		// The active network is removed before setup, so the converter finds no connection from
		// its first start.
		shadowOf((ConnectivityManager) offline.get().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		convert(offline.setup().get(), "100", "US Dollar [USD]", "Euro [EUR]");
		assertEquals(string(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void currencyConverterReportsAnAnswerWithoutARate() throws Exception {
		// The service answers with an error object in place of the rate.
		HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets a 200 answer whose JSON has an error object and no query, results or
		// rate fields.
		service.createContext("/", exchange -> {
			byte[] body = "{\"error\":{\"description\":\"No definition found\"}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		System.setProperty("currency.rate.host", "http://127.0.0.1:" + service.getAddress().getPort());
		Calculator calc = start(Calculator.class, openTool(0));
		press(calc, R.id.convert);
		CurrencyConverter cc = start(CurrencyConverter.class, shadowOf(calc).getNextStartedActivityForResult().intent);
		convert(cc, "10", "US Dollar [USD]", "Euro [EUR]");
		// The request has already finished by now, since the AsyncTask ran in place and press ran
		// the looper.
		service.stop(0);
		assertEquals(string(R.string.no_currency_result), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(cc, R.id.toValue));
		// With no rate the converter stays open and does not return a result to the calculator.
		assertFalse(cc.isFinishing());
	}

	@Test
	public void atmAndBankFinderHandAMapSearchToTheMapsApp() {
		Activity atm = open(openTool(6));
		// The finder screen closes itself as soon as it has handed the search on.
		assertTrue(atm.isFinishing());
		Intent search = shadowOf(atm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		// A geo URI at 0,0 with a query asks the map app to search near the user.
		assertEquals("geo:0,0?q=atm", search.getDataString());

		Activity bank = open(openTool(7));
		assertEquals("geo:0,0?q=bank", shadowOf(bank).getNextStartedActivity().getDataString());

		// No app takes the search.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		open(openTool(6));
		assertEquals(string(R.string.no_map_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpOpensFromTheOptionsMenuAndTheFaqPreference() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		// The help menu item must start the Help screen, which shows the help title and text
		// strings.
		Activity help = open(shadowOf(main).getNextStartedActivity());
		assertEquals(Help.class, help.getClass());
		assertEquals(string(R.string.help), text(help, R.id.title));
		assertEquals(string(R.string.help_text), text(help, R.id.help_text));

		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		Preferences preferences = start(Preferences.class, shadowOf(main).getNextStartedActivity());
		@SuppressWarnings("deprecation")
		Preference faq = preferences.findPreference(string(R.string.preference_faq));
		// The FAQ preference's click listener is called directly, and it must start Help too.
		faq.getOnPreferenceClickListener().onPreferenceClick(faq);
		assertEquals(Help.class.getName(),
				shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
	}
}
