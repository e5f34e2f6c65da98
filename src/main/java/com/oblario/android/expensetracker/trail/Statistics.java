/*
 * Lets the user pick a date range and a kind of statistic, totals payments from the database for
 * that choice, and opens a chart screen with the results. init wires the date fields, their icons
 * and the Go button. The two date-picker listeners write into the shared start and end year, month
 * and day fields, which showGraphs later reads to build DateSerializer ranges. The
 * income-versus-expense and per-category choices use that range, while the monthly choices cover
 * month 0 through the month a default DateSerializer reports. Each result becomes a "label\nvalue"
 * string sent to ShowChart with a title, or a toast appears when nothing was collected.
 */
package com.oblario.android.expensetracker.trail;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.charts.ShowChart;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DBProvider;
import com.oblario.android.expensetracker.trail.db.DateSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class Statistics extends Fragment{
	
	Context context;
	EditText startDate, endDate;
	ImageView startDateIcon, endDateIcon;
	Button go;
	
	/**
	 * startYear of 0 means no start date has been picked yet, and showStartDate checks for it. The
	 * end fields are set to today in init. Months are kept zero-based, as Calendar and DatePicker
	 * give them.
	 */
	int startYear=0, startMonth=0, startDay=0, endYear, endMonth, endDay;
	
	RadioButton income_vs_expense, monthly_expense, monthly_revenue;
	
	boolean isCustom = false;
	
	RadioGroup radioGroup;
	
	AdView mAdView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		context = getActivity();
		
		View viewLayout = inflater.inflate(R.layout.statistics, null);
		
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
	    // The banner stays hidden until an ad actually loads, and the listener hides it again on
	    // failure, so a failed request leaves no empty space.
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
	
		// init calls getView(), which returns the inflated layout only after onCreateView has
		// returned, so it runs here rather than during inflation.
		init();
	}
	protected void init(){
		
		View viewLayout  = getView();
		
		TextView title = (TextView)viewLayout.findViewById(R.id.title);
		title.setText(R.string.statistics);
		
		Button addIcon = (Button)viewLayout.findViewById(R.id.add);
		addIcon.setVisibility(View.GONE);
		
		Button menuIcon = (Button)viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new OnClickListener() {


			public void onClick(View arg0) {

				// The check keeps the cast from failing when the fragment is detached or hosted by
				// an activity other than MainActivity.
				if(getActivity() != null && (getActivity() instanceof MainActivity)){
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.showMenu();
				}
			}
		});
		startDate = (EditText)viewLayout.findViewById(R.id.start_date);
		startDateIcon = (ImageView)viewLayout.findViewById(R.id.start_date_icon);
		
		endDate = (EditText)viewLayout.findViewById(R.id.end_date);
		endDateIcon = (ImageView)viewLayout.findViewById(R.id.end_date_icon);
		
		go = (Button)viewLayout.findViewById(R.id.go);
		
		// The text field and its icon open the same picker, so either can be tapped.
		startDate.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				showStartDate();
				
			}
		});
		startDateIcon.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				showStartDate();
				
			}
		});
		endDate.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				showEndDate();
				
			}
		});
		endDateIcon.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				showEndDate();
				
			}
		});
		
		// The end date defaults to today and is written into the end field by updateEndDate at the
		// end of init.
		Calendar calendar = Calendar.getInstance();
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH);
		endDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		radioGroup = (RadioGroup)viewLayout.findViewById(R.id.radio_group);
		
		income_vs_expense = (RadioButton)viewLayout.findViewById(R.id.income_expense);
		monthly_expense = (RadioButton)viewLayout.findViewById(R.id.monthly_expense);
		monthly_revenue = (RadioButton)viewLayout.findViewById(R.id.monthly_revenue);
		
		go.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				showGraphs();
				
			}
		});

		updateEndDate();
		
	}
	
	private void showStartDate(){
		
		// Until a start date has been chosen, the picker opens at the current end date instead of
		// at year 0.
		if(startYear==0){
			
			DatePickerDialog datePickerDialog = new DatePickerDialog(context, startDateSetListener, endYear, endMonth, endDay);
			datePickerDialog.show();
			return;
			
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, startDateSetListener, startYear, startMonth, startDay);
		datePickerDialog.show();
		
	}
	
	
	private void showEndDate(){
		
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay);
		datePickerDialog.show();
		
	}
	
	/**
	 * Stores the picked start date, then shows it. monthOfYear arrives zero-based and is kept that
	 * way for DateSerializer.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener =
		    new DatePickerDialog.OnDateSetListener() {
		        public void onDateSet(DatePicker view, int year, 
		                int monthOfYear, int dayOfMonth) {

		        	startYear = year;
		        	startMonth = monthOfYear;
		        	startDay = dayOfMonth;
		        	
		    		updateStartDate();
		        	
		        	
		     }
	};
	private DatePickerDialog.OnDateSetListener endDateSetListener =
		    new DatePickerDialog.OnDateSetListener() {
		        public void onDateSet(DatePicker view, int year, 
		                int monthOfYear, int dayOfMonth) {

		        	endYear = year;
		        	endMonth = monthOfYear;
		        	endDay = dayOfMonth;
		        	
		    		updateEndDate();
		        	
		        	
		     }
	};
	/**
	 * Formats the start date for display, adding 1 because the stored month is zero-based. For
	 * example, March is stored as 2 and passed as 3.
	 */
	private void updateStartDate() {
		
		String date = Preferences.getFormattedDate(context, startYear, (startMonth + 1), startDay);
		startDate.setText(date);
		
	}
	
	private void updateEndDate() {
		
		String date = Preferences.getFormattedDate(context, endYear, (endMonth + 1), endDay);
		endDate.setText(date);
		
	}
	
	void showGraphs(){
		
		
		String title="";
		
		ArrayList<String> chartData = new ArrayList<String>();
		
		// getCheckedRadioButtonId returns -1 when no button in the group is checked.
		int id = radioGroup.getCheckedRadioButtonId();
		
		if(id == -1){			
			
			Toast.makeText(context, R.string.no_stats_type, Toast.LENGTH_SHORT).show();	
			
		}
		else {
			
			if(id == R.id.income_expense) {
				
				// The range runs from 00:00 on the start day to 23:59 on the end day, so payments
				// made on the end day are counted.
				DateSerializer dateSerializer_from = new DateSerializer(startYear, startMonth, startDay, 0, 0);
				DateSerializer dateSerializer_to = new DateSerializer(endYear, endMonth, endDay, 23, 59);
				
				double income = DBProvider.getTotalRevenueFromDateToDate(context, dateSerializer_from.getSerializedDate(), dateSerializer_to.getSerializedDate());
				double expense = DBProvider.getTotalExpenditureFromDateToDate(context, dateSerializer_from.getSerializedDate(), dateSerializer_to.getSerializedDate());
				
				// When both totals are zero, nothing is added, and the empty list later triggers
				// the no-data toast instead of a blank chart.
				if(!(income==0 && expense==0)){
					
					chartData.add("Income "+"\n"+income);
					chartData.add("Expense"+"\n"+expense);
					
				}
				title = getResources().getString(R.string.revenue_expenditure);
				
			}
			else if(id == R.id.monthly_expense) {
				
				DateSerializer dateSerializer = new DateSerializer();
				int year = dateSerializer.getYear();
				int present_month = dateSerializer.getMonth();
					
				// The loop includes present_month, and zero totals are still added. For example, a
				// present_month of 2 gives three entries for January through March, so this branch
				// always produces data.
				for(int i=0;i<=present_month;i++) {
				
					Calendar calendar = Calendar.getInstance();
				    // The day is set to 1 so that getActualMaximum returns the length of month i
				    // in that year. For example, i = 1 gives 29 in a leap year and 28 otherwise.
				    calendar.set(year, i, 1);
				    int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				    
				    DateSerializer dateSerializer_from = new DateSerializer(year, i, 1, 0, 0);
					DateSerializer dateSerializer_to = new DateSerializer(year, i, days, 23, 59);
				    
				    double expense = DBProvider.getTotalExpenditureFromDateToDate(context, dateSerializer_from.getSerializedDate(), dateSerializer_to.getSerializedDate());
					
					chartData.add(Utils.getMonthShortName(i, context)+"\n"+expense);
					
				}
				title = getResources().getString(R.string.monthly_expenditure);
				
			}
			else if(id == R.id.monthly_revenue) {
				
				DateSerializer dateSerializer = new DateSerializer();
				int year = dateSerializer.getYear();
				int present_month = dateSerializer.getMonth();
				
				// Mirrors the monthly expense loop but sums revenue for each month.
				for(int i=0;i<=present_month;i++) {
				
					Calendar calendar = Calendar.getInstance();
				    calendar.set(year, i, 1);
				    int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				    
				    DateSerializer dateSerializer_from = new DateSerializer(year, i, 1, 0, 0);
					DateSerializer dateSerializer_to = new DateSerializer(year, i, days, 23, 59);
				    
				    double income = DBProvider.getTotalRevenueFromDateToDate(context, dateSerializer_from.getSerializedDate(), dateSerializer_to.getSerializedDate());
					
					chartData.add(Utils.getMonthShortName(i, context)+"\n"+income);
					
				}
				title = getResources().getString(R.string.monthly_revenue);
				
			}
			else if(id == R.id.income_category) {
				
				
				DateSerializer dateSerializer_from = new DateSerializer(startYear, startMonth, startDay, 0, 0);
				DateSerializer dateSerializer_to = new DateSerializer(endYear, endMonth, endDay, 23, 59);
				
				// Gets a map from category id to the total amount of CREDIT payments in the chosen
				// range.
				HashMap<Long, Double> ret = DBProvider.getTotalPaymentOfAllCategories(context, dateSerializer_from.getSerializedDate(), dateSerializer_to.getSerializedDate(), Utils.CREDIT);
				
				//get the category names and _ids and store them in a hashmap
				HashMap<Long, String> category_hash = new HashMap<Long, String>();
				
				// Loads every category so its id can be turned into a display name. The loop walks
				// the rows once, starting from the first.
				Cursor cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
			
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {					
										
					Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					String category_name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
					
					category_hash.put(_id, category_name);
					
					cursor.moveToNext();
					
				}
				if(cursor != null) cursor.close();
				
				
				// HashMap iteration order is not defined, so the order of the chart slices may
				// differ from the category sort order.
				Iterator<Entry<Long, Double>> iter = ret.entrySet().iterator();
				
				while (iter.hasNext()) {
					
					Entry<Long, Double> mEntry = iter.next();
					
					long cat_id = mEntry.getKey();
					double value = mEntry.getValue();
					
					//get the cateory name
					String name = category_hash.get(cat_id);
					// Totals whose id matches no loaded category are labelled with the no_category
					// string.
					if(name == null)
						name = context.getResources().getString(R.string.no_category);
					chartData.add(name+"\n"+value);
					
				}
				title = getResources().getString(R.string.revenue_category);
			}
			else if(id == R.id.expense_category) {
				
				
				DateSerializer dateSerializer_from = new DateSerializer(startYear, startMonth, startDay, 0, 0);
				DateSerializer dateSerializer_to = new DateSerializer(endYear, endMonth, endDay, 23, 59);
				
				// Same as the income-by-category branch, but summing DEBIT payments.
				HashMap<Long, Double> ret = DBProvider.getTotalPaymentOfAllCategories(context, dateSerializer_from.getSerializedDate(), dateSerializer_to.getSerializedDate(), Utils.DEBIT);
				
				//get the category names and _ids and store them in a hashmap
				HashMap<Long, String> category_hash = new HashMap<Long, String>();
				
				Cursor cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
			
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {					
										
					Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					String category_name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
					
					category_hash.put(_id, category_name);
					
					cursor.moveToNext();
					
				}
				if(cursor != null) cursor.close();
				
				
				Iterator<Entry<Long, Double>> iter = ret.entrySet().iterator();
				
				while (iter.hasNext()) {
					
					Entry<Long, Double> mEntry = iter.next();
					
					long cat_id = mEntry.getKey();
					double value = mEntry.getValue();
					
					//get the cateory name
					String name = category_hash.get(cat_id);
					if(name == null)
						name = context.getResources().getString(R.string.no_category);
					chartData.add(name+"\n"+value);
					
				}
				title = getResources().getString(R.string.expenditure_category);
				
			}
		
			// The list is empty when both totals were zero, when there were no category totals, or
			// when the checked id matched none of the branches.
			if(chartData.size() == 0){
				
				Toast.makeText(context, R.string.stats_no_data, Toast.LENGTH_LONG).show();
				
			}
			else {
				
				// Each entry holds its label before the newline and its amount after it, and the
				// list is passed to ShowChart along with the chosen title.
				Intent intent = new Intent(context, ShowChart.class);
				
				intent.putStringArrayListExtra("chart_data", chartData);
				intent.putExtra("title", title);
				startActivity(intent);
				
			}
			
		}
		
	}
		
}
