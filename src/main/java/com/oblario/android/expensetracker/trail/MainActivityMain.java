package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.adapter.GridListAdapter;
import com.oblario.android.expensetracker.trail.add.AddCategory;
import com.oblario.android.expensetracker.trail.add.AddContact;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.popupwindow.ActionItem;
import com.oblario.android.expensetracker.trail.popupwindow.QuickAction;
import com.oblario.android.expensetracker.trail.reminder.AlarmScheduler;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivityMain extends Activity {

	TextView summary;
	EditText passwordText;
	Context context;
	AlertDialog.Builder builder;
	Dialog passwordDialog;
	boolean isIncorrectPassword = false;
	boolean isPasswordDialogVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		context = this;

		if (Preferences.getPassword(getBaseContext()) == null)
			loadContent();
		else {
			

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
						if (enteredPassword.equals(storedPassword)) {
							passwordDialog.dismiss();
							loadContent();
							isIncorrectPassword = false;
							isPasswordDialogVisible = false;
						} else {
							passwordDialog.dismiss();
							isIncorrectPassword = true;
							isPasswordDialogVisible = false;
							onCreate(null);
						}
					}
				});

				passwordDialog.show();
				isPasswordDialogVisible = true;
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
		shortcutCheck();
		setAlarm();

		Button accountsButton = (Button) findViewById(R.id.menu_icon);
		Button addButton = (Button) findViewById(R.id.add);

		accountsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), AccountsList.class);
				startActivity(intent);
			}
		});

		// ActionItems for quickAction list: 3 revenue, 4 expenditure, 1 contact, 2 category
		Resources r = getResources();
		ActionItem ai1 = new ActionItem(3,
				r.getString(R.string.add_revenue));
		ActionItem ai2 = new ActionItem(4,
				r.getString(R.string.add_expenditure));
		ActionItem ai3 = new ActionItem(1,
				r.getString(R.string.add_contact));
		ActionItem ai4 = new ActionItem(2,
				r.getString(R.string.add_category));

		final QuickAction quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(ai1);
		quickAction.addActionItem(ai2);
		quickAction.addActionItem(ai3);
		quickAction.addActionItem(ai4);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						quickAction.getActionItem(pos);

						if (actionId == 3) {
							Intent i = new Intent(getBaseContext(),
									AddPayment.class);
							i.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT
									+ "");
							startActivity(i);
						} else if (actionId == 4) {
							Intent i = new Intent(getBaseContext(),
									AddPayment.class);
							i.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT
									+ "");
							startActivity(i);
						} else if (actionId == 1) {
							Intent i = new Intent(getBaseContext(),
									AddContact.class);
							startActivity(i);
						} else if (actionId == 2) {
							Intent i = new Intent(getBaseContext(),
									AddCategory.class);
							startActivity(i);
						}
					}
				});

		quickAction
				.setOnDismissListener(new QuickAction.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

		ArrayList<Integer> itemTitleList = new ArrayList<Integer>();

		ArrayList<Integer> itemIconList = new ArrayList<Integer>();

		final GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new GridListAdapter(MainActivityMain.this,
				itemTitleList, itemIconList));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				switch (position) {
				
				case 0:
					Intent ir = new Intent(getBaseContext(), PaymentsList.class);
					ir.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
					startActivity(ir);
					break;
					
				case 1:
					Intent ie = new Intent(getBaseContext(), PaymentsList.class);
					ie.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
					startActivity(ie);
					break;
					
				case 2:
					Intent ic = new Intent(getBaseContext(), ContactsList.class);
					startActivity(ic);
					break;
					
				case 3:
					Intent it = new Intent(getBaseContext(), TemplateList.class);
					startActivity(it);
					break;

				case 4:
					Intent icat = new Intent(getBaseContext(), CategoryList.class);
					startActivity(icat);
					break;
					
				case 5:
					Intent remi = new Intent(getBaseContext(), ReminderList.class);
					startActivity(remi);
					break;

				case 6:
					Intent ib = new Intent(getBaseContext(), BudgetListTab.class);
					startActivity(ib);
					break;

				case 7:
					Intent iucl = new Intent(getBaseContext(), UncategorizedList.class);
					startActivity(iucl);
					break;
					
				case 8:
					Intent il = new Intent(getBaseContext(), LastEntriesList.class);
					startActivity(il);
					break;

				case 9:
					Intent is = new Intent(getBaseContext(), Statistics.class);
					startActivity(is);
					break;

				case 10:
					Intent search = new Intent(getBaseContext(), Search.class);
					startActivity(search);
					break;

				case 11:
					Intent toolsIntent = new Intent(getBaseContext(), Tools.class);
					startActivity(toolsIntent);
					break;
					
				case 12:
					Intent notesIntent = new Intent(getBaseContext(), NotesList.class);
					startActivity(notesIntent);
					break;
					
				case 13:
					Intent exportIntent = new Intent(getBaseContext(), Export.class);
					startActivity(exportIntent);
					break;
				}

			}
		});

		summary = (TextView) findViewById(R.id.summary);

		updateSummary();
	}

	private void setAlarm() {
		int AlarmHour = Preferences.getAlarmHours(context);
		int AlarmMin = Preferences.getAlarmMinutes(context);
		AlarmScheduler.SetAlarm(context, false, AlarmHour, AlarmMin);
		AlarmScheduler.SetAlarm(context, true, AlarmHour, AlarmMin);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_options_menu, menu);

		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this, NotesList.class), null, intent, 0, null);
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
			ir.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
			startActivity(ir);
			return true;

		case R.id.menu_addexpenditure:
			Intent ie = new Intent(getBaseContext(), AddPayment.class);
			ie.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
			startActivity(ie);
			return true;

		case R.id.menu_search:
			startActivity(new Intent(this, Search.class));
			return true;

		case R.id.menu_preferences:
			startActivity(new Intent(this, Preferences.class));
			return true;

		case R.id.menu_lock: {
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
			if (!isPasswordDialogVisible)
				loadContent();
		} catch (Exception e) {
			isIncorrectPassword = false;
			onCreate(null);
		}

	}

	void updateSummary() {
		double totalRevenue = DBProvider.getTotalRevenue(getBaseContext());
		double totalExpenditure = DBProvider.getTotalExpense(getBaseContext());
		double total = totalRevenue - totalExpenditure;
		if (total != 0.00) {
			DecimalFormat df = new DecimalFormat("###.##");
			summary.setText(getResources().getString(R.string.total_balance)
					+ " : "
					+ Preferences.getFormattedCurrency(getBaseContext(), df.format(total) + ""));

			summary.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(),
							AccountsList.class);
					startActivity(intent);
				}
			});
		}
	}

	void shortcutCheck() {
		Intent intent = getIntent();
		Resources r = getResources();
		if (intent.hasExtra(Utils.SHORTCUT_SOURCE_NAME)) {
			if (intent.getStringExtra(Utils.SHORTCUT_SOURCE_NAME) != null) {
				if (intent.hasExtra(Utils.SHORTCUT_ITEM_NAME)) {
					if (intent.getStringExtra(Utils.SHORTCUT_ITEM_NAME) != null) {
						String itemName = intent
								.getStringExtra(Utils.SHORTCUT_ITEM_NAME);
						if (itemName.equals(r.getString(R.string.revenue))) {
							Intent i = new Intent(context, PaymentsList.class);
							i.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT
									+ "");
							i.putExtra(Utils.SHORTCUT_SOURCE_NAME,
									Utils.SHORTCUT_SOURCE_VALUE);
							startActivity(i);
							finish();
						} else if (itemName.equals(r
								.getString(R.string.expenditure))) {
							Intent i = new Intent(context, PaymentsList.class);
							i.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT
									+ "");
							i.putExtra(Utils.SHORTCUT_SOURCE_NAME,
									Utils.SHORTCUT_SOURCE_VALUE);
							startActivity(i);
							finish();
						} else if (itemName.equals(r.getString(R.string.tools))) {
							Intent i = new Intent(context, Tools.class);
							i.putExtra(Utils.SHORTCUT_SOURCE_NAME, Utils.SHORTCUT_SOURCE_VALUE);
							startActivity(i);
							finish();
						} else if (itemName.equals(r.getString(R.string.notes))) {
							Intent i = new Intent(context, NotesList.class);
							i.putExtra(Utils.SHORTCUT_SOURCE_NAME, Utils.SHORTCUT_SOURCE_VALUE);
							startActivity(i);
							finish();
						}
					}
				}
				intent.removeExtra(Utils.SHORTCUT_SOURCE_NAME);
				intent.removeExtra(Utils.SHORTCUT_ITEM_NAME);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		if (!isPasswordDialogVisible)
			loadContent();

	}

}
