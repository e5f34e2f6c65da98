/*
 * Robolectric tests that drive the expense tracker's screens the way a user would. Each test
 * begins from the launcher built in launch(). It reaches a screen by tapping a side-menu position,
 * types into fields, clicks Save and checks the toast text, then reads the content provider
 * through the resolver helpers at the bottom. When a click starts another screen, the recorded
 * intent is replayed with start() to build that screen, so extras reach it as they would on a
 * device. Call idle() after every interaction so posted main-looper work finishes before the next
 * assertion, and call back() so the launcher's list reloads.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.add.AccountTransfer;
import com.oblario.android.expensetracker.trail.add.AddAccount;
import com.oblario.android.expensetracker.trail.add.AddCategory;
import com.oblario.android.expensetracker.trail.add.AddContact;
import com.oblario.android.expensetracker.trail.add.AddNotes;
import com.oblario.android.expensetracker.trail.add.AddPassword;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.Notes;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.reminder.AlarmScheduler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts, transfers, contacts, categories, notes, password and preferences, each
 * driven from the launcher through the side menu, the list screens and their editors.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Kept so back() and the notes test can pause and resume the launcher.
	 */
	ActivityController<MainActivity> mainController;
	/**
	 * Set only by openPreferences(), and stays null in tests that never open Preferences.
	 */
	ActivityController<Preferences> prefsController;
	MainActivity main;
	ContentResolver resolver;

	@Before
	public void launch() {
		// setup() runs create, start and resume, so the launcher is showing before any test step.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		resolver = main.getContentResolver();
		idle();
	}

	// ---- screens ----

	/** Accounts list with balances and total, add, edit, add revenue for it, delete. */
	@Test
	public void accounts() {
		// The seeded accounts are looked up by name so no id is hard-coded; the amount goes in as
		// text.
		payment(Utils.CREDIT, id(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash"), "100");
		payment(Utils.DEBIT, id(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Personal"), "30.5");
		// Side-menu position 1 is the accounts list, which the row and summary checks below depend
		// on.
		open(1);
		// The summary is the net of both payments: 100 credited minus 30.5 debited gives 69.5.
		assertEquals("$ 69.5", text(main, R.id.summary));
		assertEquals("Cash | $ 100 | Cash Account | Total Revenue : $ 100 | Total Expenditure : $ 0",
				rows().get(0));
		assertEquals("Personal | $ 30.5 | Personal Account | Total Revenue : $ 0"
				+ " | Total Expenditure : $ 30.5", rows().get(2));

		AddAccount add = follow(main, AddAccount.class, R.id.add_to_list);
		// The surrounding spaces are trimmed on save: the row and the editor both show "Bank".
		type(add, R.id.account_name, " Bank ");
		type(add, R.id.account_description, "Savings book");
		save(add, R.string.account_added);
		// The new row only appears after the launcher resumes and reloads its list.
		back();
		assertTrue(rows().get(0).startsWith("Bank | $ 0 | Savings book"));

		// Row 0 is Bank, so the editor opens with its id and shows its stored name.
		AddAccount edit = followRow(AddAccount.class, 0);
		assertEquals("Bank", text(edit, R.id.account_name));
		type(edit, R.id.account_name, "Savings");
		save(edit, R.string.account_updated);
		long savings = id(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Savings");
		back();

		// Add revenue for the account: AddPayment opens with it preselected.
		edit = followRow(AddAccount.class, 3);
		shadowOf(edit).clickMenuItem(R.id.menu_addrevenue);
		Intent revenue = shadowOf(edit).getNextStartedActivity();
		assertEquals(AddPayment.class.getName(), revenue.getComponent().getClassName());
		// Both extras travel as strings, hence the concatenation with "" on the expected side.
		assertEquals(savings + "", revenue.getStringExtra(Payment.ACCOUNT_ID));
		assertEquals(Utils.CREDIT + "", revenue.getStringExtra(Utils.PAYMENT_TYPE_KEY));

		// Delete from the context menu, after the confirmation dialog.
		back();
		// The delete only happens after Yes in the confirmation dialog, so the dialog's message is
		// checked before clicking.
		contextItem(R.id.context_delete, 3);
		assertEquals(main.getString(R.string.delete_account_alert),
				text(ShadowDialog.getLatestDialog(), R.id.tvmessagedialogtext));
		click(ShadowDialog.getLatestDialog(), R.id.bmessageDialogYes);
		// id() returns -1 when no row matches, which proves the account row is gone.
		assertEquals(-1, id(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Savings"));
		// Adding Bank and then deleting it leaves the three seeded accounts.
		assertEquals(3, rows().size());
	}

	/** A transfer made from an account, then edited and deleted from the home screen. */
	@Test
	public void transfer() {
		long cash = id(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
		long personal = id(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Personal");
		open(1);
		// Row 0 is Cash, so the transfer screen starts with Cash as the source.
		AddAccount account = followRow(AddAccount.class, 0);
		AccountTransfer t = follow(account, AccountTransfer.class, R.id.transfer);
		assertEquals("Cash", text(t, R.id.from_account));
		click(t, R.id.to_account);
		// Row 2 of the accounts dialog is Personal, as the next assertion confirms.
		pickInDialog(2);
		assertEquals("Personal", text(t, R.id.to_account));
		type(t, R.id.amount, "40");
		save(t, R.string.amount_transferred);
		assertTrue(t.isFinishing());
		// only() fails unless exactly one payment row exists, so a transfer is stored as a single
		// row carrying both account ids.
		ContentValues row = only(Payment.CONTENT_URI);
		assertEquals(Utils.ACCOUNT_TRANSFER + "", row.getAsString(Payment.TYPE));
		assertEquals(cash, (long) row.getAsLong(Payment.SOURCE_ACCOUNT_ID));
		assertEquals(personal, (long) row.getAsLong(Payment.DESTINATION_ACCOUNT_ID));
		assertEquals(40.0, row.getAsDouble(Payment.AMOUNT_DECIMAL), 0.001);
		back();
		// The one transfer row counts as 40 spent for Cash (row 0) and 40 received for Personal
		// (row 2).
		assertTrue(rows().get(0).endsWith("Total Revenue : $ 0 | Total Expenditure : $ 40"));
		assertTrue(rows().get(2).endsWith("Total Revenue : $ 40 | Total Expenditure : $ 0"));

		// Edit: the recent transactions of the home screen open the transfer.
		open(0);
		t = followRecent();
		assertEquals("Cash", text(t, R.id.from_account));
		assertEquals("Personal", text(t, R.id.to_account));
		assertEquals("40", text(t, R.id.amount));
		type(t, R.id.amount, "15");
		save(t, R.string.amount_transfer_updated);
		// The update rewrites the same row: there is still exactly one row, now holding 15.
		assertEquals(15.0, only(Payment.CONTENT_URI).getAsDouble(Payment.AMOUNT_DECIMAL), 0.001);

		back();
		t = followRecent();
		shadowOf(t).clickMenuItem(R.id.menu_delete);
		assertTrue(t.isFinishing());
		assertEquals(0, count(Payment.CONTENT_URI));
	}

	/** Contacts list, add, edit, email, delete. */
	@Test
	public void contacts() {
		// Position 9 is the contacts list.
		open(9);
		AddContact add = follow(main, AddContact.class, R.id.add_to_list);
		type(add, R.id.contact_name, "Alice");
		type(add, R.id.phone_number, "555 0101");
		type(add, R.id.email, "alice@example.com");
		type(add, R.id.address, "1 High St");
		save(add, R.string.contact_added);
		back();
		// The row shows name, phone and email; the address is not among its visible texts.
		assertEquals("[Alice | 555 0101 | alice@example.com]", rows().toString());

		AddContact edit = followRow(AddContact.class, 0);
		assertEquals("1 High St", text(edit, R.id.address));
		// The email icon starts a chooser that wraps an ACTION_SEND intent addressed to the
		// contact's email.
		click(edit, R.id.email_icon);
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("alice@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		type(edit, R.id.contact_name, "Alice Brown");
		save(edit, R.string.contact_updated);
		back();
		assertEquals("[Alice Brown | 555 0101 | alice@example.com]", rows().toString());

		// Contacts are deleted without a confirmation dialog, so the count drops at once.
		contextItem(R.id.context_delete, 0);
		assertEquals(0, count(Contact.CONTENT_URI));
	}

	/** Categories list, add with a type, edit, delete from the editor and the list. */
	@Test
	public void categories() {
		// Position 10 is the categories list, which starts with twelve seeded rows.
		open(10);
		assertEquals(12, rows().size());
		AddCategory add = follow(main, AddCategory.class, R.id.add_to_list);
		type(add, R.id.category_name, "Books");
		((Spinner) add.findViewById(R.id.category_type)).setSelection(1);
		save(add, R.string.category_added);
		assertEquals(Utils.CATEGORY_TYPE_EXPENDITURE + "", value(Category.CONTENT_URI,
				Category.CATERGORY_NAME, "Books", Category.CATERGORY_TYPE));
		back();
		assertTrue(rows().get(0).startsWith("Books"));

		AddCategory edit = followRow(AddCategory.class, 0);
		Spinner kind = (Spinner) edit.findViewById(R.id.category_type);
		// The editor restores the spinner to the stored type.
		assertEquals(1, kind.getSelectedItemPosition());
		type(edit, R.id.category_name, "Comics");
		// Position 0 maps to CATEGORY_TYPE_REVENUE.
		kind.setSelection(0);
		save(edit, R.string.category_updated);
		assertEquals(Utils.CATEGORY_TYPE_REVENUE + "", value(Category.CONTENT_URI,
				Category.CATERGORY_NAME, "Comics", Category.CATERGORY_TYPE));

		back();
		edit = followRow(AddCategory.class, 0);
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		assertTrue(edit.isFinishing());
		// Twelve seeded categories plus Books makes thirteen; deleting from the editor's menu
		// brings it back to twelve.
		assertEquals(12, count(Category.CONTENT_URI));
		back();
		contextItem(R.id.context_delete, 0);
		// Deleting from the list's context menu leaves eleven.
		assertEquals(11, count(Category.CONTENT_URI));
	}

	/** Notes list, add, edit, delete. */
	@Test
	public void notes() {
		// Position 13 is the notes list.
		open(13);
		AddNotes add = follow(main, AddNotes.class, R.id.add_to_list);
		type(add, R.id.notes_title, "Shopping");
		type(add, R.id.notes, "milk, bread");
		save(add, R.string.notes_added);
		back();
		assertTrue(rows().get(0).startsWith("Shopping | milk, bread"));
		// paused but still in sight, e.g. under a dialog, the list can still be drawn
		mainController.pause();
		assertTrue(rows().get(0).startsWith("Shopping | milk, bread"));
		mainController.resume();
		// idle() lets the work posted on resume finish before the next row is clicked.
		idle();

		AddNotes edit = followRow(AddNotes.class, 0);
		assertEquals("milk, bread", text(edit, R.id.notes));
		type(edit, R.id.notes, "milk, bread, eggs");
		save(edit, R.string.notes_updated);
		assertEquals("milk, bread, eggs",
				value(Notes.CONTENT_URI, Notes.NOTES_TITLE, "Shopping", Notes.NOTES));

		back();
		contextItem(R.id.context_delete, 0);
		assertEquals(0, count(Notes.CONTENT_URI));
	}

	/** Password set, changed and removed through Preferences. */
	@Test
	public void password() {
		// The password row's summary tells whether a password is set; it starts unset.
		Preferences prefs = openPreferences();
		Preference entry = pref(prefs, R.string.preference_password);
		assertEquals(main.getString(R.string.password_set_false), entry.getSummary());

		AddPassword set = openPassword(prefs);
		// With no password set the old-password row is hidden, so only the new password is asked.
		assertEquals(View.GONE, set.findViewById(R.id.old_password_row).getVisibility());
		type(set, R.id.new_password, "secret1");
		type(set, R.id.new_password_again, "secret1");
		type(set, R.id.hint, "first pet");
		save(set, R.string.newpassword_updated);
		assertEquals("secret1", Preferences.getPassword(main));
		// The summary is refreshed only on pause and resume of Preferences.
		prefsController.pause().resume();
		assertEquals(main.getString(R.string.password_set_true), entry.getSummary());

		AddPassword change = openPassword(prefs);
		assertEquals("first pet", text(change, R.id.hint));
		// Once a password exists, the Save button reads "change password".
		assertEquals(main.getString(R.string.change_password), text(change, R.id.save));
		type(change, R.id.old_password, "secret1");
		type(change, R.id.new_password, "secret2");
		type(change, R.id.new_password_again, "secret2");
		save(change, R.string.newpassword_updated);
		assertEquals("secret2", Preferences.getPassword(main));

		AddPassword remove = openPassword(prefs);
		// In change mode the Cancel button reads "remove password"; clicking it with the right old
		// password clears the password.
		assertEquals(main.getString(R.string.remove_password), text(remove, R.id.cancel));
		type(remove, R.id.old_password, "secret2");
		click(remove, R.id.cancel);
		assertToast(R.string.password_removed);
		assertNull(Preferences.getPassword(main));
		prefsController.pause().resume();
		assertEquals(main.getString(R.string.password_set_false), entry.getSummary());
	}

	/** The settings of Preferences (opened from the side menu) and what they show. */
	@Test
	public void preferenceSettings() {
		Preferences prefs = openPreferences();
		// The currency summary shows the entry label followed by its symbol, with two spaces
		// between them.
		pickInList(prefs, R.string.preference_currency, "Euro [EUR]");
		assertEquals("Euro [EUR]  €", pref(prefs, R.string.preference_currency).getSummary());
		pickInList(prefs, R.string.preference_currency_format, "100 $");
		assertEquals("100 $", pref(prefs, R.string.preference_currency_format).getSummary());
		pickInList(prefs, R.string.preference_date_format, "dd/mm/yyyy");
		pickInList(prefs, R.string.preference_group_by, "Contact");
		assertEquals("Contact", pref(prefs, R.string.preference_group_by).getSummary());
		// Tapping toggles the exclude-account-transfer setting on.
		tap(prefs, R.string.preference_exclude_account_transfer);
		// These calls return the stored choice indices for the picked entries.
		assertEquals(4, Preferences.getCurrencyFormat(main));
		assertEquals(4, Preferences.getDateFormat(main));
		assertEquals(1, Preferences.getGroupBy(main));
		assertTrue(Preferences.getIsExcludeAccountTransfer(main));

		// The screens follow them: no transfer among the recent entries, the total, the date.
		ContentValues transfer = new ContentValues();
		transfer.put(Payment.TYPE, Utils.ACCOUNT_TRANSFER);
		transfer.put(Payment.SOURCE_ACCOUNT_ID, 1);
		transfer.put(Payment.DESTINATION_ACCOUNT_ID, 2);
		resolver.insert(Payment.CONTENT_URI, transfer);
		back();
		// With transfers excluded, the home screen's recent list has no children at all.
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.recent_layout)).getChildCount());
		open(1);
		// The net total is zero, and the "100 $" format puts the euro symbol after the amount.
		assertEquals("0 €", text(main, R.id.summary));
		// Built without an intent, the transfer screen fills in today's date in the format picked
		// above.
		AccountTransfer t = Robolectric.buildActivity(AccountTransfer.class).setup().get();
		assertTrue(text(t, R.id.date).matches("\\d+/\\d+/\\d{4}"));

		// Reminder time: the time picker saves it and AlarmScheduler re-arms the alarms.
		tap(prefs, R.string.preference_remind_time);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(18, 30);
		// The positive button saves the time; idle() lets the saving run before the checks.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(18, Preferences.getAlarmHours(main));
		assertEquals(30, Preferences.getAlarmMinutes(main));
		assertEquals(Utils.buildTimeString(18, 30),
				pref(prefs, R.string.preference_remind_time).getSummary());
		// Saving the time also starts AlarmScheduler.
		assertEquals(AlarmScheduler.class.getName(),
				shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}

	/** Backup, the restore message and the pro/rate/share/feedback/FAQ intents. */
	@Test
	public void preferenceActions() {
		// Storage is reported as mounted so the backup path reaches its success toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Preferences prefs = openPreferences();
		tap(prefs, R.string.preference_backup);
		assertToast(R.string.backup_success);
		tap(prefs, R.string.preference_restore);
		assertToast(R.string.restore_message);

		tap(prefs, R.string.preference_download_pro);
		Intent pro = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pro.getAction());
		// The pro entry opens a VIEW intent on the store link held by Preferences.
		assertEquals(Preferences.PRO_APP_PLAY_URL, pro.getDataString());
		tap(prefs, R.string.preference_rate);
		// The rate link is built from this app's package name.
		assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
				shadowOf(prefs).getNextStartedActivity().getDataString());
		tap(prefs, R.string.preference_tell_a_friend);
		// Share and feedback both start a chooser, so the real intent is the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(prefs).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));
		tap(prefs, R.string.preference_feedback);
		Intent feedback = shadowOf(prefs).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", feedback.getType());
		assertEquals(main.getString(R.string.email_addr),
				feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(prefs, R.string.preference_faq);
		assertEquals(Help.class.getName(),
				shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- error paths ----

	/** AddAccount: empty name, a name in use (any case), and the last account kept. */
	@Test
	public void accountRejects() {
		// Error paths only; no test here changes the seeded data until the direct deletes below.
		open(1);
		AddAccount add = follow(main, AddAccount.class, R.id.add_to_list);
		// A name made only of spaces counts as empty, so it is trimmed before the check.
		type(add, R.id.account_name, "  ");
		save(add, R.string.account_name_empty);
		// "cash" clashes with the seeded Cash, so the name check ignores case.
		type(add, R.id.account_name, "cash");
		save(add, R.string.account_name_exists);
		// A rejected save leaves the editor open.
		assertFalse(add.isFinishing());
		// The same name check applies when editing: renaming row 1 to Personal is refused.
		AddAccount edit = followRow(AddAccount.class, 1);
		type(edit, R.id.account_name, "Personal");
		save(edit, R.string.account_name_exists);
		assertEquals(3, count(Account.CONTENT_URI));

		// Deleting ids 1 and 2 through the provider leaves a single account without using the UI.
		resolver.delete(Uri.withAppendedPath(Account.CONTENT_URI, "1"), null, null);
		resolver.delete(Uri.withAppendedPath(Account.CONTENT_URI, "2"), null, null);
		back();
		// Both delete paths, context menu and editor menu, refuse to remove the last account.
		contextItem(R.id.context_delete, 0);
		assertToast(R.string.delete_error_only_one_account);
		edit = followRow(AddAccount.class, 0);
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		assertToast(R.string.delete_error_only_one_account);
		assertEquals(1, count(Account.CONTENT_URI));
	}

	/** AccountTransfer: accounts missing or the same, amount empty, not a number or not above 0. */
	@Test
	public void transferRejects() {
		// Built without an intent, so no source account is preselected and the first save fails on
		// it.
		AccountTransfer t = Robolectric.buildActivity(AccountTransfer.class).setup().get();
		save(t, R.string.from_account_error);
		click(t, R.id.from_account);
		pickInDialog(0);
		save(t, R.string.to_account_error);
		click(t, R.id.to_account);
		// Choosing the same row as the source gives the same-accounts error.
		pickInDialog(0);
		save(t, R.string.transfer_same_accounts);
		click(t, R.id.to_account);
		pickInDialog(1);
		save(t, R.string.amount_empty);
		type(t, R.id.amount, "12x");
		save(t, R.string.invalid_amount);
		type(t, R.id.amount, "0");
		// "12x" and "0" give the same message, so the toast is reset to prove the second save
		// showed its own toast.
		ShadowToast.reset();
		save(t, R.string.invalid_amount);
		assertFalse(t.isFinishing());
		// Every save was rejected, so nothing reached the provider.
		assertEquals(0, count(Payment.CONTENT_URI));
	}

	/** AddContact: empty name, invalid email, a name in use. */
	@Test
	public void contactRejects() {
		open(9);
		AddContact add = follow(main, AddContact.class, R.id.add_to_list);
		// Nothing typed: the name check comes first.
		save(add, R.string.contact_name_empty);
		type(add, R.id.contact_name, "Bob");
		// This address is rejected by the email check even though the name is valid.
		type(add, R.id.email, "bob@nowhere");
		save(add, R.string.invalid_email);
		// An empty email is allowed, so the contact is saved.
		type(add, R.id.email, "");
		save(add, R.string.contact_added);
		add = follow(main, AddContact.class, R.id.add_to_list);
		// "BOB" clashes with the saved "Bob", so contact names are compared ignoring case.
		type(add, R.id.contact_name, "BOB");
		save(add, R.string.contact_name_exists);
		assertEquals(1, count(Contact.CONTENT_URI));
	}

	/** AddCategory and CategoryList: empty name, a name in use, and the last category kept. */
	@Test
	public void categoryRejects() {
		open(10);
		AddCategory add = follow(main, AddCategory.class, R.id.add_to_list);
		save(add, R.string.category_name_empty);
		// "food" matches a seeded category name, so it is refused.
		type(add, R.id.category_name, "food");
		save(add, R.string.category_name_exists);
		assertEquals(12, count(Category.CONTENT_URI));

		// The loop deletes ids 2 through 12, eleven deletes, so only one category should remain.
		for (int i = 2; i <= 12; i++)
			resolver.delete(Uri.withAppendedPath(Category.CONTENT_URI, i + ""), null, null);
		back();
		contextItem(R.id.context_delete, 0);
		assertToast(R.string.delete_error_only_one_category);
		AddCategory edit = followRow(AddCategory.class, 0);
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		assertToast(R.string.delete_error_only_one_category);
		assertEquals(1, count(Category.CONTENT_URI));
	}

	/** AddNotes: nothing typed, a title in use; a note without title takes its text as title. */
	@Test
	public void notesRejects() {
		open(13);
		AddNotes add = follow(main, AddNotes.class, R.id.add_to_list);
		// With neither title nor text the title check fails.
		save(add, R.string.notes_title_empty);
		// With only text typed, the note is saved and its text becomes its title.
		type(add, R.id.notes, "call bank");
		save(add, R.string.notes_added);
		assertEquals("call bank", value(Notes.CONTENT_URI, Notes.NOTES, "call bank", Notes.NOTES_TITLE));
		add = follow(main, AddNotes.class, R.id.add_to_list);
		// "Call Bank" clashes with the title "call bank", so titles are compared ignoring case.
		type(add, R.id.notes_title, "Call Bank");
		save(add, R.string.notes_title_exists);
		assertEquals(1, count(Notes.CONTENT_URI));
	}

	/** AddPassword: new password empty, short or repeated wrong; old password empty or wrong. */
	@Test
	public void passwordRejects() {
		AddPassword set = Robolectric.buildActivity(AddPassword.class).setup().get();
		save(set, R.string.empty_newpassword);
		// Four characters is too short; the five characters used next pass the length check.
		type(set, R.id.new_password, "abcd");
		save(set, R.string.newpassword_length);
		type(set, R.id.new_password, "abcde");
		type(set, R.id.new_password_again, "abcdf");
		save(set, R.string.newpassword_match);
		assertNull(Preferences.getPassword(main));

		// Saving a password directly makes the next AddPassword open in change mode.
		Preferences.savePassword(main, "abcde");
		AddPassword change = Robolectric.buildActivity(AddPassword.class).setup().get();
		type(change, R.id.new_password, "fghij");
		type(change, R.id.new_password_again, "fghij");
		save(change, R.string.empty_oldpassword);
		type(change, R.id.old_password, "wrong");
		save(change, R.string.incorrect_oldpassword);
		// Save and Cancel show the same message, so the reset proves Cancel produced its own
		// toast.
		ShadowToast.reset();
		click(change, R.id.cancel);
		assertToast(R.string.incorrect_oldpassword);
		// Neither change nor removal went through with the wrong old password.
		assertEquals("abcde", Preferences.getPassword(main));
	}

	// ---- driving ----

	static void idle() {
		// Runs every task queued on the main looper: list loads, toasts and started screens all
		// happen through it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the side-menu entry at that position. */
	void open(int position) {
		// The menu must be showing before its ListView is looked up inside menu_frame; the
		// position doubles as the row id.
		main.showMenu();
		ListView menu = (ListView) main.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		menu.performItemClick(null, position, position);
		idle();
	}

	/** The user comes back to the launcher from another screen. */
	void back() {
		// Pausing and resuming the launcher stands in for returning from another screen; it does
		// not finish the screens that were opened.
		mainController.pause().resume();
		idle();
	}

	ListView list() {
		// The list of whichever screen currently fills content_frame.
		return (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.list);
	}

	/** What each row of the current list shows: its visible texts joined by " | ". */
	List<String> rows() {
		ListView lv = list();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			// getView with a null convert view inflates a fresh row for each position, so every
			// row is read, not only those on screen.
			collect(lv.getAdapter().getView(i, null, lv), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	static void collect(View v, List<String> texts) {
		// A view that is not VISIBLE skips its whole subtree, so hidden texts never reach a row.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Blank texts are dropped, but kept texts are added untrimmed.
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Clicks the button and starts the screen it asks for, with that intent. */
	<T extends Activity> T follow(Activity from, Class<T> screen, int button) {
		// The click has to record a started intent, or start() fails on it.
		click(from, button);
		return start(from, screen);
	}

	<T extends Activity> T followRow(Class<T> screen, int position) {
		ListView lv = list();
		// The inflated row view and the adapter's row id are passed as a real tap would pass them.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position,
				lv.getAdapter().getItemId(position));
		return start(main, screen);
	}

	/** Taps the first row of the home screen's recent transactions. */
	AccountTransfer followRecent() {
		// Only the first recent entry is tapped, and it must open AccountTransfer.
		ViewGroup recent = (ViewGroup) main.findViewById(R.id.recent_layout);
		recent.getChildAt(0).performClick();
		return start(main, AccountTransfer.class);
	}

	static <T extends Activity> T start(Activity from, Class<T> screen) {
		// getNextStartedActivity takes the next recorded intent, so each follow step consumes
		// exactly one started screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The same intent is replayed so the new screen sees its extras, such as the row id being
		// edited.
		T started = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return started;
	}

	/** Long-press on a row of the current list and the context menu item picked. */
	void contextItem(final int item, final int position) {
		// A long press is skipped: the menu item is handed straight to onMenuItemSelected, with
		// menu info carrying the position and adapter row id as the list would supply them.
		final long rowId = list().getAdapter().getItemId(position);
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, rowId);
			}
		});
		idle();
	}

	/** Picks the row of the accounts dialog of AccountTransfer. */
	static void pickInDialog(int position) {
		// Uses the latest dialog, so the accounts dialog must be the one most recently shown.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
		idle();
	}

	/** Preferences from the last side-menu entry. */
	Preferences openPreferences() {
		// Position 15 is the last side-menu entry; the Preferences screen is built from the intent
		// it starts.
		open(15);
		prefsController = Robolectric.buildActivity(Preferences.class,
				shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return prefsController.get();
	}

	static AddPassword openPassword(Preferences prefs) {
		tap(prefs, R.string.preference_password);
		return start(prefs, AddPassword.class);
	}

	static Preference pref(Preferences prefs, int key) {
		// Preference keys are the text of string resources, so the resource id is resolved first.
		return prefs.findPreference(prefs.getString(key));
	}

	/** Taps the preference's row in the screen's list. */
	static void tap(Preferences prefs, int key) {
		// The row is found by the identity of the adapter item, and a preference that is not
		// listed fails the test.
		Preference p = pref(prefs, key);
		ListView lv = prefs.getListView();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == p) {
				lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row for " + p.getKey());
	}

	/** Taps a list preference and picks the entry in its dialog. */
	static void pickInList(Preferences prefs, int key, String entry) {
		tap(prefs, key);
		ListPreference p = (ListPreference) pref(prefs, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The entry is looked up by its label; a label not among the entries gives index -1.
		shadowOf(dialog).clickOnItem(java.util.Arrays.asList(p.getEntries()).indexOf(entry));
		idle();
	}

	/** The view of a screen: an Activity or a Dialog. */
	static View find(Object screen, int id) {
		// Any screen that is not an Activity is cast to Dialog.
		return screen instanceof Activity ? ((Activity) screen).findViewById(id)
				: ((Dialog) screen).findViewById(id);
	}

	static void type(Object screen, int id, String text) {
		((EditText) find(screen, id)).setText(text);
	}

	static void click(Object screen, int id) {
		// idle() lets the click's posted work, such as toasts and started screens, run at once.
		find(screen, id).performClick();
		idle();
	}

	static String text(Object screen, int id) {
		return ((TextView) find(screen, id)).getText().toString();
	}

	/** Clicks Save and checks the toast it shows. */
	static void save(Object screen, int message) {
		// Every save clicks the view with id save, on activities and dialogs alike.
		click(screen, R.id.save);
		assertToast(message);
	}

	static void assertToast(int message) {
		// Only the latest toast is compared, so a leftover identical toast can satisfy it; the
		// tests reset toasts where that matters.
		assertEquals(RuntimeEnvironment.getApplication().getString(message),
				ShadowToast.getTextOfLatestToast());
	}

	// ---- provider ----

	void payment(int type, long account, String amount) {
		// Only type, account and amount are set; the provider supplies whatever else the row
		// needs.
		ContentValues values = new ContentValues();
		values.put(Payment.TYPE, type);
		values.put(Payment.ACCOUNT_ID, account);
		values.put(Payment.AMOUNT_DECIMAL, amount);
		resolver.insert(Payment.CONTENT_URI, values);
	}

	int count(Uri uri) {
		// The cursor is closed by try-with-resources even when an assertion fails.
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	ContentValues only(Uri uri) {
		ContentValues values = new ContentValues();
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			// Fails unless the table holds exactly one row, then copies that row's columns.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(c, values);
		}
		return values;
	}

	String value(Uri uri, String column, String match, String wanted) {
		// Returns the wanted column of the first row whose column equals match, or null when none
		// does.
		try (Cursor c = resolver.query(uri, new String[] { wanted }, column + " = ?",
				new String[] { match }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	long id(Uri uri, String column, String match) {
		String v = value(uri, column, match, "_id");
		// -1 marks a missing row, which the delete checks rely on.
		return v == null ? -1 : Long.parseLong(v);
	}
}
