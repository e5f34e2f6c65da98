/*
 * Converts an amount between two currencies picked from a sorted list by fetching a live rate over
 * HTTP. onCreate wires the views and records once whether a network is active. convert then checks
 * the amount, takes the bracketed currency codes and starts the background Connection task. That
 * task clears resultJSON, calls connect to download the JSON answer, and then calls displayResult
 * on the UI thread. The amount, the codes and the downloaded text are shared through fields, so
 * convert must set them before the task runs; when started with the calculator extra, the screen
 * returns the converted value to its caller and closes.
 */
package com.oblario.android.expensetracker.trail.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyConverter extends Activity {

	Spinner toSpinner, fromSpinner;

	EditText toValue, fromValue;

	/**
	 * Raw response body from connect; null means no answer arrived, which displayResult reports as
	 * no result.
	 */
	String resultJSON = null;

	/**
	 * Amount parsed in convert and multiplied by the fetched rate in displayResult.
	 */
	double intialValue = 0;

	TextView currecyIntialValue;

	Button convert;

	String fromCurrency;

	String toCurrency;

	/**
	 * Set when the launching intent carries the calculator extra; it changes the button label and
	 * makes displayResult send the value back and finish.
	 */
	boolean is_calc_call = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_converter);

		Intent intent = getIntent();

		if (intent.hasExtra(Utils.CURRENCY_CONVERTER_FROM_CALC)) {
			is_calc_call = true;
		}

		// The connectivity check runs only here; convert relies on this stored value.
		internet = internetCheck();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.currency_converter);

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

		toSpinner = (Spinner) findViewById(R.id.to);
		fromSpinner = (Spinner) findViewById(R.id.from);

		fromValue = (EditText) findViewById(R.id.fromValue);
		toValue = (EditText) findViewById(R.id.toValue);

		currecyIntialValue = (TextView) findViewById(R.id.intialValue);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.currencies_list,
						R.layout.spinner_item);
		// Sorting uses plain String.compareTo, so the order is by character code and
		// case-sensitive; the same adapter backs both spinners, so both show identical lists.
		adapter.sort(new Comparator<CharSequence>() {

			public int compare(CharSequence lhs, CharSequence rhs) {
				String s1 = lhs.toString();
				String s2 = rhs.toString();
				return s1.compareTo(s2);
			}
		});

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		toSpinner.setAdapter(adapter);

		fromSpinner.setAdapter(adapter);

		convert = (Button) findViewById(R.id.convert);
		if (is_calc_call) {
			convert.setText(R.string.convert_go);
		}
		convert.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				convert();
			}
		});

		if (!internet) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
		}
	}

	/** Called when we pressed the "Convert" button */
	void convert() {
		if (!internet) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Any text that Double.parseDouble rejects, including an empty field, stops here
				// with the no-amount message before any request is made.
				intialValue = Double.parseDouble(fromValue.getText().toString());
			} catch (Exception e) {
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.no_from_amount),
						Toast.LENGTH_SHORT).show();
				return;
			}
			String from = fromSpinner.getSelectedItem().toString();
			String to = toSpinner.getSelectedItem().toString();

			// Each list item must hold its currency code in square brackets: an item such as "Euro
			// [EUR]" yields "EUR".
			fromCurrency = from.substring(from.indexOf('[') + 1, from
					.indexOf(']'));
			toCurrency = to.substring(to.indexOf('[') + 1, to.indexOf(']'));

			Toast.makeText(
					getBaseContext(),
					getResources().getString(R.string.currency_converting),
					Toast.LENGTH_SHORT).show();
			// Clearing the outputs first means a failed lookup leaves them empty rather than
			// showing the previous result.
			toValue.setText("");
			currecyIntialValue.setText("");

			new Connection().execute();
		}
	}

	/**
	 * Result of internetCheck, stored once in onCreate.
	 */
	boolean internet;

	public boolean internetCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the presence of an active network is tested; its connection state is not inspected.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return true;
		}
		return false;
	}

	/** Method used to connect to yahoo API */
	private void connect(String requestString, String fromCurrency,
			String toCurrency) {
		// The host comes from the currency.rate.host system property, falling back to the built-in
		// default; the two codes are joined into one pair, so USD and EUR become USDEUR.
		String url = System.getProperty("currency.rate.host", "http://query.yahooapis.com") + "/v1/public/yql?q=select%20*%20from%20yahoo.finance.xchange%20where%20pair%20in%20(%22"
				+ fromCurrency
				+ toCurrency
				+ "%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream inputStream = httpResponse.getEntity().getContent();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder stringBuilder = new StringBuilder();
			String bufferedStrChunk = null;
			// Lines are concatenated without separators, and reading stops at end of stream or at
			// the first empty line.
			while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
				if (bufferedStrChunk.length() == 0)
					break;
				stringBuilder.append(bufferedStrChunk);
			}

			bufferedReader.close();
			inputStream.close();
			// resultJSON is assigned only after a complete read; on a protocol or IO error it
			// stays null, as set by doInBackground.
			resultJSON = stringBuilder.toString();

		} catch (ClientProtocolException cpe) {

		} catch (IOException ioe) {

		} finally {
			// Closes the connection, and with it the response stream, also when reading fails.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Display the result data from web service
	 */
	public void displayResult() {
		if (resultJSON == null) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.no_currency_result),
					Toast.LENGTH_SHORT).show();
		} else {
			String res = null;
			JSONObject value;
			try {
				// The rate is read as a string from the path query.results.rate.Rate.
				value = new JSONObject(resultJSON);
				value = value.getJSONObject("query");
				value = value.getJSONObject("results");
				value = value.getJSONObject("rate");
				res = value.getString("Rate");
			} catch (JSONException e1) {
				e1.printStackTrace();
				// An answer without query.results.rate.Rate is no result, as for a failed request.
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.no_currency_result),
						Toast.LENGTH_SHORT).show();
				return;
			}

			float convertValue = 0;
			if (res != null) {
				try {
					convertValue = Float.parseFloat(res);
				} catch (NumberFormatException e) {
					return;
				}
			}
			// The converted amount is the typed amount times the rate: 20 at a rate of 0.5 shows
			// 10.0, and the label reads "1 USD = 0.5 EUR".
			toValue.setText(String.valueOf(intialValue * convertValue));
			currecyIntialValue.setText("1 " + fromCurrency + " = "
					+ convertValue + " " + toCurrency);

			if (is_calc_call) {
				Intent intent = new Intent();
				if (toValue.getText().toString().length() > 0) {
					intent.putExtra("value", toValue.getText().toString());
				} else {
					intent.putExtra("value", "");
				}
				// The converted text goes back under the extra "value" with result code 1891, and
				// the screen then closes.
				setResult(1891, intent);
				finish();
			}
		}
	}

	/** Connection class to execute the currency coversion with async task */
	private class Connection extends AsyncTask {

		/**
		 * Runs off the UI thread; resetting resultJSON first keeps an earlier answer from being
		 * shown if this request fails.
		 */
		protected Object doInBackground(Object... values) {
			resultJSON = null;
			connect("1", fromCurrency, toCurrency);
			return null;
		}

		/**
		 * Runs on the UI thread after the download, so displayResult may touch views; any
		 * exception it throws becomes the no-result message.
		 */
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				displayResult();
			} catch (Exception e) {
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.no_currency_result),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

}
