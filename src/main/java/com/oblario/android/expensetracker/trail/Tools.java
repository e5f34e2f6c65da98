/*
 * Builds the tools screen. onCreateView inflates the shared main layout and starts a banner ad.
 * onActivityCreated then runs init, which needs getView() to be non-null and so must follow view
 * creation. init fills a grid from two parallel lists of string and drawable resource ids and
 * turns each tapped grid position into an activity launch, while the menu button defers to a
 * hosting MainActivity when there is one.
 */
package com.oblario.android.expensetracker.trail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.GridListAdapter;
import com.oblario.android.expensetracker.trail.tools.CurrencyConverter;
import com.oblario.android.expensetracker.trail.tools.EMICalculator;
import com.oblario.android.expensetracker.trail.tools.InterestCalculator;
import com.oblario.android.expensetracker.trail.tools.LocationFinder;
import com.oblario.android.expensetracker.trail.tools.TaxCalculator;
import com.oblario.android.expensetracker.trail.tools.TipCalculator;
import com.oblario.android.expensetracker.trail.tools.calc.Calculator;

import java.util.ArrayList;

public class Tools extends Fragment{
	
	/**
	 * Holds the hosting activity, captured in onCreateView and later used as the context for the
	 * grid adapter and for every Intent launched from the grid.
	 */
	Context context;
	AdView mAdView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View viewLayout = inflater.inflate(R.layout.main, null);
		
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
		// The ad stays hidden until the listener below reports a successful load, so a failed or
		// pending request takes no space in the layout.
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
		title.setText(R.string.tools);
		
		Button addIcon = (Button) viewLayout.findViewById(R.id.add);
		// The shared layout carries an add button that this screen has no use for, so it is
		// removed from the layout.
		addIcon.setVisibility(View.GONE);			
		
		Button menuIcon = (Button) viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fragment may be detached or hosted by another activity; in either case the
				// tap is ignored instead of failing on the cast.
				if(getActivity()!=null && getActivity() instanceof MainActivity){
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.showMenu();
				}
			}
		});
		
		// The adapter reads names and images as parallel lists: index i of each describes grid
		// cell i. Both lists must keep the same length and order, and that order must match the
		// switch cases in the click listener below.
		ArrayList<Integer> names = new ArrayList<Integer>();
		ArrayList<Integer> images = new ArrayList<Integer>();
		
		names.add(R.string.calc);
		names.add(R.string.tip_calc);
		names.add(R.string.interest_calc);
		names.add(R.string.tax_calc);
		names.add(R.string.emi_calc);
		names.add(R.string.currency_converter);
		names.add(R.string.atm_finder);
		names.add(R.string.bank_finder);
		
		images.add(R.drawable.calc_icon);
		images.add(R.drawable.tip_icon);
		images.add(R.drawable.interest_icon);
		images.add(R.drawable.tax_icon);
		images.add(R.drawable.emi_icon);
		images.add(R.drawable.currency_converter);
		images.add(R.drawable.atm_icon);
		images.add(R.drawable.bank_icon);
		
		GridView gridView = (GridView) viewLayout.findViewById(R.id.gridview);
		gridView.setAdapter(new GridListAdapter(context, names, images));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int pos, long id) {
				// pos is the grid index into the parallel lists, so 0 opens the calculator and 7
				// the bank finder; any other value matches no case and launches nothing.
				switch(pos){
				case 0:
					Intent calc = new Intent(context, Calculator.class);
					startActivity(calc);
				break;
					
				case 1:
					Intent tip = new Intent(context, TipCalculator.class);
					startActivity(tip);
				break;
				
				case 2:
					Intent in = new Intent(context, InterestCalculator.class);
					startActivity(in);
				break;
				
				case 3:
					Intent tax = new Intent(context, TaxCalculator.class);
					startActivity(tax);
				break;
				
				case 4:
					Intent emi = new Intent(context, EMICalculator.class);
					startActivity(emi);
				break;
				
				case 5:
					Intent cc = new Intent(context, CurrencyConverter.class);
					startActivity(cc);
				break;
				
				case 6:
					Intent atm = new Intent(context, LocationFinder.class);
					// The ATM and bank entries open the same LocationFinder activity and differ
					// only in the string passed under Utils.LOCATION_INTENT_PARAMETER.
					atm.putExtra(Utils.LOCATION_INTENT_PARAMETER, "atm");
					startActivity(atm);
				break;
				
				case 7:
					Intent bank = new Intent(context, LocationFinder.class);
					bank.putExtra(Utils.LOCATION_INTENT_PARAMETER, "bank");
					startActivity(bank);
				break;
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-invokes the fragment's onCreate with a null saved state; the view and
		// grid built by init are not rebuilt by this call.
		onCreate(null);
	}
}
