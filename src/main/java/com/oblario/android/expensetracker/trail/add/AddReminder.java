package com.oblario.android.expensetracker.trail.add;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.db.Reminder;

import java.util.Calendar;

/**
 * Screen for adding, editing ("_id" extra) or deleting a payment reminder. It is notified from
 * its reminder date, the payment date less the days to remind before; with add-to-payments set,
 * AlarmScheduler adds it as an expenditure on the payment date. The repeat moves both dates on.
 */
public class AddReminder extends AddTemplate {

	/**
	 * Stored in is_add_to_payment when the reminder is to be added as a payment.
	 */
	public static final int REMINDER_ADD_TO_PAYMENT_YES = Utils.REMINDER_ADD_TO_PAYMENT_NO + 1;
	/**
	 * The calendar field that each repeat (remind_type, the spinner position) moves the payment
	 * date on by: none, month, week, year.
	 */
	public static final int[] REPEAT_FIELDS = { 0, Calendar.MONTH,
			Calendar.WEEK_OF_YEAR, Calendar.YEAR };

	EditText remindBefore;
	Spinner repeat;
	CheckBox addToPayment;

	@Override
	Uri contentUri() {
		return Reminder.CONTENT_URI;
	}

	@Override
	int layoutId() {
		return R.layout.add_reminder;
	}

	@Override
	int titleId() {
		return R.string.add_reminder;
	}

	/**
	 * The payment date stays empty until one is picked.
	 */
	@Override
	void initFields() {
		remindBefore = (EditText) findViewById(R.id.remind_before);
		repeat = (Spinner) findViewById(R.id.repeat);
		addToPayment = (CheckBox) findViewById(R.id.add_to_payment);
		remindBefore.setText("2");
		repeat.setAdapter(spinnerAdapter(R.string.reminder_no_repeat,
				R.string.monthly, R.string.weekly, R.string.yearly));
		repeat.setSelection(1);
	}

	@Override
	void loadRow(Cursor row) {
		super.loadRow(row);
		remindBefore.setText(row.getInt(row
				.getColumnIndex(Reminder.REMIND_BEFORE)) + "");
		int type = row.getInt(row.getColumnIndex(Reminder.REMIND_TYPE));
		repeat.setSelection(type > 0 && type < REPEAT_FIELDS.length ? type : 0);
		addToPayment.setChecked(row.getInt(row
				.getColumnIndex(Reminder.IS_ADD_TO_PAYMENT)) != Utils.REMINDER_ADD_TO_PAYMENT_NO);
	}

	/**
	 * Checks in order: a contact is chosen, a payment date is chosen, the days to remind before
	 * are a whole number of 0 or more, then the amount. Each failure toasts and saves nothing.
	 */
	@Override
	void saveRow() {
		if (contactId == 0) {
			Toast.makeText(context, R.string.reminder_contact_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isDateSet) {
			Toast.makeText(context, R.string.reminder_date_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		int daysBefore = -1;
		try {
			daysBefore = Integer.parseInt(remindBefore.getText().toString().trim());
		} catch (NumberFormatException e) {
		}
		if (daysBefore < 0) {
			Toast.makeText(context, R.string.reminder_days_invalid,
					Toast.LENGTH_SHORT).show();
			return;
		}
		ContentValues values = new ContentValues();
		if (!putSharedValues(values)) {
			return;
		}
		long paymentDate = values.getAsLong(Reminder.PAYMENT_DATE);
		// The repeat counts from this date.
		values.put(Reminder.INITIAL_PAYMENT_DATE, paymentDate);
		values.put(Reminder.REMIND_BEFORE, daysBefore);
		values.put(Reminder.REMINDER_DATE, reminderDate(paymentDate, daysBefore));
		values.put(Reminder.REMIND_TYPE, repeat.getSelectedItemPosition());
		values.put(Reminder.IS_ADD_TO_PAYMENT,
				addToPayment.isChecked() ? REMINDER_ADD_TO_PAYMENT_YES
						: Utils.REMINDER_ADD_TO_PAYMENT_NO);
		writeRow(values, R.string.reminder_added, R.string.reminder_updated);
	}

	/**
	 * The payment date less the days to remind before.
	 */
	public static long reminderDate(long paymentDate, int daysBefore) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(paymentDate);
		calendar.add(Calendar.DAY_OF_MONTH, -daysBefore);
		return calendar.getTimeInMillis();
	}

}
