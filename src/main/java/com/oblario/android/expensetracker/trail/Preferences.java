/*
 * Builds the app's settings screen and provides the static helpers the rest of the app uses to
 * read and write those settings in the default SharedPreferences. onCreate inflates the preference
 * list, shows an ad banner only once an ad has loaded, sets each preference's summary from its
 * stored value, and wires click handlers for the reminder time, password, backup, restore and
 * several share or store links. onPreferenceChange refreshes list summaries from the incoming
 * value and, for the currency format, notifies observers of Payment.CONTENT_URI. Every static
 * getter resolves its key from a string resource and falls back to a fixed default when nothing is
 * stored. getFormattedCurrency chains getRoundOffAmount, getCurrencySymbol and getCurrencyFormat
 * into one display string.
 */
package com.oblario.android.expensetracker.trail;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblario.android.expensetracker.trail.add.AddPassword;
import com.oblario.android.expensetracker.trail.db.DBExportImport;
import com.oblario.android.expensetracker.trail.db.Payment;
import com.oblario.android.expensetracker.trail.reminder.AlarmScheduler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;

/**
 * Registered as the change listener for the four list preferences (currency, currency format, date
 * format, group by), so their summaries follow every selection.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {


    /**
     * Set to this activity in onCreate and used by the anonymous listeners and the time picker
     * callback, so it is null until onCreate has run.
     */
    private Context context;

    /**
     * Used to resolve every preference key from string resources; set in onCreate before any
     * lookup.
     */
    private Resources resources;
    // Play Store page of this app, built from the package name
    private String APP_PLAY_URL;

    /**
     * Hidden until an ad actually loads, so a failed or slow request leaves no blank space.
     */
    AdView mAdView;

    // Play Store page of the pro app
    static String PRO_APP_PLAY_URL = "https://play.google.com/store/apps/details?id=com.oblario.android.expensetracker";

    /**
     * Kept as fields because onResume rewrites the password summary and the time picker callback
     * rewrites the reminder summary after onCreate has returned.
     */
    Preference password, reminderTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are added first, then the content view is swapped for a custom layout
        // holding the header and ad; PreferenceActivity needs that layout to contain a ListView
        // with id android.R.id.list to show the preferences.
        addPreferencesFromResource(R.layout.preferences);

        setContentView(R.layout.preferences_layout);

        mAdView = (AdView) findViewById(R.id.adView);
        // Starts hidden; the listener below shows the banner on a successful load and hides it
        // again on failure.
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


        // The shared header layout is reused here: its add and menu buttons are hidden, and only
        // the back button is shown, which just closes this screen.
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText(R.string.menu_preferences);
        Button addIcon = (Button) findViewById(R.id.add);
        addIcon.setVisibility(View.GONE);
        Button menuIcon = (Button) findViewById(R.id.menu_icon);
        menuIcon.setVisibility(View.GONE);
        Button backIcon = (Button) findViewById(R.id.back_icon);
        backIcon.setBackgroundResource(R.drawable.back_bg);
        backIcon.setVisibility(View.VISIBLE);
        backIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // These must be assigned before the preference lookups below, which need resources, and
        // before any click handler runs, since they read context and APP_PLAY_URL.
        context = this;
        resources = this.getResources();
        APP_PLAY_URL = "https://play.google.com/store/apps/details?id="+getPackageName();
        // Init currency label
        ListPreference listPref = (ListPreference) this.findPreference(resources.getString(R.string.preference_currency));
        // Summary pairs the stored entry label with its currency symbol, for example "US Dollar
        // [USD]  $".
        listPref.setSummary(listPref.getEntry() + "  " + getCurrencySymbol(context) );
        listPref.setOnPreferenceChangeListener(this);

        ListPreference currencyStyleListPref = (ListPreference) this.findPreference(resources.getString(R.string.preference_currency_format));
        currencyStyleListPref.setSummary(currencyStyleListPref.getEntry());
        currencyStyleListPref.setOnPreferenceChangeListener(this);

        ListPreference dateStyleListPref = (ListPreference) this.findPreference(resources.getString(R.string.preference_date_format));
        dateStyleListPref.setSummary(dateStyleListPref.getEntry());
        dateStyleListPref.setOnPreferenceChangeListener(this);

        ListPreference groupByListPref = (ListPreference) this.findPreference(resources.getString(R.string.preference_group_by));
        groupByListPref.setSummary(groupByListPref.getEntry());
        groupByListPref.setOnPreferenceChangeListener(this);

        reminderTime = this.findPreference(resources.getString(R.string.preference_remind_time));
        // Shows the stored reminder time, which defaults to 10:00 when hours and minutes have
        // never been saved.
        reminderTime.setSummary(Utils.buildTimeString(getAlarmHours(context), getAlarmMinutes(context)));

        reminderTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The picker opens at the stored time in 12-hour mode (the false argument); the
                // chosen time is handled by reminderTimeListener.
                TimePickerDialog timePicker = new TimePickerDialog(context, reminderTimeListener, getAlarmHours(context),
                        getAlarmMinutes(context), false);
                timePicker.show();
                return true;
            }
        });

        password = this.findPreference(resources.getString(R.string.preference_password));
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(context, AddPassword.class);
                startActivity(myIntent);
                return true;
            }
        });

        // A null password means none has ever been stored; onResume repeats this check so the
        // summary follows changes made on the password screen.
        if(getPassword(context) == null)
            password.setSummary(R.string.password_set_false);
        else
            password.setSummary(R.string.password_set_true);

        Preference bkpPref = this.findPreference(resources.getString(R.string.preference_backup));
        bkpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Backup is handed entirely to DBExportImport; nothing in this class imports data
                // back.
                DBExportImport.exportDb(context);
                return true;
            }
        });
        Preference restorePref = this.findPreference(resources.getString(R.string.preference_restore));
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Restore only shows an explanatory message; no import is started from here.
                Toast.makeText(context, R.string.restore_message, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        Preference downloadProPref = this.findPreference(resources.getString(R.string.preference_download_pro));
        downloadProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the pro app's store page through ACTION_VIEW, so whichever app handles
                // that link is launched.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRO_APP_PLAY_URL)));
                return true;
            }
        });

        Preference faqPref = this.findPreference(resources.getString(R.string.preference_faq));
        faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(context, Help.class));
                return true;
            }
        });

        Preference tellAFriendPref = (Preference) this
                .findPreference(resources.getString(R.string.preference_tell_a_friend));
        tellAFriendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                tellAFriend();
                return true;
            }
        });

        Preference ratePref = this.findPreference(resources.getString(R.string.preference_rate));
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_PLAY_URL)));
                return true;
            }
        });

        Preference feedbackPref = this.findPreference(resources.getString(R.string.preference_feedback));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                sendFeedback();
                return true;
            }
        });

        Preference aboutPref = this.findPreference(resources.getString(R.string.preference_about));
        // Disabled so the entry only displays its text and cannot be clicked.
        aboutPref.setEnabled(false);
    }

    public void sendFeedback() {
        // The message/rfc822 type limits the chooser to mail apps; EXTRA_EMAIL must be a String
        // array even for a single recipient.
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " Feedback");
        // get developer email from string.xml
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { resources.getString(R.string.email_addr) });
        mailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(mailIntent, "Sending Feedback..."));
    }

    /**
     * Shares a message with this app's Play Store link through a chooser.
     */
    public void tellAFriend() {
        // The text ends with APP_PLAY_URL, so this must only be called after onCreate has built
        // that URL.
        String emailMessage = "Hey,"+"\n"+"  I've been using "+resources.getString(R.string.app_name)+" on my Android and I think you might like it. Check it out from your android phone : \n" + APP_PLAY_URL;

        // create the send intent
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name)+" App");
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Tell A Friend..."));
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // The summary is built from newValue rather than getEntry because the listener runs before
        // the new value is stored. Returning true at the end lets every change be saved.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            if (listPref.getKey().equals(resources.getString(R.string.preference_currency))) {
                // The currency entry label carries the ISO code in brackets, e.g. "Euro [EUR]"
                // yields "EUR"; a label lacking either bracket makes substring throw. An unknown
                // code makes Currency.getInstance throw, which is swallowed, so the symbol stays
                // "$".
                int index = listPref.findIndexOfValue(newValue.toString());
                String entry = (String) listPref.getEntries()[index];
                String currencyCode = entry.substring(entry.indexOf('[') + 1, entry.indexOf(']'));
                String currencySymbol = "$"; // default
                try {
                    currencySymbol = Currency.getInstance(currencyCode).getSymbol();
                } catch (Exception ex) {
                }

                pref.setSummary(entry + "  " + currencySymbol);
            } else {
                int index = listPref.findIndexOfValue(newValue.toString());
                String entry = (String) listPref.getEntries()[index];
                pref.setSummary(entry);
            }

            // Only a currency format change notifies observers of Payment.CONTENT_URI, so screens
            // watching payments redraw their amounts in the new layout.
            if (listPref.getKey().equals(resources.getString(R.string.preference_currency_format))) {
                // Notify content observer to refresh UI text
                Uri notifyUri = Payment.CONTENT_URI;
                getBaseContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        return true;
    }

    /**
     * commit writes synchronously, so the id can be read back as soon as this returns.
     */
    public static void saveActiveAccount(Context context, long id) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String preferenceKey = context.getResources().getString(R.string.preference_account);
        editor.putLong(preferenceKey, id);
        editor.commit();
    }

    public static void savePassword(Context context, String pass) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String preferenceKey = context.getResources().getString(R.string.preference_password);
        editor.putString(preferenceKey, pass);
        editor.commit();
    }

    /**
     * Returns null when no password has been saved; onCreate and onResume rely on that to choose
     * the summary.
     */
    public static String getPassword(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_password);
        return settings.getString(preferenceKey, null);
    }

    public static void savePasswordHint(Context context, String hint) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String preferenceKey = context.getResources().getString(R.string.preference_password_hint);
        editor.putString(preferenceKey, hint);
        editor.commit();
    }

    public static String getPasswordHint(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_password_hint);
        return settings.getString(preferenceKey, null);
    }

    /**
     * Hours and minutes are stored under separate keys and read back by getAlarmHours and
     * getAlarmMinutes.
     */
    public static void saveAlarmHours(Context context, int hours) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String preferenceKey = context.getResources().getString(R.string.preference_alarm_hours);
        editor.putInt(preferenceKey, hours);
        editor.commit();
    }

    public static void saveAlarmMinutes(Context context, int minutes) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String preferenceKey = context.getResources().getString(R.string.preference_alarm_minutes);
        editor.putInt(preferenceKey, minutes);
        editor.commit();
    }

    public static int getAlarmHours(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_alarm_hours);
        // With no stored value this gives hour 10, and getAlarmMinutes gives 0, so the reminder
        // defaults to 10:00.
        return settings.getInt(preferenceKey, 10); // default 10:00
    }

    public static int getAlarmMinutes(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_alarm_minutes);
        return settings.getInt(preferenceKey, 0); // 0 minute
    }

    /**
     * Saves hours and minutes, updates the summary, then starts AlarmScheduler; both values are
     * committed synchronously before that activity starts, so it can read the new time.
     */
    private TimePickerDialog.OnTimeSetListener reminderTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {
            saveAlarmHours(context, hours);
            saveAlarmMinutes(context, minutes);
            reminderTime.setSummary(Utils.buildTimeString(hours, minutes));
            startActivity(new Intent(context, AlarmScheduler.class));
        }
    };

    public static String getCurrencySymbol(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_currency);
        // When no currency has been chosen, the label "US Dollar [USD]" is used, giving code
        // "USD".
        String currencyStr = settings.getString(preferenceKey, "US Dollar [USD]");
        // The currency code is the text between the square brackets
        String currencyCode = currencyStr.substring(currencyStr.indexOf('[') + 1, currencyStr.indexOf(']'));
        String currencySymbol = "$"; // default
        try {
            // The symbol comes from Currency.getSymbol for the default locale, so the same code
            // can show different symbols on different devices; any failure keeps "$".
            currencySymbol = Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception ex) {
        }
        return currencySymbol;
    }

    /**
     *
     * @param AmountString - Amount in a string format
     * @return - amount rounded to at most three decimals, with "." as decimal separator
     */
    public static  String getRoundOffAmount(String AmountString)
    {
        try {

            // The locale's decimal separator is swapped for "." so Double.parseDouble accepts the
            // text; where the separator is already "." the replace changes nothing.
            DecimalFormatSymbols fs = new DecimalFormatSymbols();
            String tempSeperator = fs.getDecimalSeparator()+"";
            AmountString = AmountString.replace(tempSeperator, ".");
            double doubleAmount = Double.parseDouble(AmountString);
            // "##0.###" keeps at most three decimals, drops trailing zeros and adds no grouping.
            // With a comma locale, "12,34567" becomes "12.34567", parses to 12.34567, formats as
            // "12,346" and returns as "12.346"; 5.0 formats as "5".
            DecimalFormat df= new DecimalFormat("##0.###");
            AmountString = df.format(doubleAmount);
            AmountString = AmountString.replace(tempSeperator, ".");
        }
        catch (Exception e)
        {
            // On a parse failure the input is returned with its local separator already replaced
            // by "."; a null input comes back as null.
            e.printStackTrace();
        }

        return AmountString;
    }

    public static int getCurrencyFormat(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_currency_format);
        String format = settings.getString(preferenceKey, null);
        // Stored list values are numeric strings; 2 is used when none is stored, and a non-numeric
        // value would make Integer.valueOf throw.
        return (null == format) ? 2 : Integer.valueOf(format);
    }

    public static String getFormattedCurrency(Context context, String AmountString) {
        String symbol = getCurrencySymbol(context);
        int currencyFormat = getCurrencyFormat(context);

        DecimalFormatSymbols fs = new DecimalFormatSymbols();
        String tempSeperator = fs.getDecimalSeparator()+"";
        try
        {
            // The amount is normalised to "." by getRoundOffAmount, then turned back to the locale
            // separator for display, so in a comma locale "3.5" shows as "3,5".
            AmountString = getRoundOffAmount(AmountString);
            AmountString = AmountString.replace(".", tempSeperator);
        }
        catch (Exception e)
        {

        }

        String formattedCurrency = "";

        // Format codes place the symbol: 1 "$5", 2 "$ 5", 3 "5$", 4 "5 $", 5 "$5" with a minus
        // moved in front of the symbol; any other code uses the layout of 2.
        if(currencyFormat==1)
        {
            formattedCurrency = symbol + AmountString;
        }else if(currencyFormat==2)
        {
            formattedCurrency = symbol  +" "+ AmountString;
        }else if(currencyFormat==3)
        {
            formattedCurrency =  AmountString + symbol;
        }else if(currencyFormat==4)
        {
            formattedCurrency =  AmountString +" "+ symbol;
        }else if(currencyFormat==5) {

            // Every "-" is removed and one "- " prefix added, so "-12.5" with "$" becomes "-
            // $12.5".
            if(AmountString.contains("-"))
            {
                AmountString = AmountString.replace("-", "");
                formattedCurrency =  "- " + symbol + AmountString;
            }else{
                formattedCurrency =  symbol + AmountString;
            }


        }else
        {
            formattedCurrency = symbol + " " + AmountString;
        }
        return formattedCurrency;
    };

    /**
     * Returns the chosen date format id.
     */
    public static int getDateFormat(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_date_format);
        String format = settings.getString(preferenceKey, null);
        // Format 1 (day - month - year) is used when nothing is stored.
        return (null == format) ? 1 : Integer.valueOf(format);
    }

    /**
     * Formats a date according to the chosen date format.
     */
    public static String getFormattedDate(Context context, int year, int month, int day) {
        // Numbers are joined without zero padding, so day 5 and month 3 give "5 - 3 - " followed
        // by the year under format 1.
        int dateFormat = getDateFormat(context);

        // This initial value is also the result for any code outside 1 to 8.
        String dateStr = day + " - " + month + " - " + year;

        if (dateFormat == 1) {
            // Default dd - MM - yyyy
            dateStr = day + " - " + month + " - " + year;
        } else if (dateFormat == 2) {
            dateStr = month + " - " + day + " - " + year;
        } else if (dateFormat == 3) {
            dateStr = year + " - " + month + " - " + day;
        } else if (dateFormat == 4) {
            dateStr = day + "/" + month + "/" + year;
        } else if (dateFormat == 5) {
            dateStr = month + "/" + day + "/" + year;
        } else if (dateFormat == 6){
            dateStr = year + "/" + month + "/" + day;
        }else if (dateFormat == 7){
            // The month is passed minus one, so callers give a 1-based month while the helper
            // receives a zero-based index; month 3 becomes index 2.
            String monthName = Utils.getMonthShortName(month-1, context);
            dateStr = day + " " + monthName + " " + year;
        }else if (dateFormat == 8){
            String monthName = Utils.getMonthShortName(month-1, context);
            dateStr = monthName + " " + day + " " + year;
        }
        return dateStr;
    }

    public static int getGroupBy(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_group_by);
        String group = settings.getString(preferenceKey, null);
        // Group-by code 3 is used when nothing is stored; a non-numeric stored value would make
        // Integer.valueOf throw.
        return (null == group) ? 3 : Integer.valueOf(group);
    }

    public static boolean getIsExcludeAccountTransfer(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getResources().getString(R.string.preference_exclude_account_transfer);
        // Defaults to false, so account transfers are included until the user turns this setting
        // on.
        return settings.getBoolean(preferenceKey, false);
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again each time the screen returns to the front, so a password
        // saved or cleared on the password screen is reflected in the summary.
        super.onResume();

        if(getPassword(context) == null)
            password.setSummary(R.string.password_set_false);
        else
            password.setSummary(R.string.password_set_true);
    }
}
