/*
 * Builds the app's side menu as a list of sixteen rows and turns a tapped row into a screen
 * change. onActivityCreated fills two parallel lists, one of string ids and one of drawable ids,
 * and hands both to MenuListAdapter. onListItemClick maps each row position to a new content
 * fragment, or to the Preferences activity for the last row. switchFragment hands the chosen
 * fragment to the hosting MainActivity.
 */
package com.oblario.android.expensetracker.trail;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oblario.android.expensetracker.trail.adapter.MenuListAdapter;

import java.util.ArrayList;

//This class will show menu list
public class MenuFragment extends ListFragment
{	
	/**
	 * Inflates with no parent. onActivityCreated later calls getListView, so the list must be
	 * inside this layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{	
		//inflate the list fragment from xml layout		
		View view=inflater.inflate(R.layout.menu_list, null);
		
		return view;        
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		//string resource ids and image ids of the list items
		final ArrayList<Integer> names=new ArrayList<Integer>();	
		// Parallel to names: index i of both lists describes row i, so both must have the same
		// length and order.
		final ArrayList<Integer> images=new ArrayList<Integer>();
		
		//add list item
		names.add(R.string.overview);	
		// The order of these entries fixes each row's position. onListItemClick maps positions 0
		// to 15 in this same order, so moving or inserting an entry needs the same change there
		// and in images.
		names.add(R.string.accounts);
		names.add(R.string.revenue);
		names.add(R.string.expenditure);
		names.add(R.string.budget);
		names.add(R.string.reminder);
		names.add(R.string.uncategory);
		names.add(R.string.templates);
		names.add(R.string.search);
		names.add(R.string.contact);
		names.add(R.string.category);
		names.add(R.string.tools);
		names.add(R.string.statistics);
		names.add(R.string.notes);
		names.add(R.string.export);
		names.add(R.string.menu_preferences);
		
		
		
		//add image ids
		
		images.add(R.drawable.ic_home);
		// Each icon pairs with the name at the same index. For example, index 2 pairs revenue with
		// ic_revenue.
		images.add(R.drawable.ic_accounts);
		images.add(R.drawable.ic_revenue);
		images.add(R.drawable.ic_expense);
		images.add(R.drawable.ic_limits);
		images.add(R.drawable.ic_reminder);
		images.add(R.drawable.ic_uncategories);
		images.add(R.drawable.ic_templates);
		images.add(R.drawable.ic_search);
		images.add(R.drawable.ic_contact);
		images.add(R.drawable.ic_categories);
		images.add(R.drawable.ic_tools);
		images.add(R.drawable.ic_stats);
		images.add(R.drawable.ic_notes);
		images.add(R.drawable.ic_export);
		images.add(R.drawable.ic_settings);
		
		ListView listView= getListView();
		
		
		//Set divider for the list item
		 ColorDrawable list_divider= new ColorDrawable(getResources().getColor(R.color.divider));
		
		 
		listView.setDivider(list_divider);
		
		 
		// setDividerHeight takes pixels, so this is a 1 pixel line at any screen density.
		listView.setDividerHeight(1);
	
		// Runs only after both lists are complete, because the adapter is built from them.
		setListAdapter(new MenuListAdapter(getActivity(), names, images));
		
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
	    // Stays null for position 15 and for any position above 15, so the switchFragment call at
	    // the end is skipped for those.
	    Fragment newContent=null;
	    
	    
	    if(position==0)
	    {
	    	newContent=new Overview();
	    }
		else if(position==1)
		{
			newContent=new AccountsList();
		}
		else if(position==2)
		{				
			newContent=new PaymentsList();
			
			// Positions 2 and 3 both open PaymentsList and differ only in this argument: CREDIT
			// for revenue, DEBIT for expenditure.
			Bundle bundl	=new Bundle();
			
			// Concatenating with an empty string stores the type as a String rather than a number.
			bundl.putString(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT+"");
			
			newContent.setArguments(bundl);
			
				
		}
		else if(position==3)
		{				
			
			newContent=new PaymentsList();
			
			Bundle bundl	=new Bundle();
			
			bundl.putString(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT+"");
			
			newContent.setArguments(bundl);
						
		}
		else if(position==4)
		{
			
			newContent=new BudgetListTab();
			
		}
		else if(position==5)
		{
			newContent=new ReminderList();
		}
		else if(position==6)
		{
			
			newContent=new UncategorizedList();
			
		}
		else if(position==7)
		{
			newContent=new TemplateList();			
		}
		else if(position==8)//Search box
		{
			newContent=new Search();			
		}
		else if(position==9)//Contact list
		{
			newContent=new ContactsList();			
		}
		else if(position==10)//Category list
		{
			newContent=new CategoryList();			
		}
		else if(position==11)//Tools
		{
			newContent=new Tools();			
		}
		else if(position==12)//Statistics
		{
			newContent=new Statistics();			
		}
		else if(position==13)//Notes list
		{
			newContent=new NotesList();			
		}
		else if(position==14)
		{
			newContent=new Export();			
		}
		else if(position==15)
		{			
			//Show preferences activity
			startActivity(new Intent(getActivity(),Preferences.class));	
			
			// This branch leaves newContent null. Its only other effect is asking a MainActivity
			// host to showContent after Preferences has started.
			if(getActivity()==null)
			{
				return;			
			}
			else if(getActivity() instanceof MainActivity)
			{
				MainActivity mainActivity=(MainActivity)getActivity();
				mainActivity.showContent();
			}		
		}
		
		if(newContent!=null)
		{
			switchFragment(newContent);
		}
		
	} 
	
	//Show sub fragment(content)
	private void switchFragment(Fragment fragment)
	{
		
		// Only a MainActivity host receives the fragment. When the fragment is detached, or hosted
		// by any other activity, the tap changes nothing.
		if(getActivity()==null)
		{
			return;			
		}
		else if(getActivity() instanceof MainActivity)
		{
			MainActivity mainActivity=(MainActivity)getActivity();
			mainActivity.switchContent(fragment);
		}		
		
	}
}
