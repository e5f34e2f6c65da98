/*
 * Lets the user add a note or edit one, writing rows through the content provider given by the
 * intent's data URI. It follows the same flow as the contact screen: onCreate loads the row when
 * an "_id" extra matches and sets is_update, Id and createdDate, and Save then calls updateNotes
 * or saveNotes. Both save paths reject a note whose title and body are both empty. When the title
 * is empty they fill it from the first 20 characters of the body, then reject a title already in
 * use, ignoring case, before they insert or update the row and finish.
 */
package com.oblario.android.expensetracker.trail.add;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Notes;

public class AddNotes extends Activity {

	boolean is_update = false;

	/**
	 * Row id of the loaded note, 0 when adding. updateNotes uses it to leave the note's own row
	 * out of the duplicate-title check and to address the update.
	 */
	long Id = 0;
	/**
	 * Boxed so that a NULL stored creation date is written back as null.
	 */
	Long createdDate;

	// declaration
	EditText notesTitle, notes;

	Button save, cancel;

	private Resources resources;

	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_notes);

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

		final Intent intent = getIntent();

		// Gives the queries and the withAppendedId call in updateNotes a base URI when the caller
		// supplied none.
		if (intent.getData() == null) {
			intent.setData(Notes.CONTENT_URI);
		}

		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(R.string.notes);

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

		this.notesTitle = (EditText) this.findViewById(R.id.notes_title);

		this.notes = (EditText) this.findViewById(R.id.notes);

		this.save = (Button) this.findViewById(R.id.save);

		this.cancel = (Button) this.findViewById(R.id.cancel);

		// Edit mode is entered only when the id extra matches a row. In that case the Save label
		// also changes to Update here.
		if (intent.hasExtra("_id")) {
			String ID = getIntent().getStringExtra("_id");
			String[] PROJ = new String[] { "_id", Notes.NOTES_TITLE,
					Notes.NOTES, Notes.CREATED_DATE };
			String where = "_id" + " = ?";
			Cursor cursor = managedQuery(getIntent().getData(), PROJ, where,
					new String[] { ID }, Notes.DEFAULT_SORT_ORDER);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				is_update = true;
				this.notesTitle.setText(cursor.getString(cursor
						.getColumnIndex(Notes.NOTES_TITLE)));

				this.notes.setText(cursor.getString(cursor
						.getColumnIndex(Notes.NOTES)));

				this.Id = cursor.getLong(cursor.getColumnIndex("_id"));
				// Kept as stored for updateNotes to write back.
				int created = cursor.getColumnIndex(Notes.CREATED_DATE);
				this.createdDate = cursor.isNull(created) ? null : cursor.getLong(created);

				save.setText(resources.getString(R.string.update));

			}
		}

		this.save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (is_update) {
					updateNotes();
				} else {
					saveNotes();
				}
			}
		});

		this.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * A note needs a title or a body, not both. An empty title is filled from the body: a
	 * 30-character body gives its first 20 characters, and a 12-character body is used whole. The
	 * derived title is written into the title field before the duplicate check, so it stays
	 * visible even if that check fails.
	 */
	public void saveNotes() {

		String name = notesTitle.getText().toString().trim();

		String note = notes.getText().toString().trim();

		if (name.length() == 0 && note.length() == 0) {
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.notes_title_empty),
					Toast.LENGTH_SHORT).show();
		} else {

			if (name.length() == 0) {
				if (note.length() > 20) {
					name = note.substring(0, 20);
				} else {
					name = note;
				}
				this.notesTitle.setText(name);
			}

			// The title must be unique, ignoring case, so an existing "Shopping" blocks
			// "shopping".
			String where = Notes.NOTES_TITLE + " = ? COLLATE NOCASE";

			Cursor cursor = managedQuery(getIntent().getData(),
					new String[] { "_id" }, where, new String[] { name },
					Notes.DEFAULT_SORT_ORDER);
			if (cursor.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.notes_title_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				DateSerializer today = new DateSerializer();
				ContentValues values = new ContentValues();
				values.put(Notes.NOTES_TITLE, name);

				// Both title and body are stored trimmed.
				values.put(Notes.NOTES, note);

				values.put(Notes.CREATED_DATE,
						Long.valueOf(today.getSerializedDate()));

				getContentResolver().insert(Notes.CONTENT_URI, values);
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.notes_added),
						Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

	/**
	 * Uses the same title rules as saveNotes, but the duplicate query leaves out this note's own
	 * row, so keeping the title unchanged passes.
	 */
	public void updateNotes() {

		String name = notesTitle.getText().toString().trim();
		String note = notes.getText().toString().trim();

		if (name.length() == 0 && note.length() == 0) {
			Toast.makeText(getBaseContext(),
					resources.getString(R.string.notes_title_empty),
					Toast.LENGTH_SHORT).show();
		} else {

			if (name.length() == 0) {
				if (note.length() > 20) {
					name = note.substring(0, 20);
				} else {
					name = note;
				}
				this.notesTitle.setText(name);
			}

			String where = Notes.NOTES_TITLE + " = ? COLLATE NOCASE"
					+ " AND " + "_id" + " != " + Id;
			Cursor cursor = managedQuery(getIntent().getData(),
					new String[] { "_id" }, where, new String[] { name },
					Notes.DEFAULT_SORT_ORDER);
			if (cursor.getCount() > 0) {
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.notes_title_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				ContentValues values = new ContentValues();
				values.put(Notes.NOTES_TITLE, name);
				// The body is taken from the field as typed here, not from the trimmed note
				// variable.
				values.put(Notes.NOTES, notes.getText().toString());
				// The creation date read in onCreate goes back unchanged.
				values.put(Notes.CREATED_DATE, createdDate);

				// The update targets the single row by its id URI, so no selection is needed.
				Uri uri = ContentUris
						.withAppendedId(getIntent().getData(), Id);
				getContentResolver().update(uri, values, null, null);
				Toast.makeText(getBaseContext(),
						resources.getString(R.string.notes_updated),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
