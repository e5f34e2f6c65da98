package com.oblario.android.expensetracker.trail.charts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;

import java.util.ArrayList;

/**
 * Bar chart of the "chart_data" entries ("label\nvalue") under the "title" extra: one row per
 * entry with its label, its formatted amount and a bar whose length is proportional to the value.
 */
public class ShowChart extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_chart);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));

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

		ArrayList<String> chartData = getIntent().getStringArrayListExtra("chart_data");
		if (chartData == null) {
			chartData = new ArrayList<String>();
		}

		// The label may hold line breaks of its own; the value follows the last one.
		String[] labels = new String[chartData.size()];
		double[] values = new double[chartData.size()];
		double max = 0;
		for (int i = 0; i < chartData.size(); i++) {
			String entry = chartData.get(i);
			int split = entry.lastIndexOf('\n');
			labels[i] = entry.substring(0, split).trim();
			try {
				values[i] = Double.parseDouble(entry.substring(split + 1).trim());
			} catch (NumberFormatException e) {
				// an unparsable value is drawn as zero
			}
			max = Math.max(max, Math.abs(values[i]));
		}

		LinearLayout bars = (LinearLayout) findViewById(R.id.chart_bars);
		int barHeight = Utils.getDipsFromPixel(16, this);
		for (int i = 0; i < labels.length; i++) {
			TextView label = new TextView(this);
			label.setText(labels[i]);
			bars.addView(label);

			TextView amount = new TextView(this);
			amount.setText(Preferences.getFormattedCurrency(this, values[i] + ""));
			bars.addView(amount);

			// The bar and the space after it share the row by weight: the bar's share is its
			// value over the largest value.
			float share = max == 0 ? 0f : (float) (Math.abs(values[i]) / max);
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			View bar = new View(this);
			bar.setBackgroundColor(getResources().getColor(R.color.credit));
			row.addView(bar, new LinearLayout.LayoutParams(0, barHeight, share));
			row.addView(new View(this), new LinearLayout.LayoutParams(0, barHeight, 1f - share));
			bars.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight));
		}
	}
}
