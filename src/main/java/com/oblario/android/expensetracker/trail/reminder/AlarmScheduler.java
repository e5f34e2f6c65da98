package com.oblario.android.expensetracker.trail.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.oblario.android.expensetracker.trail.MainActivity;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.add.AddReminder;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.db.Reminder;

import java.util.Calendar;

/**
 * Arms and answers the two daily reminder alarms; it shows nothing and finishes. Started with no
 * extra (Preferences, after the reminder time changed) it re-arms both alarms at the saved time.
 * Started by an alarm, whose String extra Reminder.IS_ADD_TO_PAYMENT tells which one, it notifies
 * the due reminders ("false") or adds the due add-to-payment reminders as expenditures ("true").
 */
public class AlarmScheduler extends Activity {

	/**
	 * The reminder columns that a payment made from a reminder takes over under the same names.
	 */
	static final String[] PAYMENT_COLUMNS = { Reminder.ACCOUNT_ID,
			Reminder.CATERGORY_ID, Reminder.CONTACT_ID, Reminder.CONTACT_NAME,
			Reminder.AMOUNT_DECIMAL, Reminder.PAYMENT_MODE, Reminder.DESCRIPTION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String alarm = getIntent().getStringExtra(Reminder.IS_ADD_TO_PAYMENT);
		if (alarm == null) {
			int hour = Preferences.getAlarmHours(this);
			int minute = Preferences.getAlarmMinutes(this);
			SetAlarm(this, false, hour, minute);
			SetAlarm(this, true, hour, minute);
		} else if (Boolean.parseBoolean(alarm)) {
			addPayments();
		} else {
			notifyReminders();
		}
		finish();
	}

