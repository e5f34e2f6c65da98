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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterReminderList;
import com.oblario.android.expensetracker.trail.add.AddReminder;
import com.oblario.android.expensetracker.trail.db.Reminder;

//This class will show list of reminders
public class ReminderList extends Fragment
{	
	
	/**
	 * The columns we are interested in from the database
	 */
	public static final String[] PROJECTION = new String[]
   	{
   		"_id", // 0
   		Reminder.ACCOUNT_ID,// 1
   		Reminder.CONTACT_ID, // 2
   		Reminder.CATERGORY_ID,// 3
   		Reminder.CONTACT_NAME,// 4   		
   		Reminder.AMOUNT_DECIMAL, // 5
   		Reminder.PAYMENT_MODE, // 6   		
   		Reminder.REMIND_BEFORE, // 7
   		Reminder.ADD_PAYMENT_BEFORE,//8
   		Reminder.REMIND_TYPE,//9
   		Reminder.PAYMENT_DATE,//10
   		Reminder.DESCRIPTION,//11
   		Reminder.IS_ADD_TO_PAYMENT,//12
   		Reminder.REMINDER_DATE,//13
   	};
	
	
	private SimpleCursorAdapter adapter;
	
    private ListView listView;
    
    int paymentType;
    
    // The activity is used for the divider size conversion and for the intents started
    // from this list.
    Context context;
    
    // The cursor is replaced on each init and closed in onStop and onDestroyView.
    Cursor cursor = null;
    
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
	
	// Runs from both onActivityCreated and onResume, so the list shows reminders added or edited
	// in AddReminder.
    protected void init() 
	{
		try{
			if(cursor != null)
				cursor.close();
		}	
		catch(Exception e){};
		
		View viewLayout = getView();
        
        //Change header title
    	TextView title=(TextView)viewLayout.findViewById(R.id.title);
    	title.setText(R.string.reminder);
		
		Button addIcon = (Button)viewLayout.findViewById(R.id.add);
		addIcon.setVisibility(View.GONE);
		
		Button menuIcon = (Button)viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(getActivity() != null && (getActivity() instanceof MainActivity)){
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.showMenu();
				}
			}
		});
        
        // Gets a handle to the ListView
        
        listView = (ListView)viewLayout.findViewById(R.id.list);
       
        // Long presses on rows are sent to this fragment's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        
        // A fresh query on every init(); the cursor is closed in onStop and onDestroyView.
        cursor = context.getContentResolver().query(Reminder.CONTENT_URI, PROJECTION, null, null,
                Reminder.DEFAULT_SORT_ORDER);
                
        String[] dataColumns = {Reminder.CONTACT_NAME };
        
        // Creates the backing adapter for the ListView.
        adapter=new SimpleCursorAdapterReminderList(context,R.layout.list_item,cursor, dataColumns,
                new int[] {android.R.id.text1,android.R.id.text2});
        
        
        listView.setAdapter(adapter);
		
		//Set divider for the list item
		ColorDrawable list_divider= new ColorDrawable(getResources().getColor(R.color.list_divider));
		
		// The height is set after setDivider because setDivider resets it. The 8 goes through
		// Utils.getDipsFromPixel before use.
		listView.setDivider(list_divider);

		//Get padding on given dps 
       		
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));
		
		Button addNew=(Button)viewLayout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_reminder);
		addNew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{	
								
				//Show data entry activity
				Intent intent =new Intent(context,AddReminder.class);
								
				startActivity(intent);
				
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		//Show data entry activity
		Intent intent =new Intent(context,AddReminder.class);
						
		
		// The row id is the "_id" column of the cursor, sent as a String. The add button sends no
		// "_id" extra.
		intent.putExtra("_id",id+"");		
		
		
		startActivity(intent);		
	}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Casts the incoming data object into the type for AdapterView objects.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {

            // If the menu object can't be cast, do nothing.
            return;
        }
        
        /*
         * Gets the data associated with the item at the selected position. getItem() returns
         * whatever the backing adapter of the ListView has associated with the item; here the
         * adapter is a SimpleCursorAdapter.
         */
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        if(cursor == null){
            // For some reason the requested item isn't available, do nothing
            return;
        }

        // Inflate menu from XML resource
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);
        
        
        //Set title of the row
        menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(Reminder.CONTACT_NAME)));

        // Append to the
        // menu items for any other activities that can do stuff with it
        // as well.  This does a query on the system for any activities that
        // implement the ALTERNATIVE_ACTION for our data, adding a menu item
        // for each one that is found.
        Intent intent = new Intent(null, Uri.withAppendedPath(Reminder.CONTENT_URI, Integer.toString((int) info.id)));
        // Only activities that declare CATEGORY_ALTERNATIVE for this reminder's URI are offered in
        // the menu.
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(context,
                TemplateList.class) , null, intent, 0, null);
        
	}
	
	
public boolean onContextItemSelected(MenuItem item) 
  {
	 AdapterView.AdapterContextMenuInfo info;
        // Tries to get the position of the item in the ListView that was long-pressed.
        try {
            // Casts the incoming data object into the type for AdapterView objects.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            // If the menu object can't be cast, do nothing.
            return false;
        }
        // Appends the selected reminder's ID to the URI sent with the incoming Intent.
        Uri uri = ContentUris.withAppendedId(Reminder.CONTENT_URI, info.id);

        /*
         * Gets the menu item's ID and compares it to known actions.
         */
        switch (item.getItemId()) 
        {
        case R.id.context_edit:
        	//Show data entry activity
			Intent intent =new Intent(context,AddReminder.class);
			
			intent.putExtra("_id",info.id+"");
			
			startActivity(intent);
			
            return true;
        // The delete targets one row by its id URI, so no where clause or arguments are passed.
        case R.id.context_delete:
            // Deletes the reminder from the provider by passing in a URI in ID format.
            context.getContentResolver().delete(
                uri,  // The URI of the provider to delete a record
                null,      // No where clause is needed, since only a single ID is being
                           // passed in.
                null       // No where clause is used, so no where arguments are needed.
            );
            return true;
        default:
            return super.onContextItemSelected(item);
        }

  }

	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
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
