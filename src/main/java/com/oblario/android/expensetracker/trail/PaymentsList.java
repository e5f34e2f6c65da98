package com.oblario.android.expensetracker.trail;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorExpandableAdapterPaymentList;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.charts.ShowChart;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.popupwindow.ActionItem;
import com.oblario.android.expensetracker.trail.popupwindow.QuickAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment class to show the payments/ transfers list 
 */
public class PaymentsList extends Fragment {
	
	public static final String[] PROJECTION = new String[] {
	    "_id",
	    Payment.CONTACT_NAME,
	    Payment.AMOUNT_DECIMAL, //amount to be displayed
	    Payment.CONTACT_ID, // contact id
	    Payment.CATERGORY_ID,// category of the payment
	    Payment.DESCRIPTION,
	    Payment.TYPE, 	
	    Payment.PAYMENT_DATE,
	    Payment.PAYMENT_MODE,
	    Payment.STATUS,
	    Payment.SOURCE_ACCOUNT_ID,
	    Payment.DESTINATION_ACCOUNT_ID	    	    	    
	};

	private ExpandableListView listView ;
	private SimpleCursorExpandableAdapterPaymentList adapter = null;
	Button addNew; // add new debit or credit button 
	Button chart; // launch the chart Activity
	Context context;
	Button groupBy; // choose the payments grouping
	Cursor cursor = null; // Payments cursor	
	
	String orderBy = Payment.DEFAULT_SORT_ORDER ; // order of the payments in the list
	/**
	 * The default of 3 groups by date until init reads the saved preference.
	 */
	int orderType = 3; // default grouping: by date

	Button previous,next; // previous and next month
	AdView mAdView; // admob view
	TextView monthAndYear; // combo or text
	TextView summary; // total of the displayed payments
	int paymentType; // credit or debit
	int year,month; // current month report is to be displayed

    @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    	// The activity is kept as the context for listeners, queries and toasts set up later.
    	context = this.getActivity();
    	//set the layout   	
    	View viewLayout = inflater.inflate(R.layout.payment_list_expandable, null);
    	
        // Load an ad into the AdMob banner view.
    	mAdView = (AdView)viewLayout.findViewById(R.id.adView);     	
    	// The banner stays hidden until an ad loads, so a failed load takes no space.
    	mAdView.setVisibility(View.GONE);
    	
