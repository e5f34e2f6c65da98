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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterContactList;
import com.oblario.android.expensetracker.trail.add.AddContact;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.Payment;

/**
 * Lists contacts from Contact.CONTENT_URI in the same way as CategoryList. A tap edits the
 * contact, and a long press offers edit, view transactions and delete.
 */
public class ContactsList extends Fragment {
	
	/**
	 * The columns we are interested in from the database
	 */
	public static final String[] PROJECTION = new String[] {
		"_id", // 0
		Contact.CONTACT_NAME, // 1
		Contact.PHONE_NUMBER,
		Contact.EMAIL,
	};
    
    /**
     * The cursor is replaced on each init and closed in onStop and onDestroyView.
     */
    Context context;
    Cursor cursor = null;
    private SimpleCursorAdapter adapter;
    AdView mAdView;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	context = getActivity();
    	View viewLayout = inflater.inflate(R.layout.list, null);
    	// Initialize Adview
    	mAdView = (AdView) viewLayout.findViewById(R.id.adView);
    	mAdView.setVisibility(View.GONE);
    	mAdView.setAdListener(new AdListener(){
    		public void onAdLoaded(){
    			mAdView.setVisibility(View.VISIBLE);
    		}
    		
    		public void onAdFailedToLoad(int errorCode){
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

	private int mImgRes;
	private int mPos = -1;
	
	
	/**
	 * Runs from onActivityCreated and again from onResume, so the previous cursor is closed before
	 * a new query. Views, listeners and adapter are set up again on each call.
	 */
	protected void init() {
		
		try{
			if(cursor != null){
				cursor.close();
			}
		}catch(Exception e){
			
		}
		
		View viewLayout = getView();
		TextView title = (TextView)viewLayout.findViewById(R.id.title);
		title.setText(R.string.contact);
		Button add = (Button)viewLayout.findViewById(R.id.add);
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
		
		Button dashboardAdd = (Button) viewLayout.findViewById(R.id.add_to_list);
		dashboardAdd.setText(R.string.add_contact);
		// go to add contact screen
		dashboardAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						AddContact.class);
				startActivity(intent);
			}
		});
		
		ListView listView = (ListView) viewLayout.findViewById(R.id.list);
		
		// Every contact is queried in the default sort order, though only the name is bound to the
		// row view.
		cursor = context.getContentResolver().query(Contact.CONTENT_URI,
				PROJECTION, null, null, Contact.DEFAULT_SORT_ORDER);

		
	    /**
	     * Used to populate the adapter.
	     */
	    String[] dataColumns  = new String[]{Contact.CONTACT_NAME};
	    /**
	     * List of {@link View} IDs that will be populated by the Cursor data.
	     */
	    int[] viewIDs   = new int[]{android.R.id.text1};
	
		adapter = new SimpleCursorAdapterContactList(context, R.layout.list, cursor, dataColumns, viewIDs);
	
		ColorDrawable list_divider = new ColorDrawable(getResources()
				.getColor(R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setAdapter(adapter); // show elements
		listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long id) {
						Intent intent = new Intent(context, AddContact.class);
						// The id goes as a String under "_id", which opens an existing contact.
						// The add button above opens AddContact without it.
						intent.putExtra("_id", id + "");
						startActivity(intent);
					}
				});
		registerForContextMenu(listView);
		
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

		// This local cursor is the adapter's row, not the field. It is not closed here.
		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}
		// Inflate menu from XML resource
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contact_context_menu, menu);

		// Sets the menu header to be the name of the selected contact.
		menu.setHeaderTitle(cursor.getString(cursor
				.getColumnIndex(Contact.CONTACT_NAME)));

		// Append to the
		// menu items for any other activities that can do stuff with it
		// as well. This does a query on the system for any activities that
		// implement the ALTERNATIVE_ACTION for our data, adding a menu item
		// for each one that is found.
		Intent intent = new Intent(null,
				Uri.withAppendedPath(Contact.CONTENT_URI,
						Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		// Add the menu items for the ALTERNATIVE_ACTION
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, MainActivity.class), null, intent,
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
		// Appends the selected contact's ID to the content URI.
		Uri uri = ContentUris.withAppendedId(Contact.CONTENT_URI, info.id);
		// Gets the menu item's ID and compares it to known actions.
		switch (item.getItemId()) {
		case R.id.context_edit: {
			// Launch activity to view/edit the currently selected item
			Intent intent = new Intent(context, AddContact.class);
			intent.putExtra("_id", info.id + "");
			startActivity(intent);
			return true;
		}

		case R.id.context_view_trans: {
			// Launch activity to view the transactions of the selected contact
			Intent vIntent = new Intent(context, ViewTransaction.class);
			Cursor vtcursor = (Cursor) adapter.getItem(info.position);
			if (vtcursor == null) {
				// For some reason the requested item isn't available, do nothing
				return true;
			}
			// ViewTransaction gets the contact name and id under Payment keys, the id as text.
			vIntent.putExtra(
					Payment.CONTACT_NAME,
					vtcursor.getString(vtcursor
							.getColumnIndex(Contact.CONTACT_NAME)));
			vIntent.putExtra(Payment.CONTACT_ID, info.id + "");
			startActivity(vIntent);

			return true;
		}

		case R.id.context_delete: {
			// Request to the provider to delete the contact.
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
		// Re-querying here shows edits made in AddContact on return.
		init();
	}
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		try{
		if(cursor != null){
			cursor.close();
			}
		}catch(Exception e){
		}
	}
    
    @Override
	public void onStop() {
		super.onStop();
		try{
			if(cursor != null){
				// The closed cursor is replaced by init when the fragment resumes.
				cursor.close();
			}
		}catch(Exception e){
		}
	}
    
}
