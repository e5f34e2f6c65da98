/*
 * Robolectric tests for the template and reminder screens, the editors they start, reminder input
 * checks and the two daily reminder alarms. `open()` starts MainActivity and picks a side-menu
 * entry (0 home, 5 reminders, 7 templates). A click in the list queues an intent, which `editor()`
 * reads back and uses to build the editor, so the editor gets the same extras as on a device.
 * Editors and AlarmScheduler write through the content provider, and the tests read the rows back
 * with `rows()`. Alarms are inspected through the alarm manager's shadow, and `fire()` replays an
 * alarm's saved intent to run AlarmScheduler the way a fired alarm would.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.oblario.android.expensetracker.trail.add.AddReminder;
import com.oblario.android.expensetracker.trail.add.AddTemplate;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.db.Reminder;
import com.oblario.android.expensetracker.trail.db.Template;
import com.oblario.android.expensetracker.trail.reminder.AlarmScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Templates, reminders and the two daily reminder alarms. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesRemindersTest {

	/**
	 * The Robolectric application that every query, insert and preference write goes through.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One day in milliseconds, 86,400,000, added to serialized dates to step whole days.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Runs the tasks queued on the main looper so that fragment swaps finish before the next step.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher and opens the side menu's entry at this position. */
	private Fragment open(int position) {
		// Builds a new MainActivity on each call, so a test that calls this twice works with two
		// separate launchers.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ListView menu = (ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		// The side menu is shown before the click, just as a user would open it first.
		activity.showMenu();
		menu.performItemClick(menu.getChildAt(position), position, position);
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Starts the editor that the list started. */
	private <T extends Activity> T editor(Fragment list, Class<T> type) {
		// Removes the intent that the list just started and checks that it targets the expected
		// editor.
		Intent started = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Building the editor from that same intent passes on its extras, such as the row being
		// edited.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks a picker field and picks the row at this position. */
	private static void pick(Activity activity, int field, int position) {
		// The picker field opens a dialog whose list holds the choices. The click passes the
		// adapter's real item id, so the editor receives the database id of that row.
		activity.findViewById(field).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/**
	 * Sets the date on the dialog and presses its positive button, which calls the editor's date
	 * listener as tapping OK would. The month is zero-based, as DatePicker uses.
	 */
	private static void pickDate(Activity activity, int year, int month, int day) {
		activity.findViewById(R.id.date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		// Until this runs, the editor has no date and treats it as empty.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private Cursor rows(Uri uri) {
		// With no rows, `moveToFirst()` fails but `getCount()` still returns 0, which the delete
		// checks rely on.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	private static String column(Cursor cursor, String name) {
		// Returns the column as text. The name must be present in the query's columns.
		return cursor.getString(cursor.getColumnIndex(name));
	}

	/**
	 * A contact to choose in the editors' pickers. With only one inserted, picker position 0
	 * selects it.
	 */
	private void addContact(String name) {
		ContentValues values = new ContentValues();
		values.put(Contact.CONTACT_NAME, name);
		context.getContentResolver().insert(Contact.CONTENT_URI, values);
	}

	/** The context menu's choice on the list row with this id. */
	private static RoboMenuItem contextItem(int itemId, final long rowId) {
		// A plain RoboMenuItem carries no menu info. This subclass supplies an
		// AdapterContextMenuInfo whose `id` is `rowId`, so a handler that reads that id acts on
		// the chosen row.
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
			}
		};
	}

	@Test
	public void templatesAreListedAddedEditedAndDeleted() {
		addContact("Landlord");
		Fragment list = open(7);
		assertTrue(list instanceof TemplateList);

		list.getView().findViewById(R.id.add_to_list).performClick();
		AddTemplate add = editor(list, AddTemplate.class);
		// Position 0 is the only contact, Landlord. For the category it is whatever row the
		// category picker lists first.
		pick(add, R.id.contact, 0);
		pick(add, R.id.category, 0);
		set(add, R.id.amount, "750");
		set(add, R.id.description, "Rent");
		add.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.template_added), ShadowToast.getTextOfLatestToast());
		Cursor row = rows(Template.CONTENT_URI);
		assertEquals(1, row.getCount());
		assertEquals("Landlord", column(row, Template.CONTACT_NAME));
		assertEquals("Rent", column(row, Template.DESCRIPTION));
		// The amount typed as "750" is stored as the number 750.
		assertEquals(750, row.getDouble(row.getColumnIndex(Template.AMOUNT_DECIMAL)), 0);
		long id = row.getLong(row.getColumnIndex("_id"));

		// The editor ran as a separate activity, so the list is resumed by hand to requery and
		// show the new row.
		list.onResume();
		ListView listView = (ListView) list.getView().findViewById(R.id.list);
		assertEquals(1, listView.getAdapter().getCount());
		// A row click passes the row's id, and the editor opens with that template's values filled
		// in.
		listView.performItemClick(null, 0, id);
		AddTemplate edit = editor(list, AddTemplate.class);
		assertEquals("Landlord", ((EditText) edit.findViewById(R.id.contact)).getText().toString());
		set(edit, R.id.amount, "800");
		edit.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.template_updated), ShadowToast.getTextOfLatestToast());
		// Reuses the first cursor's column index; both queries ask for all columns, so the columns
		// come in the same order.
		assertEquals(800, rows(Template.CONTENT_URI).getDouble(row.getColumnIndex(Template.AMOUNT_DECIMAL)), 0);

		// A delete from the context menu removes the row named by the menu info's id.
		list.onContextItemSelected(contextItem(R.id.context_delete, id));
		assertEquals(0, rows(Template.CONTENT_URI).getCount());
	}

	@Test
	public void remindersAreListedAddedEditedAndDeleted() {
		addContact("Power company");
		Fragment list = open(5);
		assertTrue(list instanceof ReminderList);

		list.getView().findViewById(R.id.add_to_list).performClick();
		AddReminder add = editor(list, AddReminder.class);
		pick(add, R.id.contact, 0);
		set(add, R.id.amount, "60");
		// Payment on (2030, 4, 10) with a reminder 3 days earlier gives a reminder date of (2030,
		// 4, 7), as checked below.
		pickDate(add, 2030, 4, 10);
		set(add, R.id.remind_before, "3");
		((CheckBox) add.findViewById(R.id.add_to_payment)).setChecked(true);
		add.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.reminder_added), ShadowToast.getTextOfLatestToast());
		Cursor row = rows(Reminder.CONTENT_URI);
		assertEquals("Power company", column(row, Reminder.CONTACT_NAME));
		assertEquals(new DateSerializer(2030, 4, 10, 0, 0).getSerializedDate(), row.getLong(row.getColumnIndex(Reminder.PAYMENT_DATE)));
		assertEquals(new DateSerializer(2030, 4, 7, 0, 0).getSerializedDate(), row.getLong(row.getColumnIndex(Reminder.REMINDER_DATE)));
		assertFalse(Utils.REMINDER_ADD_TO_PAYMENT_NO == row.getInt(row.getColumnIndex(Reminder.IS_ADD_TO_PAYMENT)));
		long id = row.getLong(row.getColumnIndex("_id"));

		list.onResume();
		ListView listView = (ListView) list.getView().findViewById(R.id.list);
		assertEquals(1, listView.getAdapter().getCount());
		listView.performItemClick(null, 0, id);
		AddReminder edit = editor(list, AddReminder.class);
		assertEquals("3", ((EditText) edit.findViewById(R.id.remind_before)).getText().toString());
		set(edit, R.id.remind_before, "0");
		edit.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.reminder_updated), ShadowToast.getTextOfLatestToast());
		assertEquals(new DateSerializer(2030, 4, 10, 0, 0).getSerializedDate(), rows(Reminder.CONTENT_URI).getLong(row.getColumnIndex(Reminder.REMINDER_DATE)));

		// An edit from the context menu also opens the editor for that row, and its options menu
		// can delete the reminder.
		list.onContextItemSelected(contextItem(R.id.context_edit, id));
		AddReminder again = editor(list, AddReminder.class);
		again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
		assertEquals(0, rows(Reminder.CONTENT_URI).getCount());
	}

	@Test
	public void aReminderNeedsItsContactAndDates() {
		addContact("Bank");
		Fragment list = open(5);
		list.getView().findViewById(R.id.add_to_list).performClick();
		AddReminder add = editor(list, AddReminder.class);
		set(add, R.id.amount, "10");
		// The checks run in order: contact first, then date, then days. Each save attempt shows
		// only the first message that applies.
		add.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.reminder_contact_empty), ShadowToast.getTextOfLatestToast());
		pick(add, R.id.contact, 0);
		add.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.reminder_date_empty), ShadowToast.getTextOfLatestToast());
		pickDate(add, 2030, 0, 1);
		set(add, R.id.remind_before, "two");
		add.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.reminder_days_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(Reminder.CONTENT_URI).getCount());
		// A failed save writes no row and leaves the editor open.
		assertFalse(add.isFinishing());
	}

	private List<ScheduledAlarm> alarms() {
		// Alarms currently held by the shadow alarm manager. Replaced alarms are not counted
		// twice.
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Checks both alarms: daily, next at hour:minute, one starting AlarmScheduler for each kind. */
	private void assertArmedAt(int hour, int minute) {
		// Exactly two alarms, one for each reminder kind.
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		String kinds = "";
		for (ScheduledAlarm alarm : alarms) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.getTriggerAtMs());
			assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(minute, at.get(Calendar.MINUTE));
			// The trigger is strictly after now and at most one day ahead, i.e. the next
			// hour:minute. For example, at 08:00 with the time set to 07:30, the alarm is due
			// tomorrow at 07:30.
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
			assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + DAY);
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmScheduler.class.getName(), intent.getComponent().getClassName());
			// Joins each alarm's kind extra ("true" or "false"). The check below accepts either
			// order but needs one of each.
			kinds += intent.getStringExtra(Reminder.IS_ADD_TO_PAYMENT);
		}
		assertTrue(kinds.equals("falsetrue") || kinds.equals("truefalse"));
	}

	@Test
	public void alarmsAreArmedAtStartAndOnATimeChange() {
		Preferences.saveAlarmHours(context, 7);
		Preferences.saveAlarmMinutes(context, 30);
		// Starting the app is enough to arm both alarms.
		open(0);
		assertArmedAt(7, 30);

		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference time = preferences.findPreference(context.getString(R.string.preference_remind_time));
		// Calls the preference's click listener directly, which opens a time picker.
		time.getOnPreferenceClickListener().onPreferenceClick(time);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(21, 5);
		// Confirming 21:05 saves the time and starts AlarmScheduler to re-arm the alarms.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(preferences).getNextStartedActivity();
		assertEquals(AlarmScheduler.class.getName(), started.getComponent().getClassName());
		// AlarmScheduler does its work during setup and finishes without showing a screen.
		assertTrue(Robolectric.buildActivity(AlarmScheduler.class, started).setup().get().isFinishing());
		// The two alarms are still there, only moved to the new time and not added alongside the
		// old ones.
		assertArmedAt(21, 5);
	}

	private long addReminder(String contact, long paymentDate, int daysBefore, boolean addToPayment, int repeat) {
		ContentValues values = new ContentValues();
		values.put(Reminder.ACCOUNT_ID, 1);
		values.put(Reminder.CONTACT_ID, 1);
		values.put(Reminder.CONTACT_NAME, contact);
		values.put(Reminder.AMOUNT_DECIMAL, "40");
		values.put(Reminder.PAYMENT_DATE, paymentDate);
		values.put(Reminder.INITIAL_PAYMENT_DATE, paymentDate);
		values.put(Reminder.REMIND_BEFORE, daysBefore);
		// Computes the reminder date with the same `AddReminder.reminderDate` helper the editor's
		// values come from, so these rows look like ones the editor saved.
		values.put(Reminder.REMINDER_DATE, AddReminder.reminderDate(paymentDate, daysBefore));
		values.put(Reminder.IS_ADD_TO_PAYMENT, addToPayment ? AddReminder.REMINDER_ADD_TO_PAYMENT_YES : Utils.REMINDER_ADD_TO_PAYMENT_NO);
		values.put(Reminder.REMIND_TYPE, repeat);
		// Returns the new row's id, taken from the end of the URI that the insert returns.
		return ContentUris.parseId(context.getContentResolver().insert(Reminder.CONTENT_URI, values));
	}

	/** Fires the alarm of this kind as AlarmManager would: its PendingIntent starts AlarmScheduler. */
	private void fire(boolean addToPayment) {
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Picks the alarm whose kind extra reads "true" or "false" to match `addToPayment`.
			if (intent.getStringExtra(Reminder.IS_ADD_TO_PAYMENT).equals(addToPayment + "")) {
				// Runs AlarmScheduler with the alarm's own saved intent, and checks that it
				// finishes by itself.
				assertTrue(Robolectric.buildActivity(AlarmScheduler.class, intent).setup().get().isFinishing());
			}
		}
	}

	@Test
	public void dueRemindersAreNotifiedAndAddedAsPayments() {
		Calendar today = Calendar.getInstance();
		// Today at 00:00 as a serialized date. `today` is reused below to step the rent date one
		// month ahead.
		long midnight = new DateSerializer(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0).getSerializedDate();
		// Due tomorrow with 2 days' notice, so its reminder date was yesterday and it is due now.
		addReminder("Phone bill", midnight + DAY, 2, false, 0);
		// Due in 10 days with 2 days' notice, so its reminder falls 8 days from now and it is not
		// notified.
		addReminder("Insurance", midnight + 10 * DAY, 2, false, 0);
		// Due today with no notice and set to be added as a payment. Repeat type 1 moves it one
		// calendar month ahead, as checked below.
		long rent = addReminder("Rent", midnight, 0, true, 1);
		open(0);

		fire(false);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// The "false" alarm notifies both due reminders, including Rent, which is also marked to
		// be added as a payment.
		assertEquals(2, shown.size());
		// The notification id is the reminder's row id. Phone bill was inserted first, so it has
		// id 1.
		assertEquals(context.getString(R.string.reminder) + ": Phone bill", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(context.getString(R.string.reminder) + ": Rent", shadowOf(notifications).getNotification((int) rent).extras.getString(Notification.EXTRA_TITLE));

		// The "true" alarm turns Rent into one debit payment for 40, dated on its payment date.
		fire(true);
		Cursor payment = rows(Payment.CONTENT_URI);
		assertEquals(1, payment.getCount());
		assertEquals("Rent", column(payment, Payment.CONTACT_NAME));
		assertEquals(Utils.DEBIT, payment.getInt(payment.getColumnIndex(Payment.TYPE)));
		assertEquals(midnight, payment.getLong(payment.getColumnIndex(Payment.PAYMENT_DATE)));
		assertEquals(40, payment.getDouble(payment.getColumnIndex(Payment.AMOUNT_DECIMAL)), 0);
		Cursor moved = context.getContentResolver().query(Reminder.CONTENT_URI, null, "_id = ?", new String[] { rent + "" }, null);
		moved.moveToFirst();
		today.setTimeInMillis(midnight);
		today.add(Calendar.MONTH, 1);
		// Afterwards the reminder's payment date is one calendar month after today's midnight.
		assertEquals(today.getTimeInMillis(), moved.getLong(moved.getColumnIndex(Reminder.PAYMENT_DATE)));
		fire(true);
		// A second run adds nothing, because Rent is now due next month.
		assertEquals(1, rows(Payment.CONTENT_URI).getCount());
	}
}