    	//Ad Listener to inform if ad has loaded correctly    	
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
    	// Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    	
    	return viewLayout;
}
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init runs here rather than in onCreateView because it reads the layout through
		// getView().
		init(); // initialize data for GUI elements
	}
	
	protected void init(){
		final View viewLayout = getView();
		
		// get the arguments 
		Bundle b = getArguments(); // the payment type is passed in the arguments
		// An absent, non numeric or unknown payment type returns before any listener is set or
		// data is loaded, leaving the screen inert.
		if(b.getString(Utils.PAYMENT_TYPE_KEY) == null){
			Toast.makeText(context, R.string.invalid_payment_mode,Toast.LENGTH_SHORT).show();
			return;
		}
		try{
			paymentType = Integer.parseInt(b.getString(Utils.PAYMENT_TYPE_KEY));
		}catch (NumberFormatException e) {
			Toast.makeText(context, R.string.invalid_payment_mode,Toast.LENGTH_SHORT).show();
			return;
		} 
		if((paymentType != Utils.DEBIT ) && (paymentType != Utils.CREDIT) ){
			Toast.makeText(context, R.string.invalid_payment_mode,Toast.LENGTH_SHORT).show();
			return;
		}
		
		// set the title
		final TextView title = (TextView)viewLayout.findViewById(R.id.title);
		
		// add button 
		final Button addIcon = (Button)viewLayout.findViewById(R.id.add);
		// The header add icon is hidden here; new entries are added with the add_to_list button.
		addIcon.setVisibility(View.GONE);
		
		// menu button
		final Button menuIcon = (Button)viewLayout.findViewById(R.id.menu_icon);	
		if(paymentType == Utils.CREDIT){
			title.setText(R.string.revenue);
		}
		else if(paymentType == Utils.DEBIT){
			title.setText(R.string.expenditure);
		}
		
		menuIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// getActivity() is null once the fragment is detached, so the click does nothing
				// then.
				if(getActivity()!=null){
					if (getActivity() instanceof MainActivity){
						MainActivity ma = (MainActivity)getActivity();
						ma.showMenu();
					}
				}
			}
			
		});
		// button to add a new credit or debit payment, based on the type passed to this fragment
		addNew = (Button)viewLayout.findViewById(R.id.add_to_list);
		if(paymentType == Utils.CREDIT){
			addNew.setText(R.string.add_revenue);
		}
		else if(paymentType == Utils.DEBIT){
			addNew.setText(R.string.add_expenditure);
		}
		
		addNew.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//launch Add payments activity
					Intent paymentIntent = new Intent(context,AddPayment.class);					
					// The type is sent as a string because the receiver parses it the way init
					// does.
					paymentIntent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+paymentType);// pass Payment type to add Payment Activity.
					startActivity(paymentIntent);
				
			}
		});
		
		// Read the settings for Payments Group By		
		orderType = Preferences.getGroupBy(context);
		Resources r =getResources();
		
		groupBy = (Button)viewLayout.findViewById(R.id.group_by);
		// action ids: 1 contact, 2 category, 3 date, 4 mode, 5 status
		final ActionItem category = new ActionItem(2, r.getString(R.string.category));
		final ActionItem contact = new ActionItem(1, r.getString(R.string.contact));
		final ActionItem pdate = new ActionItem(3, r.getString(R.string.date));
		final ActionItem paymentMode = new ActionItem(4, r.getString(R.string.mode));
		final ActionItem status = new ActionItem(5, r.getString(R.string.status));
	
		final QuickAction quickAction = new QuickAction(context,QuickAction.VERTICAL);
		quickAction.addActionItem(category);
		quickAction.addActionItem(contact);
		quickAction.addActionItem(pdate);
		quickAction.addActionItem(paymentMode);
		quickAction.addActionItem(status);
		
		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);
				
				//here we can filter which action item was clicked with pos or actionId parameter
				if (actionId == 2) {
					if(orderType != 2){ // if already in category order, do nothing
						orderType = 2;
						updateListContent();
					}
				}else if (actionId == 1) {
					if(orderType != 1){ // if already in contacts order, do nothing
						orderType = 1;	
						updateListContent();
					}
				}else if (actionId == 3) {
					if(orderType != 3){ // if already in payments order, do nothing
						orderType = 3;
						updateListContent();
					}
				}else if (actionId == 4) {
					if(orderType != 4){ // if already in payments mode order, do nothing
						orderType = 4;
						updateListContent();
					}
				}else if (actionId == 5) {
					if(orderType != 5){ // if already in payments status order, do nothing
						orderType = 5;
						updateListContent();
					}
				}else{
					if(orderType != 3){ // if already in payments order, do nothing
						orderType = 3;
						updateListContent();
					}
				}
			}
		});

		//setup on dismiss listener, nothing to do on dismiss
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {
			}
		});
		groupBy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				quickAction.show(v);
						
			}
		});
		chart = (Button)viewLayout.findViewById(R.id.chart);
				
		// month navigation		
		previous = (Button)viewLayout.findViewById(R.id.previous);
		next = (Button)viewLayout.findViewById(R.id.next);
		monthAndYear = (TextView)viewLayout.findViewById(R.id.monthYear);
		summary  = (TextView)viewLayout.findViewById(R.id.summary);
				
		// current month, yr  
		DateSerializer ds  = new DateSerializer();
		month = ds.getMonth();
		year  = ds.getYear();		
		 		
		previous.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				previousMonth();
				
			}
		});
		next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				nextMonth();
			}
		});
		monthAndYear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createAndShowDialogWithoutDateField(context,dateSetListener,year,month);
			}
		});

		//insert a expandable list 
		listView = (ExpandableListView)viewLayout.findViewById(R.id.expandable_list);
		
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(list_divider);
		listView.setDividerHeight(1);
		
		// Add Expand , collapse listener to group
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){

			@Override
			public void onGroupExpand(int groupPosition) {
				
			}			
		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){

			@Override
			public void onGroupCollapse(int groupPosition) {
				
			} 
			
		});
		
		//Open the clicked payment for editing
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				Intent viewIntent = new Intent(context,AddPayment.class);
				viewIntent.putExtra("_id",""+id);
				viewIntent.putExtra(Utils.PAYMENT_TYPE_KEY,""+paymentType);
				startActivity(viewIntent);
				// Returning true consumes the click, so the row is not also handled by the list.
				return true;
			}
		});
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		//add an onclick handler to the chart button
		chart.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// call the showChart class
				if(adapter!= null){
					
					String[] arrGroupelements = adapter.getGroupArray(); // groups
					String[][] arrChildelements = adapter.getChildArray(); // two-dimensional array of child Strings.
					
					// A month with no groups has nothing to chart, so only a message is shown.
					if(arrGroupelements.length == 0){
						Toast.makeText(context, R.string.stats_no_data, Toast.LENGTH_LONG).show();						
					}
					else{
						ArrayList<String> dataList=buildChartData(arrGroupelements, arrChildelements);
						Intent chartIntent  = new Intent(context,ShowChart.class);
						chartIntent.putStringArrayListExtra("chart_data",  dataList);
						// The chart title is the month and year shown in the list header.
						chartIntent.putExtra("title", monthAndYear.getText().toString());
						startActivity(chartIntent);						
					}
				}else{
					Toast.makeText(context, R.string.stats_no_data, Toast.LENGTH_LONG).show();
				}
				
			}
			
		});
		updateListContent(); // load the existing data
	}
	
	/**
	 * Build data for the chart
	 * @param arrGroupelements group titles
	 * @param arrChildelements tab separated child rows of each group
	 * @return one "group title\namount" entry per group
	 */
	protected  ArrayList<String> buildChartData(String[] arrGroupelements, String[][] arrChildelements){
		ArrayList<String> dataList = new ArrayList<String>();
		
		double money = 0d;
		
		for (int j=0;j < arrGroupelements.length; j++){
			money = 0d; // each group's entry is its own sum, not a running total
			for (int k=0; k<arrChildelements[j].length; k++){
				// Null child rows are skipped.
				if(arrChildelements[j][k]!=null){
					 // Child rows are tab separated with the amount at index 4. A row with fewer
					 // fields throws inside the try below, so it counts as zero.
					 String[] value = arrChildelements[j][k].split("\t");
					 double amount=0;
					try{
						int type = Integer.parseInt(value[5]);
						amount = Double.parseDouble(value[4].trim());
					}catch (Exception e) {
						// unparsable amounts count as zero
					}
					 money += amount;				 
				}
			}   					
			dataList.add(arrGroupelements[j]+"\n"+money);			
		}		
		return dataList;		
	}
			
		
	
	
	/**
	 * Loads the previous months
	 */
	protected void previousMonth(){
			// month stays in 0..11 to match Calendar; stepping back from month 0 of a year gives
			// month 11 of the year before.
			if(month == 0){
				month = 11;
				year--;
			}else{
				month--;
			}
			updateListContent();
	}
	
	/**
	 * Loads the Next months
	 */
	protected void nextMonth(){
			// Stepping forward from month 11 gives month 0 of the next year.
			if(month == 11){
				month = 0;
				year++;
			}else{
				month++;
			}
			updateListContent();
		
	}
	/**
	 * Shows a date picker dialog with the day field hidden, so only month and year can be chosen.
	 */
	private void createAndShowDialogWithoutDateField(Context context ,
			DatePickerDialog.OnDateSetListener dateSetListener, int year, int month) {

			// The day is fixed at 1 because only the month and year chosen are used by
			// dateSetListener.
			DatePickerDialog dpd = new DatePickerDialog(context, dateSetListener,
																		year, month, 1);
				DatePicker datePicker=null;
				boolean dayHidden = false;
				try{
					// hide the day picker through reflection
					Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
					for (Field datePickerDialogField : datePickerDialogFields) {
						// The day picker is found by private field names of DatePickerDialog and
						// DatePicker. If those names are absent, the loops match nothing and the
						// dialog shows with its day field.
						if (datePickerDialogField.getName().equals("mDatePicker")){
							datePickerDialogField.setAccessible(true);						
							datePicker = (DatePicker) datePickerDialogField.get(dpd);
							Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
							for (Field datePickerField : datePickerFields) {
								if ("mDayPicker".equals(datePickerField.getName())) {
									datePickerField.setAccessible(true);
									Object dayPicker = datePickerField.get(datePicker);
									((View) dayPicker).setVisibility(View.GONE);
									dayHidden = true;
									break;
								}
							}

						}
					}
				}catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {

					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
		// The message tells of a day field that could not be hidden.
		if(!dayHidden){
			Toast.makeText(context, R.string.datepicker_error, Toast.LENGTH_SHORT).show();
		}
		dpd.show();
	}

	// Attach a date picker dialog so that user can select the month and year
	
	private DatePickerDialog.OnDateSetListener dateSetListener =
		    new DatePickerDialog.OnDateSetListener() {
		        @Override
		        public void onDateSet(DatePicker view, int yr, int mon, 
		                int d) {
		        	year = yr;
		        	month = mon;
		        	updateListContent();
		        }
		    };
 		    
		    	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

	    ExpandableListView.ExpandableListContextMenuInfo info;
	    try {
	         info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
	        return;
	    }

	    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

	    // Only create a context menu for child items
	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

	        MenuInflater inflater = this.getActivity().getMenuInflater();
	        inflater.inflate(R.menu.list_context_menu, menu);

	        // the menu header is left empty
	        menu.setHeaderTitle("");

	        // Add all optional actions as well found when intent resolving
	        Intent intent = new Intent(null,
	                Uri.withAppendedPath(Payment.CONTENT_URI,
	                Integer.toString((int) info.id)));
	        // CATEGORY_ALTERNATIVE lets other installed activities that handle this payment URI
	        // add their own menu entries.
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
	                new ComponentName(context, PaymentsList.class), null,
	                intent, 0, null);

	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
		     info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
		    return false;
		}
		    
	    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
	    // Context options are for child items only
	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { // child clicked
		    //get the URI of the selected payment
		    Uri uri = ContentUris.withAppendedId(Payment.CONTENT_URI, info.id);
			switch (item.getItemId()) {
				case R.id.context_edit: {
					// start activity to edit the payment/account transfer
					Intent editIntent = new Intent(context,AddPayment.class);
					editIntent.putExtra("_id", ""+info.id);
					editIntent.putExtra(Utils.PAYMENT_TYPE_KEY,""+paymentType);
					startActivity(editIntent);									
					return true;
				}
				case R.id.context_delete: {			
					// delete the entry
					context.getContentResolver().delete(uri, null, null);
					updateListContent(); // update the list content changes after a delete
					updateWidget();
					return true;
				}
			
			}
			// Items this fragment does not handle go to the default handling.
			return super.onContextItemSelected(item);
		}
		return false;
		    
	}

	/**
	 * Update the list with the Payment Group By Option
	 */
   public void updateListContent(){
	   


	  	try{
	   		// The previous query's cursor is closed before a new one replaces it.
	   		if(cursor!= null)
	   			cursor.close(); // close any outstanding cursor
			   			   		
		}catch (Exception e) {
			
		}
	   		// The range is the first to the last day of the selected month. Calendar months are 0
	   		// based, so month 1 is February and getActualMaximum gives 28, or 29 in a leap year.
	   		DateSerializer dateSerializerStart = new DateSerializer(year,month, 1, 0, 0);
	   		DateSerializer dateSerializerEnd = null;
	   		Calendar calendar  = Calendar.getInstance(); 
	   		calendar.set	(	year, month, 1);
	   		int end = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	   		dateSerializerEnd = new DateSerializer(year,month, end, 23, 59);
	   	    
	   		// restrict to the payment type and the selected month
	   		String WHERE;
	   		// With the exclude setting on, only rows of this fragment's type are listed. Otherwise
	   		// account transfers are listed alongside credits or debits.
	   		if(Preferences.getIsExcludeAccountTransfer(context)){
	    		WHERE =  
	    				" ( "+						
	    				Payment.TYPE +" = "+paymentType+
	    				"  ) AND  "+
	    				Payment.PAYMENT_DATE+" >= "+dateSerializerStart.getSerializedDate()+
	    				"  AND  "+
	    				Payment.PAYMENT_DATE + " <= "+dateSerializerEnd.getSerializedDate();
	    				
	    	}
	    	else{
	    		WHERE = 
	    				" ( "+						
	    				Payment.TYPE +" = "+paymentType+" OR "+
	    				Payment.TYPE +" = "+Utils.ACCOUNT_TRANSFER+
	    				"  ) AND  "+
	    				Payment.PAYMENT_DATE+" >= "+dateSerializerStart.getSerializedDate()+
	    				"  AND  "+
	    				Payment.PAYMENT_DATE + " <= "+dateSerializerEnd.getSerializedDate();
	    	}
	    	
	   		// Handle sort orders
			orderBy= Utils.getPaymentOrderBy(orderType);
	   		
			// The selection is built from an int type and serialized dates, with no selection
			// arguments.
			cursor = context.getContentResolver().query(
	           Payment.CONTENT_URI , PROJECTION,WHERE , null,orderBy);
			
			
			
	   		String[] data_columns = new String[] {Payment.CONTACT_NAME};
	   		int[] R_ids = new int[] {android.R.id.text1, android.R.id.text2};
	   		
	   		String monthname = getResources().getString(Utils.getMonthName(month));
	   		//set the month and year 
	   		monthAndYear.setText( monthname+" "+year);

	   		
	   		// A new adapter is built for each query, so the grouping always matches orderType.
	   		adapter = new SimpleCursorExpandableAdapterPaymentList(
				this.context, 
				cursor,
				orderType);
	   		
	   		listView.setAdapter(adapter);
	   		// The total sums AMOUNT_DECIMAL over every row. An empty cursor leaves it at 0.
	   		cursor.moveToFirst();

	   		double total = 0;
	   		for (int i=0 ;i < cursor.getCount(); i++){
	   			total += cursor.getDouble(cursor.getColumnIndex(Payment.AMOUNT_DECIMAL));
	   			cursor.moveToNext();
	   		}

	   		
	   		try{
		   		if(cursor!= null)
		   			cursor.close(); // close any outstanding cursor
				   			   		
			}catch (Exception e) {
				
			}
			if(paymentType == Utils.CREDIT){
				summary.setTextColor(getResources().getColor(R.color.credit));
			}
			else if(paymentType == Utils.DEBIT){
				summary.setTextColor(getResources().getColor(R.color.debit));
			}
			
	   		String summary_text = Preferences.getFormattedCurrency(context, total+"");
	   		// A zero total shows an empty summary rather than a formatted zero.
	   		if(total == 0){
	   			summary.setText("");
	   		}else{
	   			summary.setText(summary_text);
	   		}

   }
   
   @Override
   public void onResume(){
	   super.onResume();
	   try{
		   // Reloading on resume shows payments added, edited or deleted in AddPayment. If the
		   // reload throws, init sets the screen up again.
		   updateListContent();
	   }catch (Exception e) {
		// views not set up yet, initialize them
		init();
	   }
   }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	  	// The cursor is closed when the view is torn down.
	  	try{
	   		if(cursor!= null)
	   			cursor.close(); // close any outstanding cursor
				   			   		
		}catch (Exception e) {
			
		}
	}

   @Override
	public void onPause(){
	   super.onPause();	  	 
	  	// The cursor is also closed on pause, and onResume queries again.
	  	try{
	   		if(cursor!= null)
	   			cursor.close(); // close any outstanding cursor
				   			   		
		}catch (Exception e) {
			
		}
   }
   
   /**
    * Ask the main activity to update its widget.
    */
   void updateWidget(){
	   // The widget is refreshed only when the host is MainActivity.
	   if(getActivity()!=null){
			if (getActivity() instanceof MainActivity){
				MainActivity ma = (MainActivity)getActivity();
				ma.updateWidget();
			}
		}
   }
}
