/*
 * Reads a bill, a tip percentage and a head count. On the calculate button it checks them in that
 * order and stops with a toast at the first empty or invalid entry. Valid input gives the tip, the
 * bill plus tip, and that total divided among the people, each shown with two decimals in the
 * result view. The title bar keeps only its back button, which closes the screen.
 */
package com.oblario.android.expensetracker.trail.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;

import java.text.DecimalFormat;

/**
 * Splits a bill with a tip among a number of people: shows the tip, the total and each one's
 * share.
 */
public class TipCalculator extends Activity {

	/**
	 * Bound in onCreate and read by calculateTip, so calculateTip must not run before onCreate.
	 */
	EditText billEditText, tipEditText, peopleEditText;

	TextView result;

	Button calculate;

	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_calc);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.tip_calc);

		Button add = (Button) findViewById(R.id.add);
		add.setVisibility(View.GONE);

		Button menu = (Button) findViewById(R.id.menu_icon);
		menu.setVisibility(View.GONE);

		Button back = (Button) findViewById(R.id.back_icon);
		back.setBackgroundResource(R.drawable.back_bg);
		back.setVisibility(View.VISIBLE);

		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		resources = getResources();

		billEditText = (EditText) findViewById(R.id.bill);
		tipEditText = (EditText) findViewById(R.id.tip_percent);
		peopleEditText = (EditText) findViewById(R.id.people);
		result = (TextView) findViewById(R.id.result);

		calculate = (Button) findViewById(R.id.calculate);
		calculate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calculateTip(getBaseContext());
			}
		});
	}

	/** Method to calculate the tip */
	void calculateTip(Context context) {

		String bill = billEditText.getText().toString().trim();
		String tip = tipEditText.getText().toString().trim();
		// All three entries are trimmed, and the empty checks come before any parsing so each
		// missing field gets its own message.
		String people = peopleEditText.getText().toString().trim();

		if (bill.equals("")) {
			Toast.makeText(context, R.string.empty_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (tip.equals("")) {
			Toast.makeText(context, R.string.empty_tip, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (people.equals("")) {
			Toast.makeText(context, R.string.empty_people, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		double amount = 0;

		try {
			amount = Double.parseDouble(bill);
		} catch (NumberFormatException e) {
			amount = 0;
		}
		// Unparseable bill text became 0 above, and the negated test also rejects NaN.
		if (!(amount > 0)) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		double percent = -1;

		try {
			percent = Double.parseDouble(tip);
		} catch (NumberFormatException e) {
			percent = -1;
		}
		// A tip of 0 % is accepted; only negatives, NaN and unparseable text (turned into -1) are
		// refused.
		if (!(percent >= 0)) {
			Toast.makeText(context, R.string.invalid_tip, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		int persons = 0;

		try {
			persons = Integer.parseInt(people);
		} catch (NumberFormatException e) {
			// parseInt takes whole numbers only, so 2.5 or a value beyond int range lands here and
			// becomes 0.
			persons = 0;
		}
		// At least one person is required, which also keeps the per-person division below from
		// dividing by zero.
		if (persons < 1) {
			Toast.makeText(context, R.string.invalid_people, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Example: a bill of 100 with 15 % for 2 people gives a tip of 15, a total of 115 and 57.50
		// each.
		double tipAmount = amount * percent / 100;
		double total = amount + tipAmount;
		DecimalFormat df = new DecimalFormat("0.00");
		// Only the displayed values are rounded, so the shares times the head count can miss the
		// total by a cent: 100 for 3 people shows 33.33 each.
		result.setText(resources.getString(R.string.tip) + " : " + df.format(tipAmount)
				+ "\n" + resources.getString(R.string.total_amount) + " : "
				+ df.format(total) + "\n" + resources.getString(R.string.per_person)
				+ " : " + df.format(total / persons));
	}
}
