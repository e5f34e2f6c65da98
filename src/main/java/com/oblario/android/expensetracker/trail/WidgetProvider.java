/*
 * Refreshes the home-screen widget with this month's credit and debit totals and an overall
 * balance. Each broadcast that reaches onReceive goes to the base class first, and then onUpdate
 * is called directly. onUpdate builds a date range for the current month and queries the payments
 * in it. It sums their amounts by type, reads overall totals from DBProvider and pushes one
 * RemoteViews to every instance of this provider.
 */
package com.oblario.android.expensetracker.trail;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.util.Calendar;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// One RemoteViews is filled and applied through the ComponentName, so all placed instances
		// show the same figures and appWidgetIds is not consulted.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		ComponentName expenseWidget = new ComponentName(context,
				WidgetProvider.class);
		ContentResolver contentResolver = context.getContentResolver();
		Calendar currentCalendar = Calendar.getInstance(Locale
				.getDefault());
		int currentMonth = currentCalendar.get(Calendar.MONTH);
		int currentYear = currentCalendar.get(Calendar.YEAR);

		// Month values come straight from Calendar, so they are zero-based, and DateSerializer
		// receives them in that form.
		DateSerializer startDate = new DateSerializer(currentYear,
				currentMonth, 1, 0, 0);
		// A second Calendar set to day 1 of the same month gives the month's length: for a 30-day
		// month getActualMaximum returns 30, so the end bound is day 30 at 23:59.
		Calendar calendar = Calendar.getInstance();
		calendar.set(currentYear, currentMonth, 1);
		int maxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		DateSerializer endDate = new DateSerializer(currentYear, currentMonth,
				maxDate, 23, 59);
		// Both bounds are inclusive and compared on serialized values; the end bound is the last
		// minute of the last day, as in Overview.
		String whereClause = Payment.PAYMENT_DATE + " >= "
				+ startDate.getSerializedDate() + "  AND  "
				+ Payment.PAYMENT_DATE + " <= " + endDate.getSerializedDate();
		Cursor dataCursor = contentResolver.query(Payment.CONTENT_URI,
				PaymentsList.PROJECTION, whereClause, null, null);
		// With no rows getCount is 0, the loop never runs and both monthly totals stay 0.
		dataCursor.moveToFirst();

		double monthlyCredit = 0;
		double monthlyDebit = 0;
		// Only Utils.DEBIT rows are added to the debit total; transfers are not spending.
		for (int i = 0; i < dataCursor.getCount(); i++) {
			int type = dataCursor.getInt(dataCursor.getColumnIndex(Payment.TYPE));
			if (type == Utils.CREDIT) {
				monthlyCredit = monthlyCredit + dataCursor.getDouble(dataCursor
						.getColumnIndex(Payment.AMOUNT_DECIMAL));
			} else if (type == Utils.DEBIT) {
				monthlyDebit = monthlyDebit + dataCursor.getDouble(dataCursor
						.getColumnIndex(Payment.AMOUNT_DECIMAL));
			}
			dataCursor.moveToNext();
		}
		if (dataCursor != null) {
			try {
				dataCursor.close();
			} catch (Exception e) {
			}
		}
		// The balance covers all stored payments, not just this month: it is the difference of the
		// two DBProvider values, e.g. 500 and 620 give -120.
		double totalCredit = DBProvider.getTotalRevenue(context);
		double totalDebit = DBProvider.getTotalExpense(context);
		double totalRemainingAmount = totalCredit - totalDebit;

		// Concatenating with "" passes Double.toString text to the formatter, e.g. 12.5 becomes
		// "12.5".
		updateViews.setTextViewText(R.id.revenue_amount, Preferences
				.getFormattedCurrency(context, monthlyCredit + ""));
		updateViews.setTextViewText(R.id.expenditure_amount, Preferences
				.getFormattedCurrency(context, monthlyDebit + ""));
		updateViews.setTextViewText(R.id.balance_amount, Preferences
				.getFormattedCurrency(context, totalRemainingAmount + ""));

		Resources ressources = context.getResources();
		updateViews.setTextColor(R.id.revenue_amount, ressources
				.getColor(R.color.credit));
		updateViews.setTextColor(R.id.expenditure_amount, ressources
				.getColor(R.color.debit));
		// Zero counts as non-negative and gets the credit colour.
		if (totalRemainingAmount < 0) {
			updateViews.setTextColor(R.id.balance_amount, ressources
					.getColor(R.color.debit));
		} else {
			updateViews.setTextColor(R.id.balance_amount, ressources
					.getColor(R.color.credit));
		}
		appWidgetManager.updateAppWidget(expenseWidget, updateViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, getClass());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// Runs for every intent delivered here, so any broadcast this receiver gets recomputes all
		// figures.
		onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
