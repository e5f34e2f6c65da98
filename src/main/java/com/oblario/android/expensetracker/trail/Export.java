/*
 * Builds a screen that turns every stored payment into a CSV or HTML report and saves it to a
 * file. onCreateView inflates the layout and starts an ad load whose view stays hidden unless the
 * ad arrives; onActivityCreated then calls init, which wires the menu button, queries all payments
 * once into the shared cursor field, and fills a grid with one tile per format. A tile tap hands
 * that shared cursor to exportCSV or exportHTML. Each of these reloads account and category names
 * into id-keyed maps, walks the payments, appends revenue and expenditure totals, and passes the
 * text to Utils.SaveToFile under the app-name-based fileName that init set.
 */
package com.oblario.android.expensetracker.trail;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.GridListAdapter;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment that has no public entry point besides the lifecycle callbacks; all work starts from
 * onCreateView, onActivityCreated and the grid's click listener.
 */
public class Export extends Fragment {

	/**
	 * Kept as a field so the listener callbacks below can change its visibility after the load
	 * finishes.
	 */
	AdView mAdView;
	Context context;
	Resources resources;
	/**
	 * Base name for both export files; init overwrites the empty default with the app name before
	 * any tile can be tapped, and each export appends its own extension.
	 */
	String fileName = "";
	/**
	 * All payment rows, queried once in init and read by every later export tap; each export moves
	 * it back to its first row before reading, so repeated taps give the same report.
	 */
	Cursor cursor;
	boolean hasWhereCondition = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();

		// Inflated without a parent, so the returned view is attached by the fragment machinery
		// after this method returns.
		View layout = inflater.inflate(R.layout.main, null);

