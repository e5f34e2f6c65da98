/*
 * Builds every group and child once, in the constructor, and serves them from arrays. It loads all
 * category names into a map, keeps an account cursor open to name transfer accounts, then walks
 * the payment cursor. For each payment it picks a header by orderType, or a shared
 * account-transfer header, and flattens the payment into one tab-separated record. Records are
 * joined by newlines per header and then split into a rectangular array. getChildView, getChildId
 * and getGroupView parse those records back by field index, and the payment cursor is read only
 * here, so new data needs a new adapter.
 */
package com.oblario.android.expensetracker.trail.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblario.android.expensetracker.trail.AccountsList;
import com.oblario.android.expensetracker.trail.CategoryList;
import com.oblario.android.expensetracker.trail.Preferences;
import com.oblario.android.expensetracker.trail.R;
import com.oblario.android.expensetracker.trail.Utils;
import com.oblario.android.expensetracker.trail.db.Account;
import com.oblario.android.expensetracker.trail.db.Category;
import com.oblario.android.expensetracker.trail.db.DateSerializer;
import com.oblario.android.expensetracker.trail.db.Payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups the payments of a cursor under headers chosen by the order type.
 * 
 */
public class SimpleCursorExpandableAdapterPaymentList extends
		BaseExpandableListAdapter {

	private Context context;
	/**
	 * One row per group and one column per payment; each cell is a tab-separated record (0 id, 1
	 * title, 2 category, 3 date, 4 amount, 5 type, 6 mode, 7 status, 8 description), or null where
	 * the group is shorter than the widest one.
	 */
	String[][] arrChildelements;
	/**
	 * Header texts in first-appearance order; index i here names row i of arrChildelements.
	 */
	String[] arrGroupelements;
	Cursor cursor;
	/**
	 * 1 groups by title, 2 by category, 3 by date, 4 by payment mode and 5 by payment status; any
	 * other value groups by date.
	 */
	int orderType;
	Resources resources;

	public SimpleCursorExpandableAdapterPaymentList(Context context,
			Cursor cursor, int orderType) {
		this.context = context;
		this.cursor = cursor;
		this.orderType = orderType;
		List<String> headerlist = new ArrayList<String>();
		resources = context.getResources();
		Cursor c2 = null;
		// Category id to name, filled once so each payment needs a map lookup rather than a query;
		// an id missing from the map yields null and falls back to no_category below.
		HashMap<Long, String> categories = new HashMap<Long, String>();
		c2 = context.getContentResolver().query(Category.CONTENT_URI,
				CategoryList.PROJECTION, null, null,
				Category.DEFAULT_SORT_ORDER);
		c2.moveToFirst();
		for (int i = 0; i < c2.getCount(); i++) {
			long catId = c2.getLong(c2.getColumnIndex(BaseColumns._ID));
			String categoryName = c2.getString(c2
					.getColumnIndex(Category.CATERGORY_NAME));
			categories.put(catId, categoryName);
			c2.moveToNext();
		}
		if (c2 != null) {
			c2.close();
		}
		// This account cursor stays open through the whole payment loop and is rewound for each
		// transfer, then closed after the arrays are built.
		c2 = context.getContentResolver().query(Account.CONTENT_URI,
				AccountsList.PROJECTION, null, null, Account.DEFAULT_SORT_ORDER);
		c2.moveToFirst();
		String childList;
		int maxElementsInGroup = 0;
		HashMap<String, String> listChildelements = new HashMap<String, String>();
		// With an empty payment cursor no headers are made, the width stays 0 and both arrays end
		// up empty.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {

					long categoryId = cursor.getLong(cursor
							.getColumnIndex(Payment.CATERGORY_ID));
					String categoryName = categories.get(categoryId);
					if (categoryName == null) {
						categoryName = context.getResources().getString(
								R.string.no_category);
					}
					long time = cursor.getLong(cursor
							.getColumnIndex(Payment.PAYMENT_DATE));
					DateSerializer dateSerializer = new DateSerializer(time);
					int year = dateSerializer.getYear();
					int month = dateSerializer.getMonth();
					int day = dateSerializer.getDay();
					// As in the templates list, the month is passed one higher than DateSerializer
					// returns it.
					String dateString = Preferences.getFormattedDate(context,
							year, month + 1, day);
					double amount = cursor.getDouble(cursor
							.getColumnIndex(Payment.AMOUNT_DECIMAL));

					String contactName = cursor.getString(cursor
							.getColumnIndex(Payment.CONTACT_NAME));

					int paymentMode = cursor.getInt(cursor
							.getColumnIndex(Payment.PAYMENT_MODE));
					String paymentModeString;
					// An unknown mode value is shown as cash, just as an unknown status below is
					// shown as cleared.
					if (paymentMode == Utils.PAYMENT_MODE_CASH) {
						paymentModeString = resources
								.getString(R.string.cash);
					} else if (paymentMode == Utils.PAYMENT_MODE_CREDIT_CARD) {
						paymentModeString = resources
								.getString(R.string.credit_card);
					} else if (paymentMode == Utils.PAYMENT_MODE_DEBIT_CARD) {
						paymentModeString = resources
								.getString(R.string.debit_card);
					} else if (paymentMode == Utils.PAYMENT_MODE_CHEQUE) {
						paymentModeString = resources
								.getString(R.string.cheque);
					} else if (paymentMode == Utils.PAYMENT_MODE_ELECTRONIC_TRANSFER) {
						paymentModeString = resources
								.getString(R.string.online_transfer);
					} else {
						paymentModeString = resources
								.getString(R.string.cash);
					}

					int paymentStatus = cursor.getInt(cursor
							.getColumnIndex(Payment.STATUS));
					String paymentStatusString;
					if (paymentStatus == Utils.PAYMENT_STATUS_CLEARED) {
						paymentStatusString = resources
								.getString(R.string.cleared_status);
					} else if (paymentStatus == Utils.PAYMENT_STATUS_UNCLEARED) {
						paymentStatusString = resources
								.getString(R.string.uncleared_status);
					} else if (paymentStatus == Utils.PAYMENT_STATUS_RECONCILED) {
						paymentStatusString = resources
								.getString(R.string.reconciled_status);
					} else if (paymentStatus == Utils.PAYMENT_STATUS_VOID) {
						paymentStatusString = resources
								.getString(R.string.void_status);
					} else {
						paymentStatusString = resources
								.getString(R.string.cleared_status);
					}

					int paymentType = cursor.getInt(cursor
							.getColumnIndex(Payment.TYPE));

					String paymentDescription = cursor.getString(cursor
							.getColumnIndex(Payment.DESCRIPTION));
					if (paymentDescription == null) {
						paymentDescription = "";
					}

					String h1 = null;
					// Every account transfer goes under the same account-transfer header, whatever
					// orderType is.
					if (paymentType == Utils.ACCOUNT_TRANSFER) {
						h1 = context.getResources().getString(
								R.string.account_transfer);
					} else {
						// 1 = title, 2 = category, 3 = date, 4 = payment mode,
						// 5 = payment status
						if (orderType == 3) {
							h1 = "" + dateString;
						} else if (orderType == 1) {
							h1 = "" + contactName;
						} else if (orderType == 2) {
							h1 = "" + categoryName;
						} else if (orderType == 4) {
							h1 = "" + paymentModeString;
						} else if (orderType == 5) {
							h1 = "" + paymentStatusString;
						} else {
							h1 = "" + dateString;
						}
					}
					// ignoring description, payment mode, payment status for
					// account transfers
					if (paymentType == Utils.ACCOUNT_TRANSFER) {
						long sourceAccountId = cursor.getLong(cursor
								.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
						long destinationAccountId = cursor.getLong(cursor
								.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));
						// Scans every account: the source account's name replaces the title (field
						// 1) and the destination's name replaces the category (field 2), which
						// getChildView turns into "X A/C to Y A/C". If an id matches no account,
						// the payment's own value stays.
						c2.moveToFirst();
						long c2AccountId;
						for (int i = 0; i < c2.getCount(); i++) {
							c2AccountId = c2.getLong(c2
									.getColumnIndex(BaseColumns._ID));
							if (sourceAccountId == c2AccountId) {
								contactName = c2.getString(c2
										.getColumnIndex(Account.ACCOUNT_NAME));
							} else if (destinationAccountId == c2AccountId) {
								categoryName = c2.getString(c2
										.getColumnIndex(Account.ACCOUNT_NAME));
							}
							c2.moveToNext();
						}
						// needed to avoid conflict with our string separators
						contactName = contactName.replace("\t", " ").replace("\n", " ").trim();
						categoryName = categoryName.replace("\t", " ").replace("\n", " ").trim();
						dateString = dateString.replace("\t", " ").trim();
						// Single-letter fillers keep a transfer record at nine fields, so
						// description, mode and status keep their indexes; getChildView hides the
						// description of a transfer anyway.
						paymentDescription = "D";
						paymentModeString = "M";
						paymentStatusString = "S";
					} else {
						// needed to avoid conflict with our string separators
						contactName = contactName.replace("\t", " ").replace("\n", " ").trim();
						categoryName = categoryName.replace("\t", " ").replace("\n", " ").trim();
						dateString = dateString.replace("\t", " ").trim();
						paymentDescription = paymentDescription.replace("\t",
								" ").replace("\n", " ").trim();
						paymentModeString = paymentModeString.trim();
						paymentStatusString = paymentStatusString.trim();
					}
					// With an empty description the record ends in a tab; String.split drops
					// trailing empty strings, so it splits into 8 fields and not 9, which
					// getChildView tests for.
					String h2 = cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID))
							+ "\t"
							+ contactName
							+ "\t"
							+ categoryName
							+ "\t"
							+ dateString
							+ "\t"
							+ amount
							+ "\t"
							+ paymentType
							+ "\t"
							+ paymentModeString
							+ "\t"
							+ paymentStatusString
							+ "\t"
							+ paymentDescription;
					// Groups keep the order in which their header first appears, and a group
					// gathers its rows wherever they stand in the cursor.
					if (!headerlist.contains(h1)) {
						headerlist.add(h1);
						listChildelements.put(h1, h2);
					} else {
						// Records of one header are joined with newlines, which is why newlines
						// were removed from the text fields above.
						childList = listChildelements.get(h1);
						childList += "\n" + h2;
						listChildelements.put(h1, childList);
					}
				} while (cursor.moveToNext());
			}
		}
		// The widest group, counted from its joined records, sets the width of the array.
		for (String headerName : headerlist) {
			// For example, groups holding 3 records and 1 record give a width of 3.
			maxElementsInGroup = Math.max(maxElementsInGroup,
					listChildelements.get(headerName).split("\n").length);
		}
		arrGroupelements = headerlist.toArray(new String[headerlist.size()]);
		// Every row gets the same width, so the cells of shorter groups past their last record
		// stay null.
		arrChildelements = new String[arrGroupelements.length][maxElementsInGroup];
		int i = 0, j = 0;
		for (String headerName : arrGroupelements) {
			childList = listChildelements.get(headerName);
			String[] tempArray = childList.split("\n");
			for (j = 0; j < tempArray.length; j++) {
				try {
					arrChildelements[i][j] = tempArray[j];
				} catch (Exception e) {
				}
			}
			i++;
		}
		// Closes the account cursor kept open for the transfer lookups.
		if (c2 != null) {
			try {
				c2.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// May return null for a padding cell of a short group.
		return arrChildelements[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is field 0 of the record; a null cell or a record that fails to parse gives 0.
		long Id = 0;
		try {
			String childData = arrChildelements[groupPosition][childPosition];
			if (childData != null && childData != "") {
				String[] temp = childData.split("\t");
				Id = Long.parseLong(temp[0].trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.payment_list_item_expandable,
					null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		TextView description = (TextView) convertView
				.findViewById(R.id.description);
		TextView amount = (TextView) convertView.findViewById(R.id.amount);
		TextView date = (TextView) convertView.findViewById(R.id.payment_date);
		TextView category = (TextView) convertView
				.findViewById(R.id.payment_category);
		View topLine = (View) convertView.findViewById(R.id.top_line);
		View bottomLine = (View) convertView.findViewById(R.id.bottom_line);
		category.setVisibility(View.GONE);

		// A null or empty cell is a padding slot: everything is hidden below, including the row
		// view itself.
		String childData = arrChildelements[groupPosition][childPosition];
		if (childData != null && childData.length() != 0) {
			String[] temp = childData.split("\t");
			int paymentType = Integer.parseInt(temp[5]);
			if (paymentType == Utils.ACCOUNT_TRANSFER) {
				title.setText(temp[1] + " A/C to " + temp[2] + " A/C");
			} else {
				title.setText(temp[1]);
			}
			// Only records with a non-empty description split into more than 8 fields, so the
			// description view is shown only then.
			if (temp.length > 8) {
				description.setText(temp[8]);
				description.setVisibility(View.VISIBLE);
			} else {
				description.setText("");
				description.setVisibility(View.GONE);
			}
			double money = 0;
			try {
				money = Double.parseDouble(temp[4].trim());
			} catch (Exception e) {
			}
			// The amount is shown without a sign; credit, debit or transfer is told apart by the
			// colour set next.
			amount.setText(Preferences.getFormattedCurrency(context, money
					+ ""));
			if (paymentType == Utils.CREDIT) {
				amount.setTextColor(context.getResources().getColor(
						R.color.credit));
			} else if (paymentType == Utils.DEBIT) {
				amount.setTextColor(context.getResources().getColor(
						R.color.debit));
			} else {
				// A transfer has its own colour, also on a row recycled from a credit or debit.
				amount.setTextColor(context.getResources().getColor(
						R.color.main_screen_description));
			}
			if (paymentType == Utils.ACCOUNT_TRANSFER) {
				date.setText(temp[3]);
			} else {
				date.setText(temp[3] + " | " + temp[2]);
			}
			if (paymentType == Utils.ACCOUNT_TRANSFER) {
				title.setVisibility(View.VISIBLE);
				amount.setVisibility(View.VISIBLE);
				date.setVisibility(View.VISIBLE);
				// Transfers always hide the description, because their field 8 holds only the "D"
				// filler.
				description.setVisibility(View.GONE);
				bottomLine.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.VISIBLE);
				amount.setVisibility(View.VISIBLE);
				date.setVisibility(View.VISIBLE);
				bottomLine.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
			}
			convertView.setVisibility(View.VISIBLE);
			// Only the first child of a group shows the top divider.
			if (childPosition == 0) {
				topLine.setVisibility(View.VISIBLE);
			} else {
				topLine.setVisibility(View.GONE);
			}
			if (paymentType == Utils.ACCOUNT_TRANSFER) {
				convertView.setTag(paymentType + "");
			}
		} else {
			title.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			amount.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
			bottomLine.setVisibility(View.GONE);
			convertView.setVisibility(View.GONE);
		}

		// Applied to every child, including hidden padding slots; padding is set only on rows with
		// data.
		convertView.setBackgroundResource(R.drawable.list_selector);
		if (childData != null && childData.length() != 0) {
			convertView.setPadding(5, 0, 5, 0);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Returns the array width, so a short group also counts its null padding cells;
		// getChildView hides those.
		return arrChildelements[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return arrChildelements[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return arrGroupelements.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.payment_list_header, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		TextView amount = (TextView) convertView.findViewById(R.id.amount);
		title.setText(arrGroupelements[groupPosition]);

		double money = 0;
		boolean isAccountTransfer = false;
		// Sums the group's records: credits add and debits subtract. For example, a credit of 100
		// and a debit of 30 give 70 in the credit colour, and a single debit of 50 gives 50 in the
		// debit colour.
		for (int j = 0; j < arrChildelements[groupPosition].length; j++) {
			if (arrChildelements[groupPosition][j] != null) {
				String[] temp = arrChildelements[groupPosition][j].split("\t");
				double tempMoney = 0;
				try {
					tempMoney = Double.parseDouble(temp[4].trim());
				} catch (Exception e) {
				}

				int paymentType = Integer.parseInt(temp[5]);
				if (paymentType == Utils.CREDIT) {
					money += tempMoney;
				} else if (paymentType == Utils.DEBIT) {
					money -= tempMoney;
				} else if (paymentType == Utils.ACCOUNT_TRANSFER) {
					isAccountTransfer = true;
				}
			}
		}
		// A group holding any transfer shows no total, since transfers move money between accounts
		// and carry no sign.
		if (isAccountTransfer) {
			amount.setText("");	
		} else {
			String moneyString = Math.abs(money) + "";
			amount.setText(Preferences.getFormattedCurrency(context, moneyString));
			if (money < 0) {
				amount.setTextColor(context.getResources().getColor(
						R.color.debit));
			} else {
				amount.setTextColor(context.getResources().getColor(
						R.color.credit));
			}
		}
		ImageView imageIndicator = (ImageView) convertView
				.findViewById(R.id.group_indicator);
		// The indicator image follows the expanded state on every bind, because header views are
		// recycled.
		imageIndicator
				.setImageResource(isExpanded ? R.drawable.group_indicator_active
						: R.drawable.group_indicator_inactive);
		convertView.setBackgroundResource(R.drawable.list_header);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns the adapter's own header array, so changes made by a caller show in the list.
	 */
	public String[] getGroupArray() {
		return arrGroupelements;
	}

	/**
	 * Returns the adapter's own record array, padding nulls included.
	 */
	public String[][] getChildArray() {
		return arrChildelements;
	}
}
