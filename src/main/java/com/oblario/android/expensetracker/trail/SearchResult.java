package com.oblario.android.expensetracker.trail;

import android.content.Intent;

/**
 * Lists the payments matching the selection that Search builds ("where"), under its "title", in
 * the list of ViewTransaction.
 */
public class SearchResult extends ViewTransaction {

	@Override
	protected void setSelection(Intent intent) {
		titleText = intent.getStringExtra("title");
		where = intent.getStringExtra("where");
	}
}
