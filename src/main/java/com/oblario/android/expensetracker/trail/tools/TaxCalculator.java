/*
 * Takes an amount and a tax percentage from the screen. When the calculate button is pressed, it
 * checks each entry in turn and stops with a toast at the first problem. Otherwise it writes the
 * tax and the amount plus tax into the result view, each with two decimals. The title bar keeps
 * only its back button, which closes the screen.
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
 * Adds a tax percentage to an amount: shows the tax and the total.
 */
public class TaxCalculator extends Activity {

	/**
	 * Bound in onCreate and read by calculateTax, so calculateTax must not run before onCreate.
	 */
	EditText amountEditText, taxEditText;

	TextView result;

	Button calculate;

	/**
	 * Kept from onCreate to look up the labels written into the result text.
	 */
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tax_calc);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.tax_calc);

		Button add = (Button) findViewById(R.id.add);
		// The title bar's add and menu buttons are hidden on this screen.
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

		amountEditText = (EditText) findViewById(R.id.amount);
		taxEditText = (EditText) findViewById(R.id.tax_percent);
		result = (TextView) findViewById(R.id.result);

		calculate = (Button) findViewById(R.id.calculate);
		calculate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calculateTax(getBaseContext());
			}
		});
	}

	/** Method to calculate the tax */
	void calculateTax(Context context) {

		// Both entries are trimmed, so a field holding only spaces counts as empty.
		String payment = amountEditText.getText().toString().trim();
		String tax = taxEditText.getText().toString().trim();

		if (payment.equals("")) {
			Toast.makeText(context, R.string.empty_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (tax.equals("")) {
			Toast.makeText(context, R.string.empty_tax, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		double amount = 0;

		try {
			amount = Double.parseDouble(payment);
		} catch (NumberFormatException e) {
			// Text that does not parse becomes 0, which the next check rejects as an invalid
			// amount.
			amount = 0;
		}
		// Written as a negation so that NaN, which parseDouble accepts, is rejected along with
		// zero and negatives.
		if (!(amount > 0)) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		double percent = -1;

		try {
			percent = Double.parseDouble(tax);
		} catch (NumberFormatException e) {
			// Unparseable text becomes -1 and fails the check below, while 0 % passes and gives a
			// tax of 0.
			percent = -1;
		}
		if (!(percent >= 0)) {
			Toast.makeText(context, R.string.invalid_tax, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Example: 200 at 18 % gives a tax of 36 and a total of 236.
		double taxAmount = amount * percent / 100;
		// The pattern 0.00 gives exactly two decimals and a leading zero, so a tax of 0.5 shows as
		// 0.50.
		DecimalFormat df = new DecimalFormat("0.00");
		result.setText(resources.getString(R.string.tax) + " : " + df.format(taxAmount)
				+ "\n" + resources.getString(R.string.total_amount) + " : "
				+ df.format(amount + taxAmount));
	}
}
