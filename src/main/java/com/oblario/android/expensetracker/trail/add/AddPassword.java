/*
 * Sets, changes or removes the app password that Preferences holds, along with its hint. onCreate
 * checks whether a password is stored, fixes isPasswordProtected from that, and relabels the two
 * buttons. With no stored password, Save runs savePassword and Cancel just closes. With one, Save
 * runs updatePassword, which checks the old password and then hands off to savePassword, and
 * Cancel runs removePassword, which checks the old password and then clears the password and hint.
 * Every failed check shows a long toast and keeps the screen open.
 */
package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;

public class AddPassword extends Activity {

	private Resources resources;

	TableRow oldPasswordRow;

	EditText oldPassword, newPassword, newPasswordAgain, hint;

	Button save, cancel;

	/**
	 * Decided once in onCreate from whether a password is stored. It chooses what both buttons do.
	 */
	boolean isPasswordProtected = false;

	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_password);

		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				mAdView.setVisibility(View.GONE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		this.resources = getResources();

		((Button) this.findViewById(R.id.add)).setVisibility(View.GONE);
		Button menuIcon = (Button) this.findViewById(R.id.menu_icon);
		menuIcon.setVisibility(View.GONE);

		Button backIcon = (Button) this.findViewById(R.id.back_icon);
		backIcon.setBackgroundResource(R.drawable.back_bg);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(R.string.password);

		this.oldPasswordRow = (TableRow) this.findViewById(R.id.old_password_row);
		this.oldPassword = (EditText) this.findViewById(R.id.old_password);
		this.newPassword = (EditText) this.findViewById(R.id.new_password);
		this.newPasswordAgain = (EditText) this
				.findViewById(R.id.new_password_again);
		this.hint = (EditText) this.findViewById(R.id.hint);

		save = (Button) this.findViewById(R.id.save);
		cancel = (Button) this.findViewById(R.id.cancel);

		// A null stored password means the app has no password yet.
		if (Preferences.getPassword(getBaseContext()) == null) {

			isPasswordProtected = false;

		} else {
			isPasswordProtected = true;
		}

		if (isPasswordProtected) {
			this.save.setText(R.string.change_password);
			this.cancel.setText(R.string.remove_password);
		} else {
			// The old-password row is hidden because there is nothing to verify when setting a
			// first password.
			this.oldPasswordRow.setVisibility(View.GONE);
			this.save.setText(R.string.set_password);
			this.cancel.setText(R.string.cancel);
		}

		this.save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isPasswordProtected) {
					updatePassword();
				} else {
					savePassword();
				}
			}
		});

		// In protected mode the Cancel button removes the password instead of closing the screen.
		this.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isPasswordProtected) {
					removePassword();
				} else {
					finish();
				}
			}
		});

		// Pre-fills the saved hint so that it is saved again unchanged unless the user edits it.
		String hintText = Preferences.getPasswordHint(getBaseContext());
		if (hintText != null) {
			this.hint.setText(hintText);
		}
	}

	/**
	 * The new password is checked in order: it must not be empty, must have at least 5 characters,
	 * and must equal the confirmation. For example, "abcd" fails on length, and "abcde" passes
	 * only if typed identically twice. The hint is saved with it even when empty.
	 */
	protected void savePassword() {
		String passwordText = this.newPassword.getText().toString();
		String passwordAgainText = this.newPasswordAgain.getText().toString();
		
		if(passwordText.length() == 0){
			
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.empty_newpassword),
					Toast.LENGTH_LONG).show();
			
		} else if(passwordText.length() < 5) {
			
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.newpassword_length),
					Toast.LENGTH_LONG).show();
			
		} else if(!passwordText.equals(passwordAgainText)){
			
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.newpassword_match),
					Toast.LENGTH_LONG).show();
		}
		else {
			String hintText = this.hint.getText().toString();
			Preferences.savePassword(getBaseContext(), passwordText);
			Preferences.savePasswordHint(getBaseContext(), hintText);

			Toast.makeText(getBaseContext(),
					resources.getString(R.string.newpassword_updated),
					Toast.LENGTH_LONG).show();
			
			finish();
		}
	}

	/**
	 * The old password must be non-empty and exactly equal to the stored one, including case.
	 * savePassword then applies the same new-password checks as a first-time set.
	 */
	protected void updatePassword() {
		String oldPasswordText = this.oldPassword.getText().toString();
		if(oldPasswordText.length() == 0){
			
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.empty_oldpassword),
					Toast.LENGTH_LONG).show();
			
		} else {
			
			// The stored password is read again at click time rather than kept from onCreate.
			String password = Preferences.getPassword(getBaseContext());
			if(!password.equals(oldPasswordText)){
				
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.incorrect_oldpassword),
						Toast.LENGTH_LONG).show();
			}
			else {
				savePassword();
			}
		}
	}
	
	
	/**
	 * Uses the same old-password check as updatePassword. On success it saves null for both
	 * password and hint, so the next onCreate finds no password and opens in set mode.
	 */
	protected void removePassword() {
		String oldPasswordText = this.oldPassword.getText().toString();
		if(oldPasswordText.length() == 0){
			
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.empty_oldpassword),
					Toast.LENGTH_LONG).show();
			
		} else {
			
			String password = Preferences.getPassword(getBaseContext());
			if(!password.equals(oldPasswordText)){
				
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.incorrect_oldpassword),
						Toast.LENGTH_LONG).show();
			}
			else {
				Preferences.savePassword(getBaseContext(), null);
				Preferences.savePasswordHint(getBaseContext(), null);

				Toast.makeText(getBaseContext(),
						resources.getString(R.string.password_removed),
						Toast.LENGTH_LONG).show();
				
				finish();
			}
		}
	}
	
}
