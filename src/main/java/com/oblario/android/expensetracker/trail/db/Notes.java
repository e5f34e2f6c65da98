/*
 * Column names, content URI and title ordering for note rows. Each row holds a title, the note
 * text and a creation date.
 */
package com.oblario.android.expensetracker.trail.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Notes implements BaseColumns
{
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.oblario.android.expensetracker.trail/notes");

	public static String NOTES_TITLE = "title";
	public static String NOTES = "notes";
	public static String CREATED_DATE = "created_date";

	public static final String DEFAULT_SORT_ORDER = NOTES_TITLE + " ASC";
}
