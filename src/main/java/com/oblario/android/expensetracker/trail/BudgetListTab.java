/*
 * Shows budgets in four tabs: daily, weekly, monthly and yearly. Each tab change builds a new
 * BudgetList fragment with a duration argument from "1" to "4" and puts it into that tab's content
 * container, tagged with the tab's tag. mCurrentTab records the tab index, and the add button uses
 * it to pass the same duration to AddBudget. An ad banner stays hidden until it loads.
 * onDestroyView removes the tagged tab fragments by looking them up by tag.
 */
package com.oblario.android.expensetracker.trail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.add.AddBudget;
import com.oblario.android.expensetracker.trail.db.Budget;

public class BudgetListTab extends Fragment implements
		TabHost.OnTabChangeListener {

	private static final String TAG = "FragmentTabs";

	public static final String TAB_DAILY = "daily";

	public static final String TAB_WEEKLY = "weekly";

	public static final String TAB_MONTHLY = "monthly";

	public static final String TAB_YEARLY = "yearly";

	private TabHost mTabHost;

	/**
	 * Tab index from 0 to 3, in the order setupTabs adds the tabs. onTabChanged updates it. Its
	 * default of 0 selects the daily tab.
	 */
	private int mCurrentTab;

	private String mCurrentTabTag;

	private View mRoot;

	AdView mAdView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = (View) inflater.inflate(R.layout.budget_tabs, null);
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The inflated layout must contain a TabHost with the framework id. Without it this lookup
		// returns null.
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		setupTabs();
		mTabHost.setOnTabChangedListener(this);
		// When mCurrentTab is 0, the host is already on that tab, so no change event fires. That
		// is why the daily list is loaded directly below.
		mTabHost.setCurrentTab(mCurrentTab);
		// manually start loading stuff in the first tab
		updateTab(TAB_DAILY, R.id.tab_1);
		
		TabWidget tabWidget = mTabHost.getTabWidget();
        // Gives each indicator view the same background, after setupTabs has added all four.
        for(int i = 0; i < tabWidget.getChildCount(); i++)  {
          View v = tabWidget.getChildAt(i);
          v.setBackgroundResource(R.drawable.tab_indicator_ab_example);
        }

		// Initialize Adview
		View viewLayout = getView();
		mAdView = (AdView) viewLayout.findViewById(R.id.adView);
		// The banner starts hidden, so a failed load leaves no empty space. The listener below
		// shows it only once an ad arrives.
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
		
		TextView title = (TextView) viewLayout.findViewById(R.id.title);
		title.setText(R.string.budget);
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

		Button dashboardAdd = (Button) viewLayout.findViewById(R.id.add_to_list);
		dashboardAdd.setText(R.string.add_budget);
		// go to add budget screen
		dashboardAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddBudget.class);
				// Uses the same index-to-duration mapping as updateTab. For example, on the weekly
				// tab (index 1) AddBudget receives "2". An index outside 0 to 3 sends no duration
				// extra.
				if(mCurrentTab==0){
					intent.putExtra(Budget.DURATION, "1");
				}else if(mCurrentTab==1){
					intent.putExtra(Budget.DURATION, "2");
				}else if(mCurrentTab==2){
					intent.putExtra(Budget.DURATION, "3");
				}else if(mCurrentTab==3){
					intent.putExtra(Budget.DURATION, "4");
				}
				startActivity(intent);
			}
		});
	}

	private void setupTabs() {
		// setup() must run before addTab. It is how the host finds its tab widget and content
		// frame, and addTab fails without it.
		mTabHost.setup(); // important!
		mTabHost.addTab(newTab(TAB_DAILY, R.string.daily, R.id.tab_1));
		mTabHost.addTab(newTab(TAB_WEEKLY, R.string.weekly, R.id.tab_2));
		mTabHost.addTab(newTab(TAB_MONTHLY, R.string.monthly, R.id.tab_3));
		mTabHost.addTab(newTab(TAB_YEARLY, R.string.yearly, R.id.tab_4));
	}

	/**
	 * Builds one tab from a custom indicator layout whose title shows labelId. The tab's content
	 * is an existing view inside the host, picked by tabContentId.
	 */
	private TabSpec newTab(String tag, int labelId, int tabContentId) {
		Log.d(TAG, "buildTab(): tag=" + tag);

		View indicator = (View) LayoutInflater.from(getActivity())
				.inflate(R.layout.custom_tab, null);
		
		TextView titleView = (TextView) indicator
				.findViewById(R.id.title);
		
		titleView.setText(labelId);

		TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	/**
	 * Loads the list for the chosen tab, then records its index and tag. Tags other than the four
	 * constants are ignored and change neither field.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Log.d(TAG, "onTabChanged(): tabId=" + tabId);
		if (TAB_DAILY.equals(tabId)) {
			updateTab(tabId, R.id.tab_1);
			mCurrentTab = 0;
			mCurrentTabTag = tabId;
			return;
		}
		if (TAB_WEEKLY.equals(tabId)) {
			updateTab(tabId, R.id.tab_2);
			mCurrentTab = 1;
			mCurrentTabTag = tabId;
			return;
		}
		if (TAB_MONTHLY.equals(tabId)) {
			updateTab(tabId, R.id.tab_3);
			mCurrentTab = 2;
			mCurrentTabTag = tabId;
			return;
		}
		if (TAB_YEARLY.equals(tabId)) {
			updateTab(tabId, R.id.tab_4);
			mCurrentTab = 3;
			mCurrentTabTag = tabId;
			return;
		}
	}

	/**
	 * Each call creates a new BudgetList, so the list is queried again on every tab switch. For an
	 * unknown tab the fragment gets no arguments.
	 */
	private void updateTab(String tabId, int placeholder) {
		FragmentManager fm = getFragmentManager();
		Fragment newContent = new BudgetList();
		Bundle bundl = new Bundle();
		if (TAB_DAILY.equals(tabId)) {
			bundl.putString(Budget.DURATION, "1");
			newContent.setArguments(bundl);
		} else if (TAB_WEEKLY.equals(tabId)) {
			bundl.putString(Budget.DURATION, "2");
			newContent.setArguments(bundl);
		} else if (TAB_MONTHLY.equals(tabId)) {
			bundl.putString(Budget.DURATION, "3");
			newContent.setArguments(bundl);
		} else if (TAB_YEARLY.equals(tabId)) {
			bundl.putString(Budget.DURATION, "4");
			newContent.setArguments(bundl);
		}
		try {
			// Tagging with tabId is what lets onDestroyView find each fragment later. If the
			// commit throws, the exception is printed and the previous content stays in place.
			fm.beginTransaction().replace(placeholder, newContent, tabId)
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// A single transaction is shared by all four removals. It is committed as soon as a tagged
		// fragment is found.
		FragmentManager mFragmentMgr = getFragmentManager();
		FragmentTransaction mTransaction = mFragmentMgr.beginTransaction();

		try {
			Fragment childFragment0 = mFragmentMgr.findFragmentByTag(TAB_DAILY);
			if (childFragment0 != null) {
				mTransaction.remove(childFragment0);
				mTransaction.commit();
			}
		} catch (Exception e) {

		}
		try {
			Fragment childFragment1 = mFragmentMgr
					.findFragmentByTag(TAB_WEEKLY);
			if (childFragment1 != null) {
				mTransaction.remove(childFragment1);
				mTransaction.commit();
			}
		} catch (Exception e) {

		}
		try {
			Fragment childFragment2 = mFragmentMgr
					.findFragmentByTag(TAB_MONTHLY);
			if (childFragment2 != null) {
				mTransaction.remove(childFragment2);
				mTransaction.commit();
			}
		} catch (Exception e) {

		}
		try {
			Fragment childFragment3 = mFragmentMgr
					.findFragmentByTag(TAB_YEARLY);
			if (childFragment3 != null) {
				mTransaction.remove(childFragment3);
				mTransaction.commit();
			}
		} catch (Exception e) {

		}

		// Every lookup is in its own try block, so a failure for one tab does not stop the others.
		// super.onDestroyView is still reached.
		super.onDestroyView();
	}
}
