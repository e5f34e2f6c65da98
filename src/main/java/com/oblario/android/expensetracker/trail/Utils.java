package com.oblario.android.expensetracker.trail;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.db.Budget;
import com.oblario.android.expensetracker.trail.db.DBExportImport;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

/**
 * Constants and helpers shared by the screens, the adapters and the provider.
 */
public class Utils {

	/* Payment types (Payment.TYPE); 0 is no type */
	public static final int CREDIT = 1;
	public static final int DEBIT = 2;
	public static final int ACCOUNT_TRANSFER = 3;

	/* Payment modes (Payment.PAYMENT_MODE) */
	public static final int PAYMENT_MODE_CASH = 1;
	public static final int PAYMENT_MODE_CREDIT_CARD = 2;
	public static final int PAYMENT_MODE_DEBIT_CARD = 3;
	public static final int PAYMENT_MODE_CHEQUE = 4;
	public static final int PAYMENT_MODE_ELECTRONIC_TRANSFER = 5;

	/* Payment status (Payment.STATUS) */
	public static final int PAYMENT_STATUS_CLEARED = 1;
	public static final int PAYMENT_STATUS_UNCLEARED = 2;
	public static final int PAYMENT_STATUS_RECONCILED = 3;
	public static final int PAYMENT_STATUS_VOID = 4;

	/* Category types (Category.CATERGORY_TYPE) */
	public static final int CATEGORY_TYPE_REVENUE = 1;
	public static final int CATEGORY_TYPE_EXPENDITURE = 2;
	public static final int CATEGORY_TYPE_GLOBAL = 3;

	/* Column defaults */
	public static final int IS_NOT_REMINDER = 0;
	public static final int IS_NOT_DELETED = 0;
	public static final int REMINDER_ADD_TO_PAYMENT_NO = 0;

	/* Rows in the recent-transaction lists */
	public static final int TRANS_LIMIT = 10;

	/* Intent extra and argument keys */
	public static final String PAYMENT_TYPE_KEY = "payment_type";
	public static final String SHORTCUT_SOURCE_NAME = "shortcut_source";
	public static final String SHORTCUT_ITEM_NAME = "shortcut_item";
	public static final String SHORTCUT_SOURCE_VALUE = "shortcut";
	public static final String LOCATION_INTENT_PARAMETER = "location_type";
	public static final String CALC_FROM_PAYMENT = "calc_from_payment";
	public static final String CURRENCY_CONVERTER_FROM_CALC = "currency_converter_from_calc";

	private static final int[] MONTH_NAMES = { R.string.month_january,
			R.string.month_february, R.string.month_march,
			R.string.month_april, R.string.month_may, R.string.month_june,
			R.string.month_july, R.string.month_august,
			R.string.month_september, R.string.month_october,
			R.string.month_november, R.string.month_december };

