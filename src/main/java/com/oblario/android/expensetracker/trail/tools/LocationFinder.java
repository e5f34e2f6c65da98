package com.oblario.android.expensetracker.trail.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;

/**
 * Hands a search for nearby ATMs or banks (the Utils.LOCATION_INTENT_PARAMETER extra, "atm" or
 * "bank") to the maps app and closes.
 */
public class LocationFinder extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String place = getIntent().getStringExtra(Utils.LOCATION_INTENT_PARAMETER);
		if (place != null) {
			// "geo:0,0?q=" asks the maps app to search around the current position.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
					+ Uri.encode(place)));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getBaseContext(), R.string.no_map_app,
						Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
