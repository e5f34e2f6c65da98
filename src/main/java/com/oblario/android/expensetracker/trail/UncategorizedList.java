/*
 * Lists payments whose category id is 0, excluding account transfers, in an expandable list
 * grouped by a field the user picks. init runs from onActivityCreated once the view exists; it
 * wires the header buttons, a group-by popup and the list, then calls updateListContent. That
 * method queries the payments provider, builds a new adapter for the current orderType and shows
 * or hides the group-by button. The same refresh runs on every resume, after a group-by change and
 * after a context-menu delete, and the shared cursor field is closed in updateListContent, onPause
 * and onDestroyView.
 */
package com.oblario.android.expensetracker.trail;

import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorExpandableAdapterPaymentList;
import com.oblario.android.expensetracker.trail.add.AddPayment;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.popupwindow.ActionItem;
import com.oblario.android.expensetracker.trail.popupwindow.QuickAction;

public class UncategorizedList extends Fragment {
	/**
	 * Sent to AddPayment as a string, alongside the entry's id, whenever an existing entry is
	 * opened from the list or the context menu.
	 */
	int paymentType;
	String orderBy = Payment.DEFAULT_SORT_ORDER;
	/**
	 * Drives both the sort clause (through Utils.getPaymentOrderBy) and the grouping the adapter
	 * applies; 3 is the id of the date item in the group-by popup, and init replaces this value
	 * with the saved preference.
	 */
	int orderType = 3;
	Button groupBy;
	/**
	 * Kept in a field so that the refresh and the pause and destroy callbacks can all close the
	 * latest query result.
	 */
	Cursor cursor = null;
	AdView mAdView;
	