	/**
	 * Pixels for a size in dp on this screen.
	 */
	public static int getDipsFromPixel(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 12-hour time text, e.g. 0, 5 gives "12:05 AM" and 13, 30 gives "1:30 PM".
	 */
	public static String buildTimeString(int hours, int minutes) {
		String amPm = (hours < 12) ? "AM" : "PM";
		int hours12 = hours % 12;
		if (hours12 == 0) {
			hours12 = 12;
		}
		return hours12 + ":" + (minutes < 10 ? "0" : "") + minutes + " " + amPm;
	}

	/**
	 * The string resource id of the month's name; month 0 is January.
	 */
	public static int getMonthName(int month) {
		return MONTH_NAMES[month];
	}

	/**
	 * The first three letters of the month's name; month 0 is January.
	 */
	public static String getMonthShortName(int month, Context context) {
		return context.getString(getMonthName(month)).substring(0, 3);
	}

	/**
	 * Local midnight (ms) of the first day of the week that holds the date, the first day being
	 * the locale's. month is zero-based.
	 */
	public static long getFirstDateOfWeek(int year, int month, int date) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, date);
		int daysAfterFirst = (calendar.get(Calendar.DAY_OF_WEEK)
				- calendar.getFirstDayOfWeek() + 7) % 7;
		calendar.add(Calendar.DATE, -daysAfterFirst);
		return calendar.getTimeInMillis();
	}

	/**
	 * ORDER BY for the grouped payment lists. orderType: 1 contact, 2 category, 3 date, 4 payment
	 * mode, 5 status; any other value orders by date. SimpleCursorExpandableAdapterPaymentList
	 * needs the rows of one group to come out together, and it puts every transfer in one group,
	 * so transfers come after all other rows.
	 */
	public static String getPaymentOrderBy(int orderType) {
		String orderBy = "(" + Payment.TYPE + " = " + ACCOUNT_TRANSFER + ") ASC, ";
		if (orderType == 1) {
			// The second key keeps names that differ only in case apart.
			orderBy += Payment.CONTACT_NAME + " COLLATE NOCASE ASC, "
					+ Payment.CONTACT_NAME + " ASC, ";
		} else if (orderType == 2) {
			// Category names are unique, so one id is one group.
			orderBy += Payment.CATERGORY_ID + " ASC, ";
		} else if (orderType == 4) {
			orderBy += Payment.PAYMENT_MODE + " ASC, ";
		} else if (orderType == 5) {
			orderBy += Payment.STATUS + " ASC, ";
		}
		return orderBy + Payment.PAYMENT_DATE + " DESC";
	}

	/**
	 * Toasts a warning for each budget of the given account, category or contact (0 is none)
	 * whose spending in its current period is over its amount.
	 */
	public static void checkIsBudgetExceeded(Context context, long accountId,
			long categoryId, long contactId) {
		/* Budget type: 1 = account, 2 = category, 3 = contact */
		long[] ids = { accountId, categoryId, contactId };
		int[] typeNames = { R.string.account, R.string.category,
				R.string.contact };
		/* Duration: 1 = daily, 2 = weekly, 3 = monthly, 4 = yearly */
		int[] durationNames = { R.string.budget_duration_daily,
				R.string.budget_duration_weekly,
				R.string.budget_duration_monthly,
				R.string.budget_duration_yearly };
		String[] projection = { Budget.AMOUNT_DECIMAL, Budget.DURATION };
		Resources resources = context.getResources();
		Calendar today = Calendar.getInstance();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == 0) {
				continue;
			}
			int type = i + 1;
			Cursor cursor = context.getContentResolver().query(
					Budget.CONTENT_URI, projection,
					Budget.TYPE + " = ? AND " + Budget.TYPE_ID + " = ?",
					new String[] { type + "", ids[i] + "" }, null);
			if (cursor == null) {
				continue;
			}
			while (cursor.moveToNext()) {
				double amount = cursor.getDouble(0);
				int duration = cursor.getInt(1);
				double spent = DBProvider.getPeriodTotalExpenditure(context,
						ids[i], duration, type, today.get(Calendar.YEAR),
						today.get(Calendar.MONTH),
						today.get(Calendar.DAY_OF_MONTH));
				// The margin keeps a sum such as 0.1 + 0.2 from counting as over 0.3.
				if (spent - amount > 0.000001) {
					String durationName = "";
					if (duration >= 1 && duration <= 4) {
						durationName = resources
								.getString(durationNames[duration - 1]);
					}
					Toast.makeText(
							context,
							resources.getString(R.string.budget_exceeded,
									resources.getString(typeNames[i]),
									durationName,
									Preferences.getFormattedCurrency(context,
											spent + ""),
									Preferences.getFormattedCurrency(context,
											amount + "")), Toast.LENGTH_LONG)
							.show();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Writes the content to fileName in the app's folder on external storage, the folder of the
	 * database backup (DBExportImport.DATABASE_DIRECTORY), and toasts where it went.
	 */
	public static void SaveToFile(Context context, Resources resources,
			String fileName, String fileContent) {
		if (!DBExportImport.SdIsPresent()) {
			Toast.makeText(context, resources.getString(R.string.no_sd_card),
					Toast.LENGTH_LONG).show();
			return;
		}
		File directory = new File(Environment.getExternalStorageDirectory(),
				DBExportImport.APP_NAME);
		File file = new File(directory, fileName);
		directory.mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file),
				"UTF-8")) {
			writer.write(fileContent);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context,
					resources.getString(R.string.file_save_error, fileName),
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(context,
				resources.getString(R.string.file_saved, file.getAbsolutePath()),
				Toast.LENGTH_LONG).show();
	}
}
