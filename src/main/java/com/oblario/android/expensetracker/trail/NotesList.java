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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterNotesList;
import com.oblario.android.expensetracker.trail.add.AddNotes;
import com.oblario.android.expensetracker.trail.db.Notes;

//This class will show list of notes
public class NotesList extends Fragment
{	
	
	/**
	 * Set in onCreateView and used by init and every listener, so it holds the host activity.
	 */
	Context context;	
	/**
	 * The columns we are interested in from the database
	 */
	
	private static final String[] PROJECTION = new String[]
   	{
   		"_id", // 0
   		Notes.NOTES_TITLE, // 1
   		Notes.NOTES, // 2   		
   		Notes.CREATED_DATE, // 3
   	};
	
	
	private SimpleCursorAdapter adapter;
	
    private ListView listView;
	
	/**
     * Cursor to access notes
     */	
	Cursor cursor=null;
		
	AdView mAdView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{	
		context = getActivity();
		
		//inflate the list fragment from xml layout		
		View view=inflater.inflate(R.layout.list, null);
		
		//Banner ad
        mAdView = (AdView)view.findViewById(R.id.adView);
        // The banner stays hidden until an ad actually loads, so a failed request leaves no empty
        // space.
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
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	
	/**
	 * Runs from both onActivityCreated and onResume, so on first display it runs twice. Each run
	 * requeries and replaces the adapter and all listeners.
	 */
	protected void init()
	{
		//close cursor if open
    	try
    	{
    		// Closes the cursor from the previous run before it is replaced by a new query. Any
    		// error from closing is ignored.
    		if(cursor != null){
    			cursor.close();		
    		}
    	}
    	catch(Exception e){}
		
		View view=this.getView();
		
		//Change header title
    	TextView title=(TextView)view.findViewById(R.id.title);
    	title.setText(R.string.notes);
    	
    	//Remove add icon
        Button addIcon =(Button)view.findViewById(R.id.add);
        
        addIcon.setVisibility(View.GONE);
        
        //Menu icon
        Button menuIcon=(Button)view.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(getActivity()==null)
				{
					return;			
				}
				else if(getActivity() instanceof MainActivity)
				{
					MainActivity mainActivity=(MainActivity)getActivity();
					mainActivity.showMenu();
				}
			}
		});
        
        // Queries every note with no selection, ordered by Notes.DEFAULT_SORT_ORDER. The result is
        // stored in the field so onStop and onDestroyView can close it.
        cursor=context.getContentResolver().query(Notes.CONTENT_URI, 
        		PROJECTION, 
        		null, 
    			null, Notes.DEFAULT_SORT_ORDER);        
        
        // Only the title and created date are shown, bound in order to text1 and text2.
        String[] dataColumns = {Notes.NOTES_TITLE,Notes.CREATED_DATE };
        
        // Defines a list of View IDs that will receive the Cursor columns for each row
        
        adapter=new SimpleCursorAdapterNotesList(context,R.layout.list,cursor, dataColumns,
                new int[] {android.R.id.text1,android.R.id.text2});
        
        //Get list view        
		listView=(ListView)view.findViewById(R.id.list);        		

		//Set divider for the list item
		ColorDrawable list_divider= new ColorDrawable(getResources().getColor(R.color.list_divider));
		
		// The height is set after setDivider because setDivider resets it. The 8 goes through
		// Utils.getDipsFromPixel before use.
		listView.setDivider(list_divider);

		//Get padding on given dps 
       		
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));
		
		
		listView.setAdapter(adapter);
		
		//Handle click of the item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            public void onItemClick(AdapterView<?> arg0,View v,int position, long id)
            {
            	//Show data entry activity
				Intent intent =new Intent(context,AddNotes.class);
								
				
				// The row id is the "_id" column of the cursor, sent as a String. The add button
				// below sends no "_id" extra.
				intent.putExtra("_id",id+"");
				
				
				
				startActivity(intent); 
               
            }
        });
		
		//Register for context menu
		registerForContextMenu(listView);
		
		//Add new links
		Button addNew=(Button)view.findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_notes);
		addNew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{	
				//Show data entry activity
				Intent intent =new Intent(context,AddNotes.class);
								
				startActivity(intent);				
			}
		});
		
	}
	
	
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
        // Stops here when the adapter has no item at the pressed position.
        if(cursor == null)
        {
        	return;
        }

        // Inflate menu from XML resource
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);
        
        
        //Set title of the row
        menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(Notes.NOTES_TITLE)));

        // Appends the selected note's ID to the notes URI.
        Uri noteUri = Uri.withAppendedPath(Notes.CONTENT_URI, Integer.toString((int) info.id));

        Intent menuIntent=new Intent(null,noteUri);
        menuIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);

        // Adds one menu item for each activity that handles CATEGORY_ALTERNATIVE for this note's
        // URI.
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(context,NotesList.class) , null, menuIntent, 0, null);        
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
        // Appends the selected note's ID to the notes URI.
        Uri uri = ContentUris.withAppendedId(Notes.CONTENT_URI, info.id);
        /*
         * Gets the menu item's ID and compares it to known actions.
         */
        switch (item.getItemId()) 
        {
        case R.id.context_edit:
        	//Show data entry activity
			Intent intent =new Intent(context,AddNotes.class);
			
			// The id is sent as a String, the same as a plain row click.
			intent.putExtra("_id",info.id+"");
			
			startActivity(intent);
			   
            return true;
        case R.id.context_delete:
            // Deletes the note from the provider by passing in a URI in note ID format.
            context.getContentResolver().delete(
                uri,
                null,
                null);
            return true;
        default:
            return super.onContextItemSelected(item);
        }

  }

	@Override
	public void onResume() {
		super.onResume();
		
		// onStop closed the cursor, so the list is requeried here before it is shown again.
		init();
	}
	
	@Override
	    public void onDestroyView() 
	    {	    	
	    	super.onDestroyView();
	    	
	    	
				// Closes the cursor together with the view. Any error from closing is ignored.
				try{
					if(cursor != null){
						cursor.close();		
					}
					
				}catch(Exception e){}
	    	
	    	
	    }
	@Override
	public void onStop() {
		super.onStop();
		
		// Closed once the list is out of sight, so a paused list that still shows can redraw;
		// onResume runs init again.
		try{
			if(cursor != null){
				cursor.close();		
			}
			
		}catch(Exception e){}
	}
}
