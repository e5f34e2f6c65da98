/*
 * Shows the help screen. It loads the help layout, sets the shared header's title to the help
 * text, and hides the header's add and menu buttons. It shows a back button whose click calls
 * finish() to close the screen. Nothing else is kept.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The help / FAQ screen: the header and the help text.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.help);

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
	}
}