		mAdView = (AdView) layout.findViewById(R.id.adView);
		// Starts hidden so the layout shows no empty ad area while the request is in flight or if
		// it never succeeds.
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Hides the view again on failure, covering the case where an earlier load had
				// made it visible.
				mAdView.setVisibility(View.GONE);
			}
		});

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);

		return layout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because init reads getView() and getActivity(),
		// which are both available only once the view has been returned and the activity created.
		init();
	}

	protected void init() {

		View layout = getView();

		resources = getResources();

		// Every export file is named from this string, e.g. an app name of X yields X.csv or
		// X.html.
		fileName = resources.getString(R.string.app_name);

		((TextView) layout.findViewById(R.id.title))
				.setText(R.string.export);

		Button addIcon = (Button) layout.findViewById(R.id.add);
		// The shared header layout carries an add button that this screen hides.
		addIcon.setVisibility(View.GONE);

		Button menuIcon = (Button) layout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Checks for a host and its type before casting, so a tap while detached or inside
				// another activity does nothing instead of throwing.
				if (getActivity() != null
						&& getActivity() instanceof MainActivity) {
					MainActivity activity = (MainActivity) getActivity();
					activity.showMenu();
				}
			}
		});

		// Parallel lists: entry n of names and entry n of images make grid tile n, and that tile's
		// position picks the export in the click switch below, so both lists and the switch must
		// keep the same order.
		ArrayList<Integer> names = new ArrayList<Integer>();
		ArrayList<Integer> images = new ArrayList<Integer>();

		names.add(R.string.export_csv);
		names.add(R.string.export_html);
		
		images.add(R.drawable.csv_icon);
		images.add(R.drawable.html_icon);

		// Includes the source and destination account ids because transfer rows are labelled from
		// those instead of from ACCOUNT_ID.
		final String[] PAYMENT_PROJ = new String[] { "_id",
				Payment.TYPE, Payment.ACCOUNT_ID, Payment.CATERGORY_ID,
				Payment.CONTACT_ID, Payment.CONTACT_NAME,
				Payment.AMOUNT_DECIMAL, Payment.PAYMENT_MODE,
				Payment.REFERENCE_NUMBER, Payment.BILL_IMAGE,
				Payment.DESCRIPTION, Payment.STATUS, Payment.PAYMENT_DATE,
				Payment.SOURCE_ACCOUNT_ID, Payment.DESTINATION_ACCOUNT_ID };

		// A null selection asks the provider for every payment row, sorted by the payment table's
		// default order.
		String where = null;
		
		cursor = context.getContentResolver().query(Payment.CONTENT_URI,
				PAYMENT_PROJ, where, null, Payment.DEFAULT_SORT_ORDER);

		// Hands the cursor to the activity, which deactivates and requeries it across activity
		// stop and restart.
		getActivity().startManagingCursor(cursor);

		GridView gridView = (GridView) layout.findViewById(R.id.gridview);

		gridView.setAdapter(new GridListAdapter(context, names, images));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View v, int position,
					long id) {

				// Shown before the export starts; the export itself runs synchronously inside this
				// click callback on the UI thread.
				Toast.makeText(context, R.string.reading_data,
						Toast.LENGTH_LONG).show();

				// Position 0 is the CSV tile and position 1 the HTML tile, following the order of
				// the names list.
				switch (position) {
				case 0: {

					// create CSV file
					exportCSV(cursor);

					if (hasWhereCondition) {
					}

					break;
				}
				case 1: {

					// create HTML file
					exportHTML(cursor);

					if (hasWhereCondition) {
					}
					break;
				}
				case 2: {

					// create PDF file
					exportPDF(cursor);

					if (hasWhereCondition) {
					}
					break;
				}
				default:
					break;
				}
			}

		});

	}
	
	/**
	 * Writes one quoted CSV line per payment under a header line, followed by two total lines; if
	 * the cursor has no rows it shows a toast and writes no file.
	 */
	void exportCSV(Cursor cursor) {
		// Both maps are rebuilt on every export, so names edited since the previous export appear
		// in the file.
		HashMap<Long, String> accounts = new HashMap<Long, String>();

		HashMap<Long, String> categories = new HashMap<Long, String>();

		String fileContent = "";
		
		Cursor allAccountsCursor = context.getContentResolver().query(
				Account.CONTENT_URI, AccountsList.PROJECTION, null,
				null, Account.DEFAULT_SORT_ORDER);

		// The loop runs getCount() times and steps with moveToNext, so an empty result skips the
		// body entirely.
		allAccountsCursor.moveToFirst();

		for (int i = 0; i < allAccountsCursor.getCount(); i++) {
			long id = allAccountsCursor.getLong(allAccountsCursor
					.getColumnIndex("_id"));

			String accountName = allAccountsCursor
					.getString(allAccountsCursor
							.getColumnIndex(Account.ACCOUNT_NAME));

			accounts.put(id, accountName);
			allAccountsCursor.moveToNext();
		}
		
		// The accounts cursor is only needed to fill the map and is closed as soon as the map is
		// built.
		if(allAccountsCursor != null) {
			allAccountsCursor.close();
		}

		Cursor allCategoriesCursor = context.getContentResolver().query(
				Category.CONTENT_URI, CategoryList.PROJECTION, null,
				null, Category.DEFAULT_SORT_ORDER);

		allCategoriesCursor.moveToFirst();

		for (int i = 0; i < allCategoriesCursor.getCount(); i++) {
			long id = allCategoriesCursor.getLong(allCategoriesCursor
					.getColumnIndex("_id"));

			String categoryName = allCategoriesCursor
					.getString(allCategoriesCursor
							.getColumnIndex(Category.CATERGORY_NAME));

			categories.put(id, categoryName);
			allCategoriesCursor.moveToNext();
		}
		
		if(allCategoriesCursor != null) {
			allCategoriesCursor.close();
		}

		// Header labels are written unquoted and in the same ten-column order as the data lines
		// below; the payment type column label is a fixed English literal rather than a string
		// resource.
		fileContent = fileContent
				+ resources.getString(R.string.accounts) + ","
				+ "PaymentType" + ","
				+ resources.getString(R.string.category) + ","
				+ resources.getString(R.string.contact) + ","
				+ resources.getString(R.string.amount) + ","
				+ resources.getString(R.string.date) + ","
				+ resources.getString(R.string.mode) + ","
				+ resources.getString(R.string.status) + ","
				+ resources.getString(R.string.reference_no) + ","
				+ resources.getString(R.string.description) + "\n";
		
		// Running sums for the totals lines; transfer rows add to neither.
		double revenue = 0;
		double expenditure = 0;

		// With no payments the else branch shows a toast and no file is saved.
		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {

				String paymentType = "";
				
				int paymentRevenueOrExpenditure = cursor.getInt(cursor
						.getColumnIndex(Payment.TYPE));
				
				// A type matching none of the three constants leaves the column empty.
				if (paymentRevenueOrExpenditure == Utils.CREDIT) {
					paymentType = resources.getString(R.string.revenue);
				} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
					paymentType = resources.getString(R.string.expenditure);
				} else if (paymentRevenueOrExpenditure == Utils.ACCOUNT_TRANSFER) {
					paymentType = resources.getString(R.string.account_transfer);
				}
				
				long accountId = cursor.getLong(cursor
						.getColumnIndex(Payment.ACCOUNT_ID));

				// Can be null when the id has no account; quote then writes the text null in that
				// column.
				String accountName = accounts.get(accountId);
				int accountNameSpan = 1;
				
				if (paymentRevenueOrExpenditure == Utils.ACCOUNT_TRANSFER) {
					accountNameSpan = 2;
				}
				long categoryId = cursor.getLong(cursor
						.getColumnIndex(Payment.CATERGORY_ID));

				String categoryName = categories.get(categoryId);

				// A payment without a known category gets an empty column instead of null.
				if (categoryName == null) {
					categoryName = "";
				}

				String contactName = cursor.getString(cursor
						.getColumnIndex(Payment.CONTACT_NAME));

				double amount = cursor.getDouble(cursor
						.getColumnIndex(Payment.AMOUNT_DECIMAL));
				
				// amount + "" uses Double.toString, so 12.5 passes as 12.5 while 10000000.0 passes
				// as 1.0E7 into the currency formatter.
				String amountString = Preferences.getFormattedCurrency(context, amount + "");

				String paymentMode = "";
				int mode = cursor.getInt(cursor
						.getColumnIndex(Payment.PAYMENT_MODE));
				// Unknown mode values leave the mode column empty; the status chain below works
				// the same way.
				if (mode == Utils.PAYMENT_MODE_CASH) {
					paymentMode = resources.getString(R.string.cash);
				} else if (mode == Utils.PAYMENT_MODE_CREDIT_CARD) {
					paymentMode = resources.getString(R.string.credit_card);
				} else if (mode == Utils.PAYMENT_MODE_DEBIT_CARD) {
					paymentMode = resources
							.getString(R.string.debit_card);
				} else if (mode == Utils.PAYMENT_MODE_CHEQUE) {
					paymentMode = resources.getString(R.string.cheque);
				} else if (mode == Utils.PAYMENT_MODE_ELECTRONIC_TRANSFER) {
					paymentMode = resources
							.getString(R.string.online_transfer);
				}

				String paymentStatus = "";
				int status = cursor.getInt(cursor
						.getColumnIndex(Payment.STATUS));
				if (status == Utils.PAYMENT_STATUS_CLEARED) {
					paymentStatus = resources
							.getString(R.string.cleared_status);
				} else if (status == Utils.PAYMENT_STATUS_UNCLEARED) {
					paymentStatus = resources
							.getString(R.string.uncleared_status);
				} else if (status == Utils.PAYMENT_STATUS_RECONCILED) {
					paymentStatus = resources
							.getString(R.string.reconciled_status);
				} else if (status == Utils.PAYMENT_STATUS_VOID) {
					paymentStatus = resources.getString(R.string.void_status);
				}

				String refNo = cursor
						.getString(cursor
								.getColumnIndex(Payment.REFERENCE_NUMBER));

				String desc = cursor.getString(cursor
						.getColumnIndex(Payment.DESCRIPTION));

				long time = cursor.getLong(cursor
						.getColumnIndex(Payment.PAYMENT_DATE));
				
				DateSerializer dateSerializer = new DateSerializer(time);
				int year = dateSerializer.getYear();
				int month = dateSerializer.getMonth();
				int day = dateSerializer.getDay();
				// getMonth's value is shifted up by one before formatting, so 0 reaches the
				// formatter as 1.
				String dateString = Preferences.getFormattedDate(context, year, month + 1, day);
				
				// For transfers the account column names both sides, e.g. ids of Cash and Bank
				// give Cash A/C to Bank A/C, and the six per-payment detail columns are blanked;
				// an unknown id appears as null in that text.
				if (paymentRevenueOrExpenditure == Utils.ACCOUNT_TRANSFER) {
					long fid = cursor.getLong(cursor
							.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
					long tid = cursor.getLong(cursor
							.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));

					accountName = accounts.get(fid) + " A/C to "
							+ accounts.get(tid) + " A/C";
					
					categoryName = contactName = paymentMode = paymentStatus = refNo = desc = "";
				}

				// Values are joined with commas, each quoted, so a comma, quote or line break inside
				// one stays in its column.
				fileContent = fileContent
					+ quote(accountName) + ","
					+ quote(paymentType) + "," 
					+ quote(categoryName) + ","
					+ quote(contactName) + "," 
					+ quote(amountString) + ","
					+ quote(dateString) + ","
					+ quote(paymentMode) + "," 
					+ quote(paymentStatus) + "," 
					+ quote(refNo) + "," 
					+ quote(desc) + "\n";

				// Only revenue and expenditure rows are summed, using the raw double amount rather
				// than the formatted string.
				if (paymentRevenueOrExpenditure == Utils.CREDIT) {
					revenue += amount;
				} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
					expenditure += amount;
				}
				
				cursor.moveToNext();
			}

			// Each totals line has two columns: the label unquoted, then the formatted sum quoted
			// like data values.
			fileContent = fileContent
					+ resources.getString(R.string.total_revenue) + "," + quote(Preferences.getFormattedCurrency(context, revenue + ""))
					+ "\n"
					+ resources.getString(R.string.total_expenditure) + ","
					+ quote(Preferences.getFormattedCurrency(context, expenditure + "")) + "\n";

			// Saves the whole report as one string under the app-name base with a .csv extension.
			Utils.SaveToFile(context, resources, fileName + ".csv", fileContent);
			
		} else {
			Toast.makeText(context, R.string.empty_file_content,
					Toast.LENGTH_SHORT).show();
		}
		
		if(allAccountsCursor != null) {
			try
			{
				allAccountsCursor.close();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * One CSV field as RFC 4180 writes it: in double quotes, with each inner double quote doubled.
	 * A null value is written as "null".
	 */
	static String quote(String field) {
		// For example the value 5" pipe becomes "5"" pipe", and a,b becomes "a,b", which CSV
		// readers keep as a single field.
		return "\"" + String.valueOf(field).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds an HTML page with a heading, a bordered table holding one row per payment, and two
	 * totals lines, then saves it; an empty cursor produces only a toast, the same as the CSV
	 * export.
	 */
	void exportHTML(Cursor cursor) {

		HashMap<Long, String> accounts = new HashMap<Long, String>();

		HashMap<Long, String> categories = new HashMap<Long, String>();

		// The tags opened here are closed only in the non-empty branch further down, just before
		// the page is saved.
		String fileContent = "<html><body><center>";

		// Unlike the categories cursor, this one stays open through the table build and is closed
		// at the end of the method.
		Cursor allAccountsCursor = context.getContentResolver().query(
				Account.CONTENT_URI, AccountsList.PROJECTION, null,
				null, Account.DEFAULT_SORT_ORDER);

		allAccountsCursor.moveToFirst();

		for (int i = 0; i < allAccountsCursor.getCount(); i++) {
			long id = allAccountsCursor.getLong(allAccountsCursor
					.getColumnIndex("_id"));

			String accountName = allAccountsCursor
					.getString(allAccountsCursor
							.getColumnIndex(Account.ACCOUNT_NAME));

			accounts.put(id, accountName);
			allAccountsCursor.moveToNext();
		}

		Cursor allCategoriesCursor = context.getContentResolver().query(
				Category.CONTENT_URI, CategoryList.PROJECTION, null,
				null, Category.DEFAULT_SORT_ORDER);

		allCategoriesCursor.moveToFirst();

		for (int i = 0; i < allCategoriesCursor.getCount(); i++) {
			long id = allCategoriesCursor.getLong(allCategoriesCursor
					.getColumnIndex("_id"));

			String categoryName = allCategoriesCursor
					.getString(allCategoriesCursor
							.getColumnIndex(Category.CATERGORY_NAME));

			categories.put(id, categoryName);
			allCategoriesCursor.moveToNext();
		}

		if(allCategoriesCursor != null) {
			allCategoriesCursor.close();
		}

		// Page heading uses the app name string.
		fileContent = fileContent
				+ "<h1 style='color:#25a49b;'>"
				+ resources.getString(R.string.app_name) + "</h1><br/><br/>";

		fileContent = fileContent
				+ "<table style='border:1px solid #e3e3e3;border-collapse:collapse;' cellpadding='10' cellspacing='0'>";

		// The header row keeps the same ten-column order as each data row built in the loop.
		fileContent = fileContent + "<tr bgcolor='#25a49b'>";

		fileContent = fileContent
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.accounts)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ "PaymentType"
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.category)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.contact)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.amount)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.date)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.mode)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.status)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.reference_no)
				+ "</b></td>"
				+ "<td style='border:1px solid #e3e3e3;'><b>"
				+ resources.getString(R.string.description) + "</b></td>";

		fileContent = fileContent + "</tr>";

		double revenue = 0;
		double expenditure = 0;

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {

				String paymentType = "";
				
				int paymentRevenueOrExpenditure = cursor.getInt(cursor
						.getColumnIndex(Payment.TYPE));
				
				if (paymentRevenueOrExpenditure == Utils.CREDIT) {
					paymentType = resources.getString(R.string.revenue);
				} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
					paymentType = resources.getString(R.string.expenditure);
				} else if (paymentRevenueOrExpenditure == Utils.ACCOUNT_TRANSFER) {
					paymentType = resources.getString(R.string.account_transfer);
				}
				
				long accountId = cursor.getLong(cursor
						.getColumnIndex(Payment.ACCOUNT_ID));

				String accountName = accounts.get(accountId);

				long categoryId = cursor.getLong(cursor
						.getColumnIndex(Payment.CATERGORY_ID));

				String categoryName = categories.get(categoryId);

				if (categoryName == null) {
					categoryName = "";
				}

				String contactName = cursor.getString(cursor
						.getColumnIndex(Payment.CONTACT_NAME));

				double amount = cursor.getDouble(cursor
						.getColumnIndex(Payment.AMOUNT_DECIMAL));

				// Parsing the formatted currency with fromHtml and re-serialising it with toHtml
				// turns it into HTML markup for that text, so any markup or entities in the
				// formatter's output are reinterpreted rather than copied raw.
				String amountString = Html.toHtml(Html.fromHtml(Preferences.getFormattedCurrency(context, amount + "")));
				
				String paymentMode = "";
				int mode = cursor.getInt(cursor
						.getColumnIndex(Payment.PAYMENT_MODE));
				if (mode == Utils.PAYMENT_MODE_CASH) {
					paymentMode = resources.getString(R.string.cash);
				} else if (mode == Utils.PAYMENT_MODE_CREDIT_CARD) {
					paymentMode = resources.getString(R.string.credit_card);
				} else if (mode == Utils.PAYMENT_MODE_DEBIT_CARD) {
					paymentMode = resources
							.getString(R.string.debit_card);
				} else if (mode == Utils.PAYMENT_MODE_CHEQUE) {
					paymentMode = resources.getString(R.string.cheque);
				} else if (mode == Utils.PAYMENT_MODE_ELECTRONIC_TRANSFER) {
					paymentMode = resources
							.getString(R.string.online_transfer);
				}

				String paymentStatus = "";
				int status = cursor.getInt(cursor
						.getColumnIndex(Payment.STATUS));
				if (status == Utils.PAYMENT_STATUS_CLEARED) {
					paymentStatus = resources
							.getString(R.string.cleared_status);
				} else if (status == Utils.PAYMENT_STATUS_UNCLEARED) {
					paymentStatus = resources
							.getString(R.string.uncleared_status);
				} else if (status == Utils.PAYMENT_STATUS_RECONCILED) {
					paymentStatus = resources
							.getString(R.string.reconciled_status);
				} else if (status == Utils.PAYMENT_STATUS_VOID) {
					paymentStatus = resources.getString(R.string.void_status);
				}

				String refNo = cursor
						.getString(cursor
								.getColumnIndex(Payment.REFERENCE_NUMBER));

				String desc = cursor.getString(cursor
						.getColumnIndex(Payment.DESCRIPTION));
				
				long time = cursor.getLong(cursor
						.getColumnIndex(Payment.PAYMENT_DATE));
				
				DateSerializer dateSerializer = new DateSerializer(time);
				int year = dateSerializer.getYear();
				int month = dateSerializer.getMonth();
				int day = dateSerializer.getDay();
				String dateString = Preferences.getFormattedDate(context, year, month + 1, day);
				
				if (paymentRevenueOrExpenditure == Utils.ACCOUNT_TRANSFER) {
					long fid = cursor.getLong(cursor
							.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
					long tid = cursor.getLong(cursor
							.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));

					accountName = accounts.get(fid) + " A/C to "
							+ accounts.get(tid) + " A/C";
					
					categoryName = contactName = paymentMode = paymentStatus = refNo = desc = "";
				}

				// Row colour alternates by loop index, so even rows get one background and odd
				// rows the other.
				if (i % 2 == 0) {
					fileContent = fileContent + "<tr bgcolor='#ffffff'>";
				} else {
					fileContent = fileContent + "<tr bgcolor='#a3d1cd'>";
				}

				// Free-text values are escaped with htmlEncode after String.valueOf, so a null
				// becomes the text null and characters such as < or & cannot break the table;
				// resource labels, the amount and the date are inserted without escaping.
				fileContent = fileContent
						+ "<td style='border:1px solid #e3e3e3;'>"
							+ TextUtils.htmlEncode(String.valueOf(accountName)) + 
						"</td>" + 
							"<td style='border:1px solid #e3e3e3;'>"
							+ paymentType + 
						"</td>" + 
						
						"<td style='border:1px solid #e3e3e3;'>"
							+ TextUtils.htmlEncode(String.valueOf(categoryName)) + 
						"</td>" + 
						
						"<td style='border:1px solid #e3e3e3;'>"
							+ TextUtils.htmlEncode(String.valueOf(contactName)) + 
						"</td>" + 
						
						"<td style='border:1px solid #e3e3e3;'>"
						+ amountString +
					"</td>" +
						
						"<td style='border:1px solid #e3e3e3;'>"
						+ dateString + 
					"</td>" +
						
					"<td style='border:1px solid #e3e3e3;'>"
						+ paymentMode + 
					"</td>" +
						
					"<td style='border:1px solid #e3e3e3;'>"
						+ paymentStatus + 
					"</td>" +
						
					"<td style='border:1px solid #e3e3e3;'>"
						+ TextUtils.htmlEncode(String.valueOf(refNo)) + 
					"</td>" +
						
					"<td style='border:1px solid #e3e3e3;'>"
						+ TextUtils.htmlEncode(String.valueOf(desc)) + 
					"</td>";

				fileContent = fileContent + "</tr>";

				if (paymentRevenueOrExpenditure == Utils.CREDIT) {
					revenue += amount;
				} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
					expenditure += amount;
				}
				
				cursor.moveToNext();
			}

			// The table is closed only after all rows are written, and the totals follow it
			// outside the table.
			fileContent = fileContent + "</table>";

			// Totals here are formatted directly, without the fromHtml round trip used for each
			// row's amount.
			fileContent = fileContent
					+ "<br/>"
					+ resources.getString(R.string.total_revenue)
					+ " : <b> "
					+ Preferences.getFormattedCurrency(context, revenue + "")
					+ "</b>"
					+ "<br/>"
					+ resources.getString(R.string.total_expenditure)
					+ " : <b>"
					+ Preferences.getFormattedCurrency(context, expenditure + "") + "</b> <br/>";

			fileContent = fileContent + "</center></body></html>";

			// Saved with a .html extension under the same base name as the CSV file.
			Utils.SaveToFile(context, resources, fileName + ".html", fileContent);
			
		} else {
			Toast.makeText(context, R.string.empty_file_content,
					Toast.LENGTH_SHORT).show();
		}

		// Closes the accounts cursor that the map-building step above left open.
		if(allAccountsCursor != null) {
			try
			{
				allAccountsCursor.close();
			}
			catch(Exception e) {}
		}
	}
	
	void exportPDF(Cursor cursor) {
		
	}
}
