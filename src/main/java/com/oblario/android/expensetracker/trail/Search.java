/*
 * A search form that collects filters for payments (account, contact, category, date range, amount
 * range and keywords) and turns them into one SQL selection string, which it hands to
 * SearchResult. onCreateView inflates the layout, stores the context and starts the ad.
 * onActivityCreated then runs init, which wires the listeners and sets the end date to today. The
 * three pickers fill accountId, contactId and categoryId from content-provider cursors held in
 * fields. The date listeners fill the start and end fields, and searchPayments reads all of this
 * state when the search button is pressed.
 */
package com.oblario.android.expensetracker.trail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterAccountList;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterCategoryList;
import com.oblario.android.expensetracker.trail.adapter.SimpleCursorAdapterContactList;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.Contact;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.util.Calendar;

public class Search extends Fragment {
    
    /**
     * Form fields. Their text is read only by searchPayments or set by the pickers and date
     * listeners; the account, contact and category texts only show the picked row's name.
     */
    EditText accountName, contactName, categoryName, startDate, endDate, fromAmount, toAmount, keywords;
    ImageView accountIcon, contactIcon, categoryIcon, startDateIcon, endDateIcon, fromAmountIcon, toAmountIcon;
    Button search;
    
    /**
     * A value of 0 means no filter ("all"). searchPayments adds a clause only for ids above 0, and
     * each picker's header button sets its id back to 0.
     */
    long accountId = 0, categoryId = 0, contactId = 0;
    /**
     * Months are zero-based, as DatePicker and Calendar give them. startYear 0 means no start date
     * was picked, so no lower date bound is added. The end fields start at 0 but init sets them to
     * today.
     */
    int startYear = 0, startMonth = 0, startDay = 0, endYear, endMonth, endDay;

    /**
     * Cursors behind the account, category and contact pickers. Each one stays open while its
     * dialog's adapter reads it, is closed when the same picker reopens, and is closed again in
     * onDestroyView.
     */
    Cursor allAccountsCursor, allCategoriesCursor, allContactsCursor, allTemplateCursor;
    
    /**
     * Set in init; searchPayments uses it to read the title string passed to SearchResult.
     */
    private Resources resources;
    Context context;
    AdView mAdView;