	/**
	 * Arms a daily alarm at hour:minute, from the next such time on, that starts this activity:
	 * false is the notification of due reminders, true the adding of due add-to-payment reminders.
	 * Arming one again replaces it.
	 */
	public static void SetAlarm(Context context, boolean isAddToPayment,
			int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		Intent intent = new Intent(context, AlarmScheduler.class);
		intent.putExtra(Reminder.IS_ADD_TO_PAYMENT, isAddToPayment + "");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code keeps the two alarms apart (extras do not).
		PendingIntent operation = PendingIntent.getActivity(context,
				isAddToPayment ? 1 : 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
	}

	/**
	 * Notifies each reminder whose reminder date has come and whose payment day has not passed.
	 * A reminder that is not added as a payment moves on by its repeat once its payment day has
	 * passed (add-to-payment reminders move on in addPayments).
	 */
	void notifyReminders() {
		Calendar calendar = Calendar.getInstance();
		long today = new DateSerializer(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				0, 0).getSerializedDate();
		Cursor passed = getContentResolver().query(Reminder.CONTENT_URI, null,
				Reminder.IS_ADD_TO_PAYMENT + " = ? AND " + Reminder.PAYMENT_DATE + " < ?",
				new String[] { Utils.REMINDER_ADD_TO_PAYMENT_NO + "", today + "" }, null);
		while (passed.moveToNext()) {
			long next = nextPaymentDate(passed, today - 1);
			if (next > 0) {
				moveTo(passed, next);
			}
		}
		passed.close();

		Cursor due = getContentResolver().query(Reminder.CONTENT_URI, null,
				Reminder.REMINDER_DATE + " <= ? AND " + Reminder.PAYMENT_DATE + " >= ?",
				new String[] { System.currentTimeMillis() + "", today + "" },
				Reminder.DEFAULT_SORT_ORDER);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(
				this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		while (due.moveToNext()) {
			DateSerializer paymentDate = new DateSerializer(due.getLong(due
					.getColumnIndex(Reminder.PAYMENT_DATE)));
			String text = Preferences.getFormattedCurrency(this,
					due.getDouble(due.getColumnIndex(Reminder.AMOUNT_DECIMAL)) + "")
					+ " | " + Preferences.getFormattedDate(this, paymentDate.getYear(),
							paymentDate.getMonth() + 1, paymentDate.getDay());
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_reminder)
					.setContentTitle(getString(R.string.reminder) + ": "
							+ due.getString(due.getColumnIndex(Reminder.CONTACT_NAME)))
					.setContentText(text).setContentIntent(openApp)
					.setAutoCancel(true).build();
			notificationManager.notify((int) due.getLong(due.getColumnIndex("_id")),
					notification);
		}
		due.close();
	}

	/**
	 * Adds each add-to-payment reminder whose payment date has come as an expenditure on that
	 * date (every date of its repeat up to now, if alarms were missed), then moves it on by its
	 * repeat; a reminder that does not repeat is done and deleted.
	 */
	void addPayments() {
		long now = System.currentTimeMillis();
		Cursor due = getContentResolver().query(Reminder.CONTENT_URI, null,
				Reminder.IS_ADD_TO_PAYMENT + " != ? AND " + Reminder.PAYMENT_DATE + " <= ?",
				new String[] { Utils.REMINDER_ADD_TO_PAYMENT_NO + "", now + "" }, null);
		while (due.moveToNext()) {
			long paymentDate = due.getLong(due.getColumnIndex(Reminder.PAYMENT_DATE));
			while (paymentDate > 0 && paymentDate <= now) {
				ContentValues values = new ContentValues();
				values.put(Payment.TYPE, Utils.DEBIT);
				for (String column : PAYMENT_COLUMNS) {
					values.put(column, due.getString(due.getColumnIndex(column)));
				}
				values.put(Payment.PAYMENT_DATE, paymentDate);
				getContentResolver().insert(Payment.CONTENT_URI, values);
				paymentDate = nextPaymentDate(due, paymentDate);
			}
			Utils.checkIsBudgetExceeded(this,
					due.getLong(due.getColumnIndex(Reminder.ACCOUNT_ID)),
					due.getLong(due.getColumnIndex(Reminder.CATERGORY_ID)),
					due.getLong(due.getColumnIndex(Reminder.CONTACT_ID)));
			if (paymentDate > 0) {
				moveTo(due, paymentDate);
			} else {
				getContentResolver().delete(ContentUris.withAppendedId(
						Reminder.CONTENT_URI, due.getLong(due.getColumnIndex("_id"))),
						null, null);
			}
		}
		due.close();
	}

	/**
	 * The first date of the reminder's repeat after "after", counted from its initial payment
	 * date (so a monthly reminder on the 31st stays on each month's last day), or 0 when it does
	 * not repeat.
	 */
	static long nextPaymentDate(Cursor reminder, long after) {
		int type = reminder.getInt(reminder.getColumnIndex(Reminder.REMIND_TYPE));
		if (type <= 0 || type >= AddReminder.REPEAT_FIELDS.length) {
			return 0;
		}
		long start = reminder.getLong(reminder.getColumnIndex(Reminder.INITIAL_PAYMENT_DATE));
		if (start == 0) {
			start = reminder.getLong(reminder.getColumnIndex(Reminder.PAYMENT_DATE));
		}
		Calendar calendar = Calendar.getInstance();
		for (int k = 1;; k++) {
			calendar.setTimeInMillis(start);
			calendar.add(AddReminder.REPEAT_FIELDS[type], k);
			if (calendar.getTimeInMillis() > after) {
				return calendar.getTimeInMillis();
			}
		}
	}

	/**
	 * Moves the reminder to this payment date, and its reminder date with it.
	 */
	void moveTo(Cursor reminder, long paymentDate) {
		ContentValues values = new ContentValues();
		values.put(Reminder.PAYMENT_DATE, paymentDate);
		values.put(Reminder.REMINDER_DATE, AddReminder.reminderDate(paymentDate,
				reminder.getInt(reminder.getColumnIndex(Reminder.REMIND_BEFORE))));
		getContentResolver().update(ContentUris.withAppendedId(Reminder.CONTENT_URI,
				reminder.getLong(reminder.getColumnIndex("_id"))), values, null, null);
	}
}
