package com.oblario.android.expensetracker.trail.tools.calc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.tools.CurrencyConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A calculator that works each operator on the running result as it is pressed. Started with
 * Utils.CALC_FROM_PAYMENT, its use button returns the result to the caller with result code 1889
 * and the String extra "value" ("." separator). The convert button fetches an amount from
 * CurrencyConverter, which comes back with result code 1891.
 */
public class Calculator extends Activity {

	TextView display;

	/** The result so far, null until a number is taken in. */
	BigDecimal result = null;

	/** The pending operator button id, 0 for none. */
	int operator = 0;

	/** The number being typed, "" when none. */
	String entry = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.calc);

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

		display = (TextView) findViewById(R.id.display);

		int[] keys = { R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3,
				R.id.digit_4, R.id.digit_5, R.id.digit_6, R.id.digit_7,
				R.id.digit_8, R.id.digit_9, R.id.point, R.id.plus, R.id.minus,
				R.id.multiply, R.id.divide, R.id.equals, R.id.clear,
				R.id.convert, R.id.use };
		View.OnClickListener keyListener = new View.OnClickListener() {

			public void onClick(View v) {
				press(v);
			}
		};
		for (int key : keys) {
			findViewById(key).setOnClickListener(keyListener);
		}

		Intent intent = getIntent();
		// The use button only shows when a payment screen waits for the result.
		if (!intent.hasExtra(Utils.CALC_FROM_PAYMENT)) {
			findViewById(R.id.use).setVisibility(View.GONE);
		}
		// The caller's amount, if any, is the first number.
		String amount = intent.getStringExtra(Payment.AMOUNT_DECIMAL);
		if (amount != null) {
			setEntry(amount);
		}
	}

	void press(View key) {
		int id = key.getId();
		if (id == R.id.point) {
			if (entry.length() == 0) {
				entry = "0";
			}
			if (entry.indexOf('.') < 0) {
				entry += ".";
			}
			display.setText(entry);
		} else if (id == R.id.plus || id == R.id.minus || id == R.id.multiply
				|| id == R.id.divide) {
			if (entry.length() > 0 && !evaluate()) {
				return;
			}
			if (result == null) {
				result = BigDecimal.ZERO;
			}
			operator = id;
		} else if (id == R.id.equals) {
			if (entry.length() == 0 || evaluate()) {
				operator = 0;
			}
		} else if (id == R.id.clear) {
			result = null;
			operator = 0;
			entry = "";
			display.setText("0");
		} else if (id == R.id.convert) {
			Intent intent = new Intent(this, CurrencyConverter.class);
			intent.putExtra(Utils.CURRENCY_CONVERTER_FROM_CALC, "1");
			startActivityForResult(intent, 1890);
		} else if (id == R.id.use) {
			if (entry.length() > 0 && !evaluate()) {
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("value", result == null ? "0" : result.toPlainString());
			setResult(1889, intent);
			finish();
		} else {
			// A digit key: its label is the digit.
			if (entry.equals("0")) {
				entry = "";
			}
			entry += ((Button) key).getText();
			display.setText(entry);
		}
	}

	/**
	 * Works the pending operator on the result and the typed number. Division by zero shows a
	 * toast and keeps the typed number.
	 */
	boolean evaluate() {
		BigDecimal value = new BigDecimal(entry);
		if (operator == 0 || result == null) {
			result = value;
		} else if (operator == R.id.plus) {
			result = result.add(value);
		} else if (operator == R.id.minus) {
			result = result.subtract(value);
		} else if (operator == R.id.multiply) {
			result = result.multiply(value);
		} else if (value.signum() == 0) {
			Toast.makeText(this, R.string.calc_divide_by_zero, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else {
			result = result.divide(value, 10, RoundingMode.HALF_UP);
		}
		result = result.stripTrailingZeros();
		entry = "";
		display.setText(result.toPlainString());
		return true;
	}

	/** Takes a number given as text as the typed number; text that is no number is ignored. */
	void setEntry(String text) {
		try {
			entry = new BigDecimal(text.trim()).toPlainString();
			display.setText(entry);
		} catch (NumberFormatException e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1890 && resultCode == 1891) {
			setEntry(data.getStringExtra("value"));
		}
	}
}