    /**
     * Stores the picked start date first, because updateStartDate formats the text from these
     * fields. A non-zero startYear then makes searchPayments add the lower date bound.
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
    /**
     * Replaces the end date and refreshes its text. init has already filled these fields, so the
     * end bound is present from the start.
     */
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
     * The context is stored here before init runs, since the date pickers, picker dialogs, toasts
     * and date formatting all use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = getActivity();
        View viewLayout = inflater.inflate(R.layout.search, null);
        // Look up the AdView as a resource and load a request.
        mAdView = (AdView) viewLayout.findViewById(R.id.adView);
        // Hide the advertisement view
        mAdView.setVisibility(View.GONE);
        // The ad stays hidden until a load succeeds, and is hidden again on failure, so an empty
        // ad frame never takes space on the form.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
          	  	mAdView.setVisibility(View.VISIBLE);
          }
            @Override
            public void onAdFailedToLoad(int errorCode) {
          	  // Hide the advertisement view, no place holder
          	  mAdView.setVisibility(View.GONE);
        }
          	});
  	  
  	  	// A default request with no extra targeting; loading is asynchronous and the listener
  	  	// above decides visibility.
  	  	AdRequest adRequest = new AdRequest.Builder().build();
  	  	mAdView.loadAd(adRequest);
        return viewLayout;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// init runs here rather than in onCreateView because it reads the layout through
    	// getView(), which returns the view only after onCreateView has returned it.
    	init();
    }
    
    /**
     * Wires every control of the form. The amount icons are hidden and the end date is set to
     * today. Must run after onCreateView, because it needs both getView() and context.
     */
    protected void init() {
    	
    	View viewLayout = getView();

        resources = getResources();
    	TextView title = (TextView)viewLayout.findViewById(R.id.title);
		title.setText(R.string.search);
		Button addIcon = (Button)viewLayout.findViewById(R.id.add);
		addIcon.setVisibility(View.GONE);
		Button menuIcon = (Button)viewLayout.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu button does nothing when the fragment is hosted by any activity other
				// than MainActivity.
				if(getActivity() != null && getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.showMenu();
				}
			}
		});

        accountName = (EditText)viewLayout.findViewById(R.id.account_name);        
        // The starting texts match the starting ids of 0, so the form opens with no account,
        // contact or category filter.
        accountName.setText(R.string.all_accounts);
        accountIcon = (ImageView)viewLayout.findViewById(R.id.account_icon);
        contactName = (EditText)viewLayout.findViewById(R.id.contact_name);
        contactName.setText(R.string.all_contacts);
        contactIcon = (ImageView)viewLayout.findViewById(R.id.contact_icon);
        categoryName = (EditText)viewLayout.findViewById(R.id.category_name);
        categoryName.setText(R.string.all_categories);
        categoryIcon = (ImageView)viewLayout.findViewById(R.id.category_icon);
        startDate = (EditText)viewLayout.findViewById(R.id.start_date);
        startDateIcon = (ImageView)viewLayout.findViewById(R.id.start_date_icon);
        endDate = (EditText)viewLayout.findViewById(R.id.end_date);
        endDateIcon = (ImageView)viewLayout.findViewById(R.id.end_date_icon);
        fromAmount = (EditText)viewLayout.findViewById(R.id.from_amount);
        toAmount = (EditText)viewLayout.findViewById(R.id.to_amount);
        fromAmountIcon = (ImageView)viewLayout.findViewById(R.id.from_amount_icon);
        toAmountIcon = (ImageView)viewLayout.findViewById(R.id.to_amount_icon);
        keywords = (EditText)viewLayout.findViewById(R.id.keywords);
        search = (Button)viewLayout.findViewById(R.id.search);
        
        accountName.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showAccountsList();
            }
		});
        
        accountIcon.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showAccountsList();
        	}
		});

        categoryName.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showCategoriesList();
            }
		});
        
        categoryIcon.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showCategoriesList();
        	}
		});

        contactName.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showContactsList();
            }
		});
        
        contactIcon.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showContactsList();
        	}
		});

        // The amount icons are hidden and given click listeners with empty bodies; amounts are
        // typed directly into the fields.
        fromAmountIcon.setVisibility(View.GONE);
        fromAmountIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

        toAmountIcon.setVisibility(View.GONE);
        toAmountIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
        
        startDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no start date picked, the start picker opens at the current end date. If
				// the end date was left untouched that is today, so the user starts from a nearby
				// date instead of year 0.
				if(startYear == 0) {
					DatePickerDialog datePickerDialog =
			            new DatePickerDialog(context, startDateSetListener, endYear, endMonth, endDay);
					datePickerDialog.show();
				} else {
					DatePickerDialog datePickerDialog =
			            new DatePickerDialog(context, startDateSetListener,
			                                 startYear, startMonth, startDay);
					datePickerDialog.show();
				}
			}
		});
        
        // Same behaviour as the start field's listener, so tapping the icon or the text opens the
        // same picker.
        startDateIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(startYear == 0) {
					DatePickerDialog datePickerDialog =
			            new DatePickerDialog(context, startDateSetListener, endYear, endMonth, endDay);
					datePickerDialog.show();
				} else {
					DatePickerDialog datePickerDialog =
			            new DatePickerDialog(context, startDateSetListener,
			                                 startYear, startMonth, startDay);
					datePickerDialog.show();
				}
			}
		});
        
        // The end picker always opens at the stored end date, which init has already set to today.
        endDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog datePickerDialog =
		            new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay);
				datePickerDialog.show();
				
			}
		});

        endDateIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog datePickerDialog =
		            new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay);
				datePickerDialog.show();
				
			}
		});
        
        search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPayments();
			}
		});
        
     // Get the current date
        
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, like the DatePicker, so the value is stored unchanged.
        // updateEndDate adds 1 only for display: for example, March gives endMonth 2 and shows
        // month 3.
        endYear = cal.get(Calendar.YEAR);
        endMonth = cal.get(Calendar.MONTH);
        endDay = cal.get(Calendar.DAY_OF_MONTH);
        updateEndDate();
    }

    private void updateStartDate() {
    	String dateString =
	        Preferences.getFormattedDate(context, startYear, (startMonth + 1), startDay);
        startDate.setText(dateString);
    }
    
    private void updateEndDate() {
    	String dateString =
	        Preferences.getFormattedDate(context, endYear, (endMonth + 1), endDay);
        endDate.setText(dateString);
    }

    /**
     * Shows a dialog of all contacts. Picking one sets contactId and the field text, and the
     * header button resets the filter to all contacts. Each call replaces allContactsCursor with a
     * new query and closes the one before.
     */
    protected void showContactsList() {
		// Shares the steps of showAccountsList: inflate the list layout, build the dialog, reopen
		// the cursor, bind the adapter, then wire row clicks and the header button that resets the
		// filter.
		final Context mContext = context;
		
		View viewLayout = getView();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.list_without_header_button,(ViewGroup) viewLayout.findViewById(R.id.list_layout));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		final Dialog dialog = builder.create();
		
		ListView listView = (ListView) layout.findViewById(R.id.list);
		String contactListField = Contact.CONTACT_NAME;
		String dataColumns[] = new String[] { contactListField };
		int[] viewIDs = new int[] { android.R.id.text1, android.R.id.text2 };
		String where = null;
		// Closes the cursor of the picker opened before.
		if (allContactsCursor != null) {
			allContactsCursor.close();
		}
		allContactsCursor = context.getContentResolver().query(Contact.CONTENT_URI,
				ContactsList.PROJECTION, where, null,Contact.DEFAULT_SORT_ORDER);
		// Moves to the first row before the cursor is bound. The click listener below resets the
		// position itself, since it walks the same cursor.
		allContactsCursor.moveToFirst();
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapterContactList(context, R.layout.list_item,
				allContactsCursor, dataColumns, viewIDs);
		listView.setAdapter(adapter);
		
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor( R.color.list_divider ));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
				// Finds the clicked row by comparing each row's _id with the clicked id, scanning
				// from the first row. If nothing matches, the fields keep their old values but the
				// dialog still closes.
				allContactsCursor.moveToFirst();
				
				for(int i = 0; i < allContactsCursor.getCount(); i++ ) {

                    long conId = allContactsCursor.getLong(allContactsCursor.getColumnIndex("_id"));

                    if(id == conId) {
                    	contactName.setText(allContactsCursor.getString(allContactsCursor.getColumnIndex(Contact.CONTACT_NAME)));
                    	contactId = conId;
                    	// Only the contact picker clears the selected state of its field after a
                    	// pick.
                    	contactName.setSelected(false);
                    	break;
					}
					allContactsCursor.moveToNext();
				}
				dialog.dismiss();
			}
		});
		
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(R.string.contact);
		Button addNew = (Button) layout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.all_contacts);
		
		addNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	contactName.setText(R.string.all_contacts);
		    	contactId = 0;
		    	dialog.dismiss();
				
			}
			
		});
		
		adapter.notifyDataSetChanged();
		dialog.show();		
	}
    
    /**
     * Account picker. Its query passes no selection, so every account row is listed. Picking a row
     * sets accountId and the field text; the header button resets both to "all accounts". Each
     * call closes the previous account cursor and keeps the new one in allAccountsCursor.
     */
    protected void showAccountsList() {
		final Context mContext = context;
		
		View viewLayout = getView();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.list_without_header_button,(ViewGroup) viewLayout.findViewById(R.id.list_layout));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		final Dialog dialog = builder.create();
		
		ListView listView = (ListView) layout.findViewById(R.id.list);
		String accountListField = Account.ACCOUNT_NAME;
		String dataColumns[] = new String[] { accountListField };
		int[] viewIDs = new int[] { android.R.id.text1, android.R.id.text2 };
		// Closes the cursor of the picker opened before.
		if (allAccountsCursor != null) {
			allAccountsCursor.close();
		}
		allAccountsCursor = context.getContentResolver().query(Account.CONTENT_URI,
				AccountsList.PROJECTION, null, null,Account.DEFAULT_SORT_ORDER);
		allAccountsCursor.moveToFirst();
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapterAccountList(context, R.layout.list_item,
				allAccountsCursor, dataColumns, viewIDs);
		listView.setAdapter(adapter);
		
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor( R.color.list_divider ));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
				// The cursor is rewound because the adapter may have left it on any row. The loop
				// then steps through at most getCount() rows looking for the clicked _id.
				allAccountsCursor.moveToFirst();
				
				for(int i = 0; i < allAccountsCursor.getCount(); i++ ) {

                    long accId = allAccountsCursor.getLong(allAccountsCursor.getColumnIndex("_id"));

                    if(id == accId) {
                    	accountName.setText(allAccountsCursor.getString(allAccountsCursor.getColumnIndex(Account.ACCOUNT_NAME)));
                    	// From now on searchPayments matches this account in any of the payment's
                    	// three account columns.
                    	accountId = accId;
                    	break;
					}
					allAccountsCursor.moveToNext();
				}
				dialog.dismiss();
			}
		});
		
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(R.string.accounts);
		Button addNew = (Button) layout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.all_accounts);
		
		addNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	accountName.setText(R.string.all_accounts);
		    	accountId = 0;
		    	dialog.dismiss();
				
			}
			
		});
		
		adapter.notifyDataSetChanged();
		dialog.show();		
	}
    
    /**
     * Category picker built the same way as the account and contact pickers. Picking a row sets
     * categoryId and the field text, and the header button resets both to "all categories". Each
     * call replaces allCategoriesCursor after closing the previous one.
     */
    protected void showCategoriesList() {
		final Context mContext = context;
		
		View viewLayout = getView();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.list_without_header_button,(ViewGroup) viewLayout.findViewById(R.id.list_layout));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		final Dialog dialog = builder.create();
		
		ListView listView = (ListView) layout.findViewById(R.id.list);
		
		String categoryListField = Category.CATERGORY_NAME;
		String dataColumns[] = new String[] { categoryListField };
		int[] viewIDs = new int[] { android.R.id.text1, android.R.id.text2 };
		String where = null;
		// Closes the cursor of the picker opened before.
		if (allCategoriesCursor != null) {
			allCategoriesCursor.close();
		}
		allCategoriesCursor = context.getContentResolver().query(Category.CONTENT_URI,
				CategoryList.PROJECTION, where, null,Category.DEFAULT_SORT_ORDER);
		allCategoriesCursor.moveToFirst();
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapterCategoryList(context, R.layout.list_item,
				allCategoriesCursor, dataColumns, viewIDs);
		listView.setAdapter(adapter);
		
		ColorDrawable list_divider = new ColorDrawable(getResources().getColor( R.color.list_divider ));
		listView.setDivider(list_divider);
		listView.setDividerHeight(Utils.getDipsFromPixel(8, context));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {
				// The same row scan as the other pickers: the clicked id decides the row, not the
				// list position.
				allCategoriesCursor.moveToFirst();
				
				for(int i = 0; i < allCategoriesCursor.getCount(); i++ ) {
                    long catId = allCategoriesCursor.getLong(allCategoriesCursor.getColumnIndex("_id"));

                    if(id == catId ) {
                    	categoryName.setText(allCategoriesCursor.getString(allCategoriesCursor.getColumnIndex(Category.CATERGORY_NAME)));
                    	categoryId = catId;
                    	break;
					}
					allCategoriesCursor.moveToNext();
				}
				dialog.dismiss();
			}
		});
		
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(R.string.category);
		Button addNew = (Button) layout.findViewById(R.id.add_to_list);
		addNew.setText(R.string.all_categories);
		
		addNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	categoryName.setText(R.string.all_categories);
		    	categoryId = 0;
		    	dialog.dismiss();
				
			}
			
		});
		
		adapter.notifyDataSetChanged();
		dialog.show();		
	}

    /**
     * Builds the selection one clause at a time. The first clause sets where and each later one is
     * appended with AND. Either amount field returns early on bad input, showing a toast and
     * starting no search. Otherwise the selection and a title go to SearchResult in an Intent.
     */
    void searchPayments() {

        String where = null;

        // An account matches a payment through its account, source account or destination account,
        // so these three are ORed in parentheses. For example, accountId 5 with categoryId 3 gives
        // the account group for 5 followed by AND with the category id equal to 3.
        if( accountId > 0 ) {
            where = " ( " + Payment.ACCOUNT_ID + " = " + accountId +
                    " OR " + Payment.SOURCE_ACCOUNT_ID + " = " + accountId +
                    " OR " + Payment.DESTINATION_ACCOUNT_ID + " = " + accountId + " ) ";
        }

        if(contactId > 0) {
            if (where == null) {
                where = Payment.CONTACT_ID + " = " + contactId;
            } else {
                where += " AND " + Payment.CONTACT_ID + " = " + contactId;
            }
        }

        if(categoryId > 0) {
            if (where == null) {
                where = Payment.CATERGORY_ID + " = " + categoryId;
            } else {
                where += " AND " + Payment.CATERGORY_ID + " = " + categoryId;
            }
        }
        
        // The date bounds cover whole days: the start is built at 0:00 and the end at 23:59, so
        // payments made on both boundary days are included.
        if(startYear > 0) {

            // start of the day, 0:00
            DateSerializer startPaymentDate = new DateSerializer(startYear, startMonth, startDay, 0, 0 );
            if (where == null) {
                where = Payment.PAYMENT_DATE + " >= " + startPaymentDate.getSerializedDate();
            } else {
                where += " AND " + Payment.PAYMENT_DATE + " >= " + startPaymentDate.getSerializedDate();
            }
        }
        
        // init sets endYear to the current year, so this upper bound is added to every search
        // unless endYear is changed elsewhere.
        if(endYear > 0) {

            DateSerializer endPaymentDate = new DateSerializer(endYear, endMonth, endDay, 23, 59 );
            if (where == null) {
                where = Payment.PAYMENT_DATE + " <= " + endPaymentDate.getSerializedDate();
            } else {
                where += " AND " + Payment.PAYMENT_DATE + " <= " + endPaymentDate.getSerializedDate();
            }
        }

        // The upper amount is checked before the lower one. An empty field adds no clause, and a
        // negative value shows a toast and returns before any search starts.
        String toAmountString = toAmount.getText().toString().trim();
        // A NumberFormatException from Double.parseDouble, for input such as "12,5", lands in this
        // catch and shows the same toast as a negative amount.
        try {
        if(toAmountString.length() > 0) {
            double toAmount = Double.parseDouble(toAmountString);
                if(toAmount < 0) {
                    Toast.makeText(context, R.string.invalid_to_amount, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The amount column is cast to a number for the comparison. For example, "12.5"
                // becomes a bound of amount <= 12.5.
                if (where == null) {
                    where = " ( CAST( " + Payment.AMOUNT_DECIMAL + " AS DOUBLE ) <= " + toAmount + " ) ";
                } else {
                    where += " AND ( CAST( " + Payment.AMOUNT_DECIMAL + " AS DOUBLE ) <= " + toAmount + " ) ";
                }
            }
        } catch(Exception e) {
            Toast.makeText(context, R.string.invalid_to_amount, Toast.LENGTH_SHORT).show();
            return;
            
        }

        // Checked the same way as the upper amount. The shown code does not compare the two
        // bounds, so a lower bound above the upper one just matches no rows.
        String fromAmountString = fromAmount.getText().toString().trim();
        try {
            if (fromAmountString.length() > 0) {
                double fromAmount = Double.parseDouble(fromAmountString);
                if (fromAmount < 0) {
                    Toast.makeText(context, R.string.invalid_from_amount, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (where == null) {
                    where = " ( CAST( " + Payment.AMOUNT_DECIMAL + " AS DOUBLE ) >= " + fromAmount + " ) ";
                } else {
                    where += " AND ( CAST( " + Payment.AMOUNT_DECIMAL + " AS DOUBLE )  >= " + fromAmount + " ) ";
                }
            }
        } catch(Exception e) {
            Toast.makeText(context, R.string.invalid_from_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        String keywordsString = keywords.getText().toString().trim();
        if (keywordsString.length() > 0) {
        	// A single quote is doubled so the text stays inside the SQL string literal. For
        	// example, O'Neil becomes O''Neil, and a payment matches when its reference number or
        	// its description contains that text.
        	keywordsString = keywordsString.replaceAll("'", "''");
            if (where == null) {
                where = "(" + Payment.REFERENCE_NUMBER + " LIKE '%" + keywordsString +"%'" +
                        " OR " + Payment.DESCRIPTION + " LIKE '%" + keywordsString +"%'" + " )";
            } else {
                where += " AND (" + Payment.REFERENCE_NUMBER + " LIKE '%" + keywordsString +"%'" +
                        " OR " + Payment.DESCRIPTION + " LIKE '%" + keywordsString +"%'" + ")";
            }
        }

        // Reached only when no clause at all was added; then a toast is shown instead of starting
        // the result screen.
        if(where == null) {
            Toast.makeText(context, R.string.no_search_criteria, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, SearchResult.class);
            
            // SearchResult receives the finished selection under "where" and its title under
            // "title".
            intent.putExtra("where", where);
            intent.putExtra("title", resources.getString(R.string.search));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
    	// Each picker keeps its last cursor open while its adapter may still read it, so the last
    	// ones are closed when the fragment's view goes away.
    	super.onDestroyView();
    	// Closes the cursors of the last pickers opened.
    	Cursor[] pickerCursors = { allAccountsCursor, allCategoriesCursor, allContactsCursor };
    	for (Cursor pickerCursor : pickerCursors) {
    		if (pickerCursor != null) {
    			pickerCursor.close();
    		}
    	}
    }
}
