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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterTemplatesList;
import com.oblario.android.expensetracker.trail.add.AddTemplate;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.db.Template;

/**
 * Fragment listing saved templates. A tap or the context menu's edit opens AddTemplate for that
 * row, and delete removes it through the provider.
 */
public class TemplateList extends Fragment{
	
	Context context;
	private ListView listView;

	/**
	 * Cursor adapters require a column named "_id"; the list's item ids come from it.
	 */
	public static final String[] PROJECTION = new String[] {"_id", Template.CONTACT_NAME, Template.AMOUNT_DECIMAL, Template.CONTACT_ID, Template.CATERGORY_ID, Template.DESCRIPTION, Template.PAYMENT_DATE};
	private SimpleCursorAdapter adapter;
	
	Cursor cursor = null;
	
	int paymentType;
	
	AdView mAdView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.context = getActivity();
		View viewLayout = inflater.inflate(R.layout.list, null);
		
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
	    mAdView.setVisibility(View.GONE);
	    mAdView.setAdListener(new AdListener(){	    	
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
		
		return viewLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	protected void init(){
		
		

		// init() runs from both onActivityCreated and onResume, so the cursor from the previous
		// run is closed before a new one replaces it.
		try{
			if(cursor != null)
				cursor.close();
		}	
		catch(Exception e){};
		
		View viewLayout = getView();
		
		TextView title = (TextView)viewLayout.findViewById(R.id.title);
		title.setText(R.string.templates);
		
		
		Button addIcon = (Button)viewLayout.findViewById(R.id.add);
		addIcon.setVisibility(View.GONE);
		
		Button menuIcon = (Button)viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new OnClickListener() {


			public void onClick(View arg0) {

				if(getActivity() != null && (getActivity() instanceof MainActivity)){
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.showMenu();
				}
				
			}
		});
		listView = (ListView)viewLayout.findViewById(R.id.list);

		// A fresh query on every init() means the list shows templates added or edited in
		// AddTemplate once this fragment resumes.
		cursor = context.getContentResolver().query(Template.CONTENT_URI, PROJECTION, null, null, Payment.DEFAULT_SORT_ORDER);

		String[] dataColumns = { Template.CONTACT_NAME };

		adapter = new SimpleCursorAdapterTemplatesList(
				context,
				R.layout.list_item, cursor,
				dataColumns,
				new int[] { android.R.id.text1, android.R.id.text2 } );

		listView.setAdapter(adapter);
		
		//set the divider
		
		ColorDrawable list_divider=new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));
		
		registerForContextMenu(listView);

		Button addNew = (Button)viewLayout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_template);
		addNew.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				Intent intent = new Intent(context, AddTemplate.class);
				startActivity(intent);
				
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> adapterView, View v, int position,
					long id) {
				
				Intent intent = new Intent(context, AddTemplate.class);
				// The id travels as a String extra, not a long. The edit item in the context menu
				// sends it the same way.
				intent.putExtra("_id", id+"");
				startActivity(intent);
				
			}
		});
	
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		
		AdapterContextMenuInfo info;
		// Get the info on which item was selected
		try {
			// The cast fails when the menu was not opened from an adapter view; the menu is then
			// left empty.
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {

			return;
		}

		Cursor cursor = (Cursor) adapter.getItem(info.position);

		if (cursor == null) {

			// For some reason the requested item isn't available, do nothing
			return;
		}

		// Inflate menu from XML resource
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.list_context_menu, menu);

		// Setup the menu header
		menu.setHeaderTitle(cursor.getString(cursor
				.getColumnIndex(Template.CONTACT_NAME)));

		// Append to the
		// menu items for any other activities that can do stuff with it
		// as well. This does a query on the system for any activities that
		// implement the ALTERNATIVE_ACTION for our data, adding a menu item
		// for each one that is found.
		Intent intent = new Intent(null, Uri.withAppendedPath(Template.CONTENT_URI,
				Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		// Add the menu items for this
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, TemplateList.class), null,
				intent, 0, null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info;
		// Get the info on which item was selected
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		// Appends the selected template's ID to the content URI.
		Uri uri = ContentUris.withAppendedId(Template.CONTENT_URI, info.id);

		// Gets the menu item's ID
		switch (item.getItemId()) {

		case R.id.context_edit:

			Intent intent = new Intent(context, AddTemplate.class);
			intent.putExtra("_id", info.id+"");
			startActivity(intent);
			
			break;

		case R.id.context_delete:

			// Deletes the template from the provider by passing in a URI in
			// template ID format.
			context.getContentResolver().delete(
					uri, // The URI of the provider
					null, // No where clause is needed, since only a single
							// template ID is being passed in.
					null // No where clause is used, so no where arguments are
							// needed.
					);

			// Returns to the caller and skips further processing.
			return true;

		default:

			return super.onContextItemSelected(item);

		}

		return true;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// Re-queries after onStop closed the cursor, so the adapter never keeps a closed cursor
		// while visible.
		init();
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// The adapter and list go away with the view, so the cursor is closed here too. Closing
		// twice is harmless because of the try and null check.
		try{
			if(cursor != null)
				cursor.close();
		}	
		catch(Exception e){};
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closed once out of sight and reopened by init() in onResume.
		try{
			if(cursor != null)
				cursor.close();
		}	
		catch(Exception e){};
	}

}
