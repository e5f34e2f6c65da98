package com.oblario.android.expensetracker.trail;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterCategoryList;
import com.oblario.android.expensetracker.trail.add.AddCategory;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Payment;

/**
 * Lists all categories from Category.CONTENT_URI. A tap opens AddCategory on the row, and a long
 * press offers edit, view transactions and delete.
 */
public class CategoryList extends Fragment {

	/**
	 * The order matters: the COLUMN_INDEX constants below point into it (1 name, 2 date, 3 color).
	 */
	public static final String[] PROJECTION = new String[] { "_id",
			Category.CATERGORY_NAME, Category.CREATED_DATE, Category.COLOR,
			Category.CATERGORY_DESCRIPTION, Category.CATERGORY_TYPE };
	/**
	 * The column index for name of category.
	 */
	private static final int COLUMN_INDEX_NAME = 1;

	/**
	 * The column index for date of category.
	 */
	private static final int COLUMN_INDEX_DATE = 2;

	/**
	 * The column index for color of category.
	 */
	private static final int COLUMN_INDEX_COLOR = 3;

	Context context;
	private ListView listView;
	/**
	 * The cursor behind the adapter. init replaces it, and it is closed in onStop and
	 * onDestroyView.
	 */
	Cursor cursor = null;
	private SimpleCursorAdapter adapter;
	AdView mAdView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 context = getActivity();
		View viewLayout = inflater.inflate(R.layout.list, null);
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			public void onAdFailedToLoad(int errorCode) {
				mAdView.setVisibility(View.GONE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		
		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
		return viewLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Called from both onActivityCreated and onResume, so it runs twice on first display. The old
	 * cursor is closed before the re-query so it is not left open. Listeners and adapter are
	 * rebuilt each time.
	 */
	protected void init() {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}

		View viewLayout = getView();

		Button add = (Button) viewLayout.findViewById(R.id.add);
		add.setVisibility(View.GONE);
		Button menuIcon = (Button) viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null
						&& getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.showMenu();
				}
			}
		});

		TextView title = (TextView) viewLayout.findViewById(R.id.title);
		title.setText(R.string.category);

		// No selection and the default sort order: every category is listed.
		cursor = context.getContentResolver().query(Category.CONTENT_URI,
				PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
		// Used to populate the adapter.
		String[] dataColumns = { Category.CATERGORY_NAME,
				Category.CREATED_DATE };
		/**
		 * List of {@link View} IDs that will be populated by the Cursor data.
		 */
		int[] viewIDs = { android.R.id.text1, android.R.id.text2 };
		adapter = new SimpleCursorAdapterCategoryList(context, R.layout.list,
				cursor, dataColumns, viewIDs);
		ListView listView = (ListView) viewLayout.findViewById(R.id.list);

		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setAdapter(adapter); // show elements
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				Intent intent = new Intent(context, AddCategory.class);
				// The row id goes as a String extra under "_id" to open an existing category. The
				// add button below starts the same screen without it.
				intent.putExtra("_id", id + "");
				startActivity(intent);
			}
		});
		// Long-pressing a row goes through onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listView);
		
		Button dashboardAdd = (Button) viewLayout.findViewById(R.id.add_to_list);
		dashboardAdd.setText(R.string.add_category);
		// go to add category screen
		dashboardAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddCategory.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		// Tries to get the position of the item in the ListView that was
		// long-pressed.
		try {
			// Casts the incoming data object into the type for AdapterView
			// objects.
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			// If the menu object can't be cast, do nothing.
			return;
		}

		// getItem returns the adapter's cursor moved to that row. It is only read here, not
		// closed.
		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}
		// Inflate menu from XML resource
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contact_context_menu, menu);

		// Sets the menu header to be the name of the selected category.
		menu.setHeaderTitle(cursor.getString(cursor
				.getColumnIndex(Category.CATERGORY_NAME)));

		// Append to the
		// menu items for any other activities that can do stuff with it
		// as well. This does a query on the system for any activities that
		// implement the ALTERNATIVE_ACTION for our data, adding a menu item
		// for each one that is found.
		Intent intent = new Intent(null,
				Uri.withAppendedPath(Category.CONTENT_URI,
						Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		// Add the menu items for the ALTERNATIVE_ACTION
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, CategoryList.class), null, intent,
				0, null);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		// Tries to get the position of the item in the ListView that was
		// long-pressed.
		try {
			// Casts the incoming data object into the type for AdapterView
			// objects.
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			// If the menu object can't be cast, do nothing.
			return false;
		}
		// Appends the selected category's ID to the content URI.
		Uri uri = ContentUris.withAppendedId(Category.CONTENT_URI, info.id);
		// Gets the menu item's ID and compares it to known actions.
		switch (item.getItemId()) {
		case R.id.context_edit: {
			// Launch activity to view/edit the currently selected item
			Intent intent = new Intent(context, AddCategory.class);
			// The id is sent as text, the same as on a tap.
			intent.putExtra("_id", info.id + "");
			startActivity(intent);
			return true;
		}

		case R.id.context_view_trans: {
			// Launch activity to view the transactions of the selected category
			Intent vIntent = new Intent(context, ViewTransaction.class);
			Cursor vtcursor = (Cursor) adapter.getItem(info.position);
			if (vtcursor == null) {
				// For some reason the requested item isn't available, do nothing
				return true;
			}
			vIntent.putExtra(
					Category.CATERGORY_NAME,
					vtcursor.getString(vtcursor
							.getColumnIndex(Category.CATERGORY_NAME)));
			// ViewTransaction receives the category name and its id as text under
			// Payment.CATERGORY_ID.
			vIntent.putExtra(Payment.CATERGORY_ID, info.id + "");
			startActivity(vIntent);

			return true;
		}

		case R.id.context_delete: {
			// Delete the category unless it is the only one left
			Cursor cursor = context.getContentResolver().query(
					Category.CONTENT_URI, PROJECTION, null, null,
					Category.DEFAULT_SORT_ORDER);
			// The count covers all categories, not only the pressed one. With one row left a toast
			// is shown and nothing is deleted, so at least one category always remains through
			// this menu.
			int count = cursor.getCount();
			cursor.close();
			if (count == 1) {
				Toast.makeText(context, R.string.delete_error_only_one_category,
						Toast.LENGTH_SHORT).show();
				return true;
			}
			context.getContentResolver().delete(uri, null, null);
			return true;
		}

		default:
			// The caller didn't handle the item, pass it along.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-querying on resume brings changes made in AddCategory into the list.
		init();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onStop() {
		// The cursor closed here is reopened by init in onResume.
		super.onStop();
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}
	}

}
