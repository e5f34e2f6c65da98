/*
 * Runs the main screen. When a password is stored, entry is gated by a prompt. After that, a
 * side-menu fragment and a home fragment go into two frames, and the reminder alarms are
 * scheduled. Launcher shortcuts and options-menu choices lead to content fragments or other
 * activities. onCreate calls checkPassword, which either calls loadContent straight away or shows
 * a dialog whose OK button calls loadContent on a match. The flags isIncorrectPassword and
 * isPasswordDialogVisible are shared by checkPassword, onResume and onNewIntent, so content is not
 * loaded while the prompt is up. Fragments such as ReminderList drive the frames through showMenu,
 * showContent and switchContent.
 */
package com.oblario.android.expensetracker.trail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.appwidget.AppWidgetManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.reminder.AlarmScheduler;


public class MainActivity extends FragmentActivity {

	EditText passwordText;
	Context context;
	AlertDialog.Builder builder;
	Dialog passwordDialog;
	/**
	 * Set after a wrong entry so the next prompt shows the incorrect-password message and the hint
	 * toast; cleared on a match.
	 */
	boolean isIncorrectPassword = false;
	/**
	 * True from show() until the OK button handles the entry; onResume and onNewIntent skip
	 * loadContent while it is set.
	 */
	boolean isPasswordDialogVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		context = this;
		checkPassword();
	}

	// Shows the password prompt while a password is stored. A FragmentActivity cannot run onCreate
	// twice, so a wrong password shows the prompt again from here.
	void checkPassword() {
		if (Preferences.getPassword(getBaseContext()) == null)
			loadContent();
		else {
			

			// Only one prompt at a time: a call while the dialog is up does nothing.
			if (isPasswordDialogVisible == false) {

				passwordDialog = new Dialog(context, R.style.FullHeightDialog);
				passwordDialog.setContentView(R.layout.password_dialog);
				passwordDialog.setCancelable(true);

				TextView title = (TextView) passwordDialog
						.findViewById(R.id.title);
				title.setText(R.string.security);

				TextView message = (TextView) passwordDialog
						.findViewById(R.id.tvmessagedialogtext);
				passwordText = (EditText) passwordDialog
						.findViewById(R.id.passwordtext);
				Button ok = (Button) passwordDialog
						.findViewById(R.id.bmessageDialogYes);

				if (isIncorrectPassword)
					message.setText(R.string.incorrect_password);
				else
					message.setText(R.string.enter_password);

				passwordText
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);

				// Back dismisses the prompt and finishes the activity, so backing out leaves the
				// app instead of revealing the content behind the dialog; returning false lets the
				// key reach the default handling too.
				passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (isPasswordDialogVisible == true) {
								passwordDialog.dismiss();
							}
							finish();
						}
						return false;
					}
				});

				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String enteredPassword = passwordText.getText()
								.toString();
						String storedPassword = Preferences
								.getPassword(getBaseContext());
						// The stored password is read again at click time and must match the
						// entered text exactly.
						if (enteredPassword.equals(storedPassword)) {
							passwordDialog.dismiss();
							loadContent();
							isIncorrectPassword = false;
							isPasswordDialogVisible = false;
						} else {
							passwordDialog.dismiss();
							// The visible flag is cleared before calling checkPassword, or the
							// guard above would stop the new prompt that shows the
							// incorrect-password message.
							isIncorrectPassword = true;
							isPasswordDialogVisible = false;
							checkPassword();
						}
					}
				});

				passwordDialog.show();
				isPasswordDialogVisible = true;
				// The hint is toasted only after a wrong entry and only when a non-empty hint is
				// stored.
				if (isIncorrectPassword) {
					String hint = Preferences.getPasswordHint(context);
					if (hint != null && hint.length() > 0) {
						Toast.makeText(context,
								getResources().getString(R.string.hint)
										+ " : " + hint, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	void loadContent() {
		// The side menu and the home screen are added once; the restored ones are kept.
		if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.menu_frame, new MenuFragment())
					.add(R.id.content_frame, new Overview()).commit();
		}
		// Runs on every loadContent, that is from the password path, onResume and onNewIntent, so
		// shortcuts and alarms are handled each time the screen comes back.
		shortcutCheck();
		setAlarm();
	}

	private void setAlarm() {
		int AlarmHour = Preferences.getAlarmHours(context);
		int AlarmMin = Preferences.getAlarmMinutes(context);
		// Both calls use the stored reminder time and differ only in the boolean passed to
		// AlarmScheduler.
		AlarmScheduler.SetAlarm(context, false, AlarmHour, AlarmMin);
		AlarmScheduler.SetAlarm(context, true, AlarmHour, AlarmMin);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs before each showing of the menu, so without clear the inflated
		// items would pile up.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_options_menu, menu);

		// Adds a menu item for each activity that declares CATEGORY_ALTERNATIVE for this intent's
		// data.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this, NotesList.class), null, intent, 0, null);
		// The lock item appears only when a password is stored.
		if (Preferences.getPassword(getBaseContext()) == null) {
			MenuItem item = menu.findItem(R.id.menu_lock);
			item.setEnabled(false);
			item.setVisible(false);

		} else {
			MenuItem item = menu.findItem(R.id.menu_lock);
			item.setEnabled(true);
			item.setVisible(true);

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_addrevenue:
			Intent ir = new Intent(getBaseContext(), AddPayment.class);
			// The type goes as a String, so CREDIT (1) is sent as "1"; AddPayment reads it under
			// PAYMENT_TYPE_KEY.
			ir.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
			startActivity(ir);
			return true;

		case R.id.menu_addexpenditure:
			Intent ie = new Intent(getBaseContext(), AddPayment.class);
			ie.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
			startActivity(ie);
			return true;

		case R.id.menu_search:
			switchContent(new Search());
			return true;

		case R.id.menu_preferences:
			startActivity(new Intent(this, Preferences.class));
			return true;

		case R.id.menu_lock: {
			// Locking finishes the activity; a new launch goes through onCreate and checkPassword
			// again.
			finish();

			return true;
		}

		case R.id.menu_help: {
			startActivity(new Intent(this, Help.class));
			return true;
		}

		case R.id.menu_about: {
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If loading the content throws, the prompt is shown again with the normal
			// enter-password message.
			if (!isPasswordDialogVisible)
				loadContent();
		} catch (Exception e) {
			isIncorrectPassword = false;
			checkPassword();
		}

	}

	void shortcutCheck() {
		Intent intent = getIntent();
		Resources r = getResources();
		// Acts only when the source extra and the item extra are both present and non-null; the
		// item name is matched against the localized revenue, expenditure, tools and notes labels.
		if (intent.hasExtra(Utils.SHORTCUT_SOURCE_NAME)) {
			if (intent.getStringExtra(Utils.SHORTCUT_SOURCE_NAME) != null) {
				if (intent.hasExtra(Utils.SHORTCUT_ITEM_NAME)) {
					if (intent.getStringExtra(Utils.SHORTCUT_ITEM_NAME) != null) {
						String itemName = intent
								.getStringExtra(Utils.SHORTCUT_ITEM_NAME);
						if (itemName.equals(r.getString(R.string.revenue))) {
							Bundle i = new Bundle();
							i.putString(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT
									+ "");
							// The source marker travels with the list's arguments so PaymentsList
							// can tell it was opened from a shortcut.
							i.putString(Utils.SHORTCUT_SOURCE_NAME,
									Utils.SHORTCUT_SOURCE_VALUE);
							Fragment list = new PaymentsList();
							list.setArguments(i);
							switchContent(list);
						} else if (itemName.equals(r
								.getString(R.string.expenditure))) {
							Bundle i = new Bundle();
							i.putString(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT
									+ "");
							i.putString(Utils.SHORTCUT_SOURCE_NAME,
									Utils.SHORTCUT_SOURCE_VALUE);
							Fragment list = new PaymentsList();
							list.setArguments(i);
							switchContent(list);
						} else if (itemName.equals(r.getString(R.string.tools))) {
							switchContent(new Tools());
						} else if (itemName.equals(r.getString(R.string.notes))) {
							switchContent(new NotesList());
						}
					}
				}
				// Both extras are removed once the source is seen, even if no item matched, so a
				// later onResume does not switch the content again.
				intent.removeExtra(Utils.SHORTCUT_SOURCE_NAME);
				intent.removeExtra(Utils.SHORTCUT_ITEM_NAME);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so shortcutCheck reads its extras rather than the launching
		// intent's.
		setIntent(intent);

		// While the prompt is up the extras stay on the intent and are handled when OK loads the
		// content.
		if (!isPasswordDialogVisible)
			loadContent();

	}

	/** Shows the side menu over the content. */
	public void showMenu() {
		findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
	}

	/** Hides the side menu. */
	public void showContent() {
		findViewById(R.id.menu_frame).setVisibility(View.GONE);
	}

	/** Shows the fragment as the content and closes the side menu. */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		// The side menu is hidden after every switch so the new content is visible.
		showContent();
	}

	/** Sends ACTION_APPWIDGET_UPDATE to WidgetProvider, with the ids of its placed widgets. */
	public void updateWidget() {
		Intent update = new Intent(this, WidgetProvider.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Collects the ids of every widget of WidgetProvider placed on screen, so the broadcast
		// updates all of them.
		int[] widgetsAll = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), WidgetProvider.class));
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetsAll);
		sendBroadcast(update);
	}
}
