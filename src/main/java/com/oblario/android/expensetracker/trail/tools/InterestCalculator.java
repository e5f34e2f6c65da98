/*
 * Computes a monthly payment and total repayment for a loan under either flat or compound
 * interest, chosen from a two-entry spinner. onCreate fills the spinner from the two resource
 * strings and routes the calculate button to calculateInterest. calculateInterest checks the
 * amount, yearly rate and months, then picks doFlatRateCalculation or doCompoundCalculation by
 * matching the spinner text against those same strings. It shows the rounded results in a dialog,
 * and the results live in fields so the dialog's add button can hand the total to AddPayment as a
 * new debit.
 */
package com.oblario.android.expensetracker.trail.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InterestCalculator extends Activity {

	EditText amountEditText, interestEditText, monthsEditText;

	Spinner interestTypeSpinner;

	Button calculate;

	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interest_calc);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.interest_calc);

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

		amountEditText = (EditText) findViewById(R.id.amount);
		interestEditText = (EditText) findViewById(R.id.interest);
		monthsEditText = (EditText) findViewById(R.id.months);

		calculate = (Button) findViewById(R.id.calculate);

		interestTypeSpinner = (Spinner) findViewById(R.id.interest_type);
		// The spinner entries are the same resource strings that calculateInterest later compares
		// against, so each selection matches one of its two branches.
		ArrayList<String> interestTypeArray = new ArrayList<String>();
		interestTypeArray.add(resources.getString(R.string.flat_interest));
		interestTypeArray.add(resources.getString(R.string.compound_interest));

		ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this,
				R.layout.spinner_item, interestTypeArray);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		interestTypeSpinner.setAdapter(adp1);

		calculate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calculateInterest(getBaseContext());
			}
		});
	}

	/**
	 * Last computed results, read by the dialog and by the add button's listener.
	 */
	double MonthlyPayment = 0;

	double TotalPayment = 0;

	/** Method to calculate the interest */
	void calculateInterest(Context context) {

		String interestTypeString = interestTypeSpinner.getSelectedItem()
				.toString();

		String payment = amountEditText.getText().toString().trim();
		String interest = interestEditText.getText().toString().trim();
		String months = monthsEditText.getText().toString().trim();

		// Checks run in the order amount, rate, months: the empty checks come first, then each
		// parse and range check, and the first failure stops with its message.
		if (payment.equals("")) {
			Toast.makeText(context, R.string.empty_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (interest.equals("")) {
			Toast.makeText(context, R.string.empty_interest, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (months.equals("")) {
			Toast.makeText(context, R.string.empty_month, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		long amount = 0;

		try {
			// Only whole amounts parse; the amount must be at least 1, the rate at least 0 and the
			// months at least 1.
			amount = Long.parseLong(payment);
		} catch (NumberFormatException e) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (amount < 1) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		float roi = 0;

		try {
			roi = Float.parseFloat(interest);
		} catch (NumberFormatException e) {
			Toast
					.makeText(context, R.string.invalid_interest,
							Toast.LENGTH_SHORT).show();
			return;
		}
		if (roi < 0) {
			Toast.makeText(context, R.string.invalid_interest,
					Toast.LENGTH_SHORT).show();
			return;
		}
		int monthCount = 0;

		try {
			monthCount = Integer.parseInt(months);
		} catch (NumberFormatException e) {
			Toast.makeText(context, R.string.invalid_months, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (monthCount < 1) {
			Toast.makeText(context, R.string.invalid_months, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		float principleAmount = amount;
		float rate = roi;
		int term = monthCount;

		// In both branches the total is the monthly payment times the number of months.
		if (interestTypeString
				.equals(resources.getString(R.string.compound_interest))) {
			MonthlyPayment = doCompoundCalculation(principleAmount, rate, term);
			TotalPayment = term * MonthlyPayment;
		} else if (interestTypeString.equals(resources
				.getString(R.string.flat_interest))) {
			MonthlyPayment = doFlatRateCalculation(principleAmount, rate, term);
			TotalPayment = term * MonthlyPayment;
		}
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);

		TextView tvmessagetext_title = (TextView) dialog
				.findViewById(R.id.title);
		TextView tvmessagetext = (TextView) dialog
				.findViewById(R.id.tvmessagedialogtext);

		Button yesButton = (Button) dialog
				.findViewById(R.id.bmessageDialogYes);
		Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);
		// The pattern keeps at most two decimals without grouping and drops trailing zeros:
		// 8884.8787 shows as 8884.88 and 1120.0 as 1120.
		DecimalFormat df = new DecimalFormat("###.##");
		tvmessagetext_title.setText(R.string.result);
		tvmessagetext.setText(resources.getString(R.string.monthly_payment) + " : "
				+ df.format(MonthlyPayment) + "\n" + resources.getString(R.string.total_amount) + " : "
				+ df.format(TotalPayment));
		yesButton.setText(getResources().getString(R.string.add_expenditure));

		noButton.setText(getResources().getString(R.string.close));

		// Register an onClickListener to the dialog ok button
		yesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(getBaseContext(), AddPayment.class);
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, String.valueOf(Utils.DEBIT));
				// Passes the unrounded total as text, not the formatted value shown in the dialog.
				intent.putExtra(Payment.AMOUNT_DECIMAL, String.valueOf(TotalPayment));
		
				startActivity(intent);
				dialog.dismiss();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Display the dialog
		dialog.show();
	}

	/** Method to execute Compound interest calculation */
	double doCompoundCalculation(double pricipleAmount, double yearlyInterest,
			int term) {

		// Same annuity formula as EMICalculator, with yearlyInterest, a yearly percentage, divided
		// by 1200. Example: 100000 at 12 over 12 months gives about 8884.88 per
		// month. A zero rate carries no interest, so the principal is split evenly over the term.
		double A = yearlyInterest == 0 ? pricipleAmount / term : pricipleAmount * yearlyInterest * Math
				.pow((1 + (yearlyInterest / 1200)), term)
				/ (1200 * ((Math.pow((1 + (yearlyInterest / 1200)), term)) - 1));

		// Returns the monthly payment; calculateInterest multiplies it by term for the total.
		return A;
	}

	/** Method to execute flat interest calculation */
	float doFlatRateCalculation(float pricipleAmount, float yearlyInterest,
			int term) {

		// Simple interest for the whole term, term times the yearly percentage divided by 1200, is
		// added to the principal: 12000 at 12 over 12 months gives 12000 × 1.12 = 13440.
		float TI = (pricipleAmount * (1 + term * yearlyInterest / 1200));
		// The total is spread evenly over the months: 13440 / 12 gives about 1120 per month, in
		// float arithmetic, so the last digits can differ slightly.
		float A = TI / term;

		return A;
	}
}
