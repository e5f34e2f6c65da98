/*
 * Lets the user add a new contact or edit an existing one, reading and writing rows through the
 * content provider named by the intent's data URI. onCreate builds the form and hides the banner
 * ad until it loads. If the intent carries an "_id" extra that matches a row, it loads that row
 * and sets is_update, contactId and createdDate. The Save button then calls updateContact or
 * saveContact. Both check that the name is not empty, check the email pattern if an email was
 * typed, and reject a name already in use before they write the row and finish. The options menu
 * keeps its items only in edit mode, where they start payment or transaction screens for this
 * contact or delete it.
 */
package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.NotesList;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.ViewTransaction;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddContact extends Activity {

	TextView title;

	/**
	 * Set to true only when the "_id" extra matched a row. It decides which save path runs, the
	 * Save label, whether the email icon is shown, and whether the options menu keeps its items.
	 */
	boolean is_update = false;
	/**
	 * Row id of the loaded contact. It stays 0 while adding a new contact.
	 */
	long contactId = 0;
	/**
	 * Boxed so that a NULL creation date in the stored row stays null when updateContact writes it
	 * back.
	 */
	Long createdDate;
	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact);

		mAdView = (AdView) findViewById(R.id.adView);
		// The banner starts hidden and is shown only from onAdLoaded, and it is hidden again if
		// loading fails, so no blank space is left when there is no ad.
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

		final Intent intent = getIntent();

		// Gives the queries here and the withAppendedId calls in the update and delete paths a
		// base URI when the caller did not supply one.
		if (intent.getData() == null) {
			intent.setData(Contact.CONTENT_URI);
		}

		this.title = (TextView) this.findViewById(R.id.title);
		this.title.setText(R.string.contact);

		((Button) this.findViewById(R.id.add)).setVisibility(View.GONE);
		((Button) this.findViewById(R.id.menu_icon)).setVisibility(View.GONE);

		Button backIcon = (Button) this.findViewById(R.id.back_icon);
		backIcon.setBackgroundResource(R.drawable.back_bg);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

		resources = getResources();

		this.contactName = (EditText) this.findViewById(R.id.contact_name);

		this.phoneNumber = (EditText) this.findViewById(R.id.phone_number);

		this.email = (EditText) this.findViewById(R.id.email);

		this.address = (EditText) this.findViewById(R.id.address);

		this.phoneIcon = (ImageView) this.findViewById(R.id.phone_icon);

		this.emailIcon = (ImageView) this.findViewById(R.id.email_icon);

		this.save = (Button) this.findViewById(R.id.save);

		this.cancel = (Button) this.findViewById(R.id.cancel);

		// Edit mode: the id arrives as a string extra and is bound as a selection argument. If no
		// row matches, the fields stay empty and the screen behaves as an add screen.
		if (intent.hasExtra("_id")) {
			String ID = getIntent().getStringExtra("_id");
			String[] PROJ = new String[] { "_id", Contact.CONTACT_NAME,
					Contact.PHONE_NUMBER, Contact.EMAIL, Contact.ADDRESS,
					Contact.CREATED_DATE };
			String condition = "_id" + " = ?";
			Cursor cursor = managedQuery(getIntent().getData(), PROJ, condition,
					new String[] { ID }, Contact.DEFAULT_SORT_ORDER);
			// Only the first matching row is read, because _id selects a single contact.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				this.contactName.setText(cursor.getString(cursor
						.getColumnIndex(Contact.CONTACT_NAME)));
				this.phoneNumber.setText(cursor.getString(cursor
						.getColumnIndex(Contact.PHONE_NUMBER)));
				this.email.setText(cursor.getString(cursor
						.getColumnIndex(Contact.EMAIL)));
				this.address.setText(cursor.getString(cursor
						.getColumnIndex(Contact.ADDRESS)));
				this.contactId = cursor.getLong(cursor
						.getColumnIndex("_id"));
				// Kept as stored for updateContact to write back.
				int created = cursor.getColumnIndex(Contact.CREATED_DATE);
				this.createdDate = cursor.isNull(created) ? null : cursor.getLong(created);

				is_update = true;
			}
		}

		// is_update is read when the button is clicked, so it reflects the value set by the load
		// above.
		this.save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (is_update) {
					updateContact();
				} else {

					saveContact();
				}
			}
		});
		this.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.emailIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email_address = email.getText().toString().trim();
				if (!email_address.equals("")) {
					Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
					Matcher m = p.matcher(email_address);
					boolean matchFound = m.matches();
					if (matchFound) {
						final Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { email_address });
						sendIntent.setType("message/rfc822");
						startActivity(Intent.createChooser(sendIntent,
								"Sending email..."));
					}
				}
			}
		});

		// A new contact has no saved address to mail, so the email icon is hidden. The phone icon
		// is hidden in both modes.
		if (!is_update) {
			emailIcon.setVisibility(View.INVISIBLE);
		}

		phoneIcon.setVisibility(View.INVISIBLE);

		if (is_update) {
			this.save.setText(R.string.update);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt each time it is prepared. It is cleared, inflated, extended with
		// alternative activities that match the data URI, and then cleared again in add mode so
		// that no items remain.
		menu.clear();

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.type_options_menu, menu);

		// Add menus that need to be added dynamically
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this,
						NotesList.class), null, intent, 0, null);
		if (!is_update) {
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// Base URI plus contactId, for example ".../7" for contact 7. Only the delete case uses
		// it.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), contactId);

		switch (item.getItemId()) {

		case R.id.menu_addrevenue:

			Intent ir = new Intent(getBaseContext(), AddPayment.class);
			// Ids and the payment type are passed as strings, built by concatenating with "".
			ir.putExtra(Payment.CONTACT_ID, contactId + "");
			ir.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
			startActivity(ir);

			break;

		case R.id.menu_addexpenditure:

			Intent ie = new Intent(getBaseContext(), AddPayment.class);
			ie.putExtra(Payment.CONTACT_ID, contactId + "");
			ie.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
			startActivity(ie);

			break;

		case R.id.menu_view_trans:

			Intent vIntent = new Intent(getBaseContext(), ViewTransaction.class);
			vIntent.putExtra(Payment.CONTACT_NAME,
					contactName.getText().toString());
			vIntent.putExtra(Payment.CONTACT_ID, contactId + "");
			startActivity(vIntent);

			break;

		case R.id.menu_delete:
			// Deletes this contact's row and closes the screen.
			getContentResolver().delete(uri, null, null);
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	/**
	 * Checks run in order: the name must not be empty, the email must match the pattern if one was
	 * typed, and the name must not already exist. Each failure shows a toast and leaves the form
	 * open. Only a full pass inserts the row and finishes.
	 */
	void saveContact() {
		String name = contactName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(getBaseContext(), R.string.contact_name_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			// Email is optional. Only non-empty text is checked, and it is checked untrimmed,
			// unlike the trimmed check behind the email icon.
			if (email.getText().toString() != null
					&& email.getText().toString().length() > 0) {
				Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
				Matcher m = p.matcher(email.getText().toString());
				boolean matchFound = m.matches();
				if (!matchFound) {
					Toast.makeText(getBaseContext(), R.string.invalid_email,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// The duplicate check ignores case, so an existing "Bob" blocks "bob".
			String where = Contact.CONTACT_NAME + " = ? COLLATE NOCASE";
			Cursor cursor = managedQuery(getIntent().getData(),
					new String[] { "_id" }, where, new String[] { name },
					Contact.DEFAULT_SORT_ORDER);
			if (cursor.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.contact_name_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				DateSerializer today = new DateSerializer();
				ContentValues values = new ContentValues();
				values.put(Contact.CONTACT_NAME, name);
				values.put(Contact.PHONE_NUMBER, phoneNumber.getText()
						.toString());
				values.put(Contact.EMAIL, email.getText().toString());
				values.put(Contact.ADDRESS, address.getText().toString());
				// The creation date comes from DateSerializer's serialized string, converted to a
				// Long.
				values.put(Contact.CREATED_DATE,
						Long.valueOf(today.getSerializedDate()));

				// Inserts into Contact.CONTENT_URI itself rather than the intent's data URI.
				getContentResolver().insert(Contact.CONTENT_URI, values);
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.contact_added),
						Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

	/**
	 * Runs the same checks as saveContact. The difference is that the duplicate query leaves out
	 * this contact's own row, so saving without changing the name still passes.
	 */
	void updateContact() {

		String name = contactName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(getBaseContext(), R.string.contact_name_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			if (email.getText().toString() != null
					&& email.getText().toString().length() > 0) {
				Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
				Matcher m = p.matcher(email.getText().toString());
				boolean matchFound = m.matches();
				if (!matchFound) {
					Toast.makeText(getBaseContext(), R.string.invalid_email,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// contactId is a long, so only digits are joined into the SQL. For example, contact 7
			// gives "... AND _id != 7".
			String where = Contact.CONTACT_NAME + " = ? COLLATE NOCASE"
					+ " AND " + "_id" + " != " + contactId;
			Cursor cursor = managedQuery(getIntent().getData(),
					new String[] { "_id" }, where, new String[] { name },
					Contact.DEFAULT_SORT_ORDER);
			if (cursor.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.contact_name_exists),
						Toast.LENGTH_SHORT).show();
			} else {

				ContentValues values = new ContentValues();
				values.put(Contact.CONTACT_NAME, name);
				values.put(Contact.PHONE_NUMBER, phoneNumber.getText()
						.toString());
				values.put(Contact.EMAIL, email.getText().toString());
				values.put(Contact.ADDRESS, address.getText().toString());
				// The creation date read in onCreate goes back unchanged.
				values.put(Contact.CREATED_DATE, createdDate);

				// Updates the single row addressed by its URI, so no selection is needed.
				Uri uri = ContentUris.withAppendedId(getIntent().getData(),
						contactId);
				getContentResolver().update(uri, values, null, null);
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.contact_updated),
						Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

	// declarations

	EditText contactName, address, email, phoneNumber;

	ImageView phoneIcon, emailIcon;

	Button save, cancel;

	/**
	 * Set in onCreate and used by both save paths for toast text.
	 */
	private Resources resources;
}
