/*
 * Computes an equated monthly instalment for a loan from an amount, a yearly rate and a number of
 * months, then shows the monthly payment, total interest and total paid in a dialog. onCreate
 * hides the interest-type row of the shared layout and routes the calculate button to
 * calculateEMI. calculateEMI checks each field in turn and stops with a message at the first
 * problem. The results are kept in fields so the dialog's add button can pass the total to
 * AddPayment as a new debit.
 */
package com.oblario.android.expensetracker.trail.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Payment;

public class EMICalculator extends Activity {

	EditText amountEditText, interestEditText, monthsEditText;

	Spinner interestTypeSpinner;

	Button calculate;

	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interest_calc);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.emi_calc);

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

		TableRow interestRow = (TableRow) findViewById(R.id.interest_type_row);
		interestRow.setVisibility(View.GONE);

		calculate = (Button) findViewById(R.id.calculate);
		calculate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// getBaseContext is used only for the messages; the dialog itself is built on the
				// activity.
				calculateEMI(getBaseContext());
			}
		});
	}

	/**
	 * Last computed results; the add button's listener reads TotalPayment from here after the
	 * dialog opens.
	 */
	double MonthlyPayment = 0;

	double TotalPayment = 0;
	
	double TotalInterest = 0; 

	/** Method to calculate  EMI */
	void calculateEMI(Context context) {

		String payment = amountEditText.getText().toString().trim();
		String interest = interestEditText.getText().toString().trim();
		String months = monthsEditText.getText().toString().trim();

		// The empty checks on all three fields come before any parsing, so each empty field gets
		// its own message rather than an invalid-value one.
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
			// Only whole numbers parse: a value such as 1500.50 fails parseLong and gets the
			// invalid-amount message.
			amount = Long.parseLong(payment);
		} catch (NumberFormatException e) {
			Toast.makeText(context, R.string.invalid_amount, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Amount and months must be at least 1; the rate only needs to be non-negative.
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
			// Months are parsed as an int; zero or negative counts are rejected next.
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

		double P = principleAmount, r = rate;
		int N = term;

		// Annuity formula with monthly rate r/1200, i.e. divided by 100 and by 12. Example: P =
		// 100000, r = 12, N = 12 gives 1000 × 1 / (1 − 1/1.01^12) ≈ 8884.88 per month. A zero rate
		// carries no interest, so the principal is split evenly: P / N.
		double EMI = r == 0 ? P / N : ((P * r) / 1200)
				* (1 / (1 - (1 / Math.pow(1 + (r / 1200), N))));
		MonthlyPayment = EMI;
		TotalPayment = EMI * N;
		// With 100000 at 12 over 12 months, the total is about 106618.6 and the interest about
		// 6618.6.
		TotalInterest = (N * EMI) - amount;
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
		tvmessagetext_title.setText(R.string.result);
		// Values are shown as raw double text, without rounding.
		tvmessagetext.setText(resources.getString(R.string.monthly_payment) + " : "
				+ MonthlyPayment + "\n"
				+ resources.getString(R.string.total_interest) + " : "
				+ TotalInterest + "\n" + resources.getString(R.string.total_amount) + " : "
				+ TotalPayment);
		yesButton.setText(getResources().getString(R.string.add_expenditure));

		noButton.setText(getResources().getString(R.string.close));

		// Register an onClickListener to the dialog ok button
		yesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(getBaseContext(), AddPayment.class);
				// Opens the add-payment screen as a debit, prefilled with the total payment as
				// text.
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, String.valueOf(Utils.DEBIT));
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

}