	private ExpandableListView listView;
	private BaseExpandableListAdapter adapter;
	Context context;
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();	
		View viewLayout = inflater.inflate(R.layout.entries_list, null);
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
		// Hidden until an ad actually loads, so a failed request leaves no empty space above the
		// list.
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
		return viewLayout;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@SuppressWarnings("deprecation")
	protected void init() {
		View viewLayout = getView();
		TextView title = (TextView) viewLayout.findViewById(R.id.title);
		title.setText(R.string.uncategory);		
		
		Button addIcon = (Button) viewLayout.findViewById(R.id.add);
		addIcon.setVisibility(View.GONE);	
		
		Button menuIcon = (Button) viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity()!=null && getActivity() instanceof MainActivity){
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.showMenu();
				} 
			}
		});
		
		Button addRevenue = (Button) viewLayout.findViewById(R.id.add_revenue);
		Button addExpenditure = (Button) viewLayout.findViewById(R.id.add_expenditure);
		addRevenue.setText(R.string.add_revenue);
		addExpenditure.setText(R.string.add_expenditure);
		
		addRevenue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddPayment.class);
				// The payment type travels as a string built by concatenating Utils.CREDIT with an
				// empty string; the expenditure button sends Utils.DEBIT the same way.
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+Utils.CREDIT);
				startActivity(intent);
				
			}
		});
		
		addExpenditure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddPayment.class);
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+Utils.DEBIT);
				startActivity(intent);
			}
		});
		
		// Restores the grouping last saved in preferences, overriding the field's initial value of
		// 3.
		orderType = Preferences.getGroupBy(context);
		Resources resources = getResources();	
		groupBy = (Button)viewLayout.findViewById(R.id.group_by);
		
		// The numeric ids given here are the actionId values tested in the click listener below;
		// the popup offers only the items passed to addActionItem, with ids 1, 3, 4 and 5.
		ActionItem category = new ActionItem(2, resources.getString(R.string.category));
		ActionItem contact = new ActionItem(1, resources.getString(R.string.contact));
		ActionItem pdate = new ActionItem(3, resources.getString(R.string.date));
		ActionItem paymentMode = new ActionItem(4, resources.getString(R.string.mode));
		ActionItem status = new ActionItem(5, resources.getString(R.string.status));
		
		final QuickAction quickAction = new QuickAction(context, QuickAction.VERTICAL);
			
		quickAction.addActionItem(contact);
		quickAction.addActionItem(pdate);
		quickAction.addActionItem(paymentMode);
		quickAction.addActionItem(status);
		
		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				// Each branch requeries only when the choice differs from the current grouping.
				// For example, picking the contact item (actionId 1) while orderType is 3 sets it
				// to 1 and refreshes, but picking date again does nothing. Any unknown id falls
				// back to date grouping (3).
				ActionItem actionItem = quickAction.getActionItem(pos);
				
				//here we can filter which action item was clicked with pos or actionId parameter
				if (actionId == 2) {
					if(orderType!=2){
						orderType = 2;
						updateListContent();
					}					
				} else if (actionId == 1) {
					if(orderType!=1){
						orderType = 1;
						updateListContent();
					}
				} else if (actionId == 3) {
					if(orderType!=3){
						orderType = 3;
						updateListContent();
					}
				} else if (actionId == 4) {
					if(orderType!=4){
						orderType = 4;
						updateListContent();
					}
				} else if (actionId == 5) {
					if(orderType!=5){
						orderType = 5;
						updateListContent();
					}
				} else {
					if(orderType!=3){
						orderType = 3;
						updateListContent();
					}
				}
				// The popup is closed after every selection, whether or not the grouping changed.
				quickAction.dismiss();
			}
		});
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {
			}
		});
		
		groupBy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quickAction.show(v);
				
			}
		});
		
		listView = (ExpandableListView)viewLayout.findViewById(R.id.expandable_list);
		// Long presses on list rows are routed to onCreateContextMenu and onContextItemSelected
		// below.
		registerForContextMenu(listView);		
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(list_divider);	
		listView.setDividerHeight(1);
		
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {				
			}
		});
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {				
				Intent intent = new Intent(context, AddPayment.class);
				// The child id goes to AddPayment as a string under "_id"; it is the same id that
				// the context menu appends to Payment.CONTENT_URI.
				intent.putExtra("_id", ""+id);
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+paymentType);
				startActivity(intent);
				return true;
			}
		});		
	
		updateListContent();
	}
	
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info;
	    try {
	         // A menu raised for any other kind of view carries a different info type, so the cast
	         // fails and no menu is added.
	         info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
	         return;
	    }

	    // The packed position encodes whether the pressed row is a group header or a child; only
	    // that type decides below whether a menu is built.
	    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
	    
	    // Only create a context menu for child items
	    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	    	
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.list_context_menu, menu);
            menu.setHeaderTitle("");
	    		    	
	    	// Append to the
	        // menu items for any other activities that can do stuff with it
	        // as well.  This does a query on the system for any activities that
	        // implement the ALTERNATIVE_ACTION for our data, adding a menu item
	        // for each one that is found.
	        Intent intent = new Intent(null, Uri.withAppendedPath(Payment.CONTENT_URI, 
	                                        Integer.toString((int) info.id)));
	        // The row id is cast to int and appended to Payment.CONTENT_URI, so activities
	        // declaring CATEGORY_ALTERNATIVE for that single payment get their own menu items.
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
                    context, PaymentsList.class), null, intent, 0, null);
	    }
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
		    // As in onCreateContextMenu, a selection whose info is not from the expandable list
		    // returns false, and so does one made on a group header.
		    info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
		    return false;
		}
		
		Uri uri;
		// Check if the context item menu is for the group or child.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
		   
		    int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		    int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		    // Builds the URI of the single payment from the row id; only the delete case uses it.
		    uri = ContentUris.withAppendedId(Payment.CONTENT_URI, info.id);
		    
		    // here you have the uri context menu is for
		} else {
			return false;
		}
	
		switch (item.getItemId()) {
		case R.id.context_edit:
			Intent intent = new Intent(context, AddPayment.class);
			intent.putExtra("_id", ""+info.id);
			intent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+paymentType);
			startActivity(intent);
		return true;
		
		case R.id.context_delete:
	
			ContentResolver contentResolver = context.getContentResolver();
			// The delete goes through the content provider. The list is then requeried so the row
			// disappears, and a hosting MainActivity is asked to refresh its widget.
			contentResolver.delete(uri, null, null);
			updateListContent();
			updateWidget();			
				
		return true;
		}
	
		// Any item other than edit or delete gets the fragment's default handling.
		return super.onContextItemSelected(item);
	}
	
	void updateListContent(){
		try {
			// The previous cursor is closed before the new query runs; any exception from close is
			// swallowed so the refresh still continues.
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}

		orderBy = Utils.getPaymentOrderBy(orderType);

		// Keeps only rows whose category id is 0 and whose type is not Utils.ACCOUNT_TRANSFER; the
		// sort clause comes from orderType.
		String where = Payment.CATERGORY_ID + " = 0 AND " + Payment.TYPE + " != "
				+ Utils.ACCOUNT_TRANSFER;
		cursor = context.getContentResolver().query(Payment.CONTENT_URI, PaymentsList.PROJECTION,
				where, null, orderBy);

		String[] uiBindFrom = { Payment.CONTACT_NAME };
		int[] uiBindTo = { android.R.id.text1, android.R.id.text2 };

		// The adapter takes orderType as well as the cursor, so a change of grouping needs a new
		// adapter rather than only a new sort clause.
		adapter = new SimpleCursorExpandableAdapterPaymentList(context, cursor, orderType);
		listView.setAdapter(adapter);
		// An empty result hides the group-by button, since there are no rows to group.
		if(cursor.getCount() > 0)
			groupBy.setVisibility(View.VISIBLE);
		else
			groupBy.setVisibility(View.GONE);
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}
	}
	
	public void onResume(){
		super.onResume();
		// Requeries on every resume, so entries added or edited in AddPayment show when the user
		// returns here.
		updateListContent();
	}	
	
	public void onDestroyView(){
		super.onDestroyView();
		// Releases the last cursor when the view is torn down; onPause does the same, and onResume
		// runs a fresh query.
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}
	}
	
	public void onPause() {
		super.onPause();
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}
	}
	
	void updateWidget(){
		// Only a MainActivity host can refresh the widget; with any other host, or none, the call
		// does nothing.
		if(getActivity()!=null && getActivity() instanceof MainActivity){
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.updateWidget();
		}
	}
}
