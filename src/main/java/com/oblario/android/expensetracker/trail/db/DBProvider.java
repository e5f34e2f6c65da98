/*
 * Stores the expense tracker's accounts, payments, templates, categories, contacts, notes,
 * reminders and budgets in one SQLite file and serves them through Android's ContentProvider
 * calls. Each table is reached by an exact match against its type's CONTENT_URI. Before they read
 * or write, query, insert and update run two probes that add the decimal amount and transfer
 * account columns to tables that lack them, so the schema is finished on first access rather than
 * in onCreate. Deleting an account, category or contact, and renaming a contact, is carried into
 * the payments, budgets, reminders and, for categories and contacts, templates that refer to it,
 * before the main row changes. Static helpers go back through the ContentResolver to sum payment
 * amounts by type, account, category or date range, and getPeriodWhere builds the selection a
 * budget uses.
 */
package com.oblario.android.expensetracker.trail.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.oblario.android.expensetracker.trail.Utils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Tables are chosen with Uri.equals, so query and insert accept only the bare table URI and reject
 * one with an id appended. update and delete remove the id from the URI themselves before they
 * make the same comparison.
 */
public class DBProvider extends ContentProvider {
    private static final String TAG                      = "ExpenseTrackerProvider";
    private static final String DATABASE_NAME            = "rexpensetrackertrail.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes the
     * next open call onUpgrade, which drops payments, categories, contacts and notes together with
     * all their rows.
     */
    private static final int    DATABASE_VERSION         = 2;
    private static final String ACCOUNTS_TABLE           = "accounts";
    /**
     * The probes in updateAmountField and addAccountTransferField spell the payments table name
     * literally in their SQL rather than using this constant, so the two must stay equal.
     */
    private static final String PAYMENTS_TABLE           = "payments";
    private static final String TEMPLATE_TABLE           = "template";
    private static final String CATEGORIES_TABLE         = "categories";
    private static final String CONTACTS_TABLE           = "contacts";
    private static final String NOTES_TABLE              = "notes";
    private static final String REMINDER_TABLE           = "reminder";
    private static final String BUDGET_TABLE             = "budget";
    public static final String AUTHORITY                 = "com.oblario.android.expensetracker.trail";

    /**
     * _id INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid. The rowId that db.insert
     * returns in insert is therefore this _id, and it is the value that update and delete match
     * with _id=?.
     */
    static String DATABASE_CREATE1 = "create table if not exists "+ACCOUNTS_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Account.ACCOUNT_NAME+" TEXT , "+
                                        Account.ACCOUNT_NUMBER+" TEXT , "+
                                        Account.ACCOUNT_TYPE+" INTEGER  , "+
                                        Account.BANK_NAME+" TEXT , "+
                                        Account.BRANCH_NAME+" TEXT , "+
                                        Account.BANK_ADDRESS+" TEXT , "+
                                        Account.IFSC_SORT+" TEXT , "+
                                        Account.MICR+" TEXT , "+
                                        Account.ACCOUNT_DESCRIPTION+" TEXT , "+
                                        Account.CREATED_DATE+" INTEGER); ";

    /**
     * This statement has neither the decimal amount column nor the source and destination account
     * columns that insert, delete and the totals use. updateAmountField and
     * addAccountTransferField add them the first time query, insert or update runs. LONG is not
     * one of SQLite's type names, so under its affinity rules AMOUNT gets NUMERIC affinity.
     */
    static String DATABASE_CREATE2 = "create table "+PAYMENTS_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Payment.TYPE+" INTEGER , "+
                                        Payment.ACCOUNT_ID+" INTEGER , "+
                                        Payment.CATERGORY_ID+" INTEGER , "+
                                        Payment.CONTACT_ID+" INTEGER , "+
                                        Payment.CONTACT_NAME+" TEXT , "+
                                        Payment.AMOUNT+" LONG , "+
                                        Payment.PAYMENT_MODE+" INTEGER , "+
                                        Payment.REFERENCE_NUMBER+" TEXT , "+
                                        Payment.BILL_IMAGE+" BLOB , "+
                                        Payment.DESCRIPTION+" TEXT , "+
                                        Payment.STATUS+" INTEGER , "+
                                        Payment.PAYMENT_DATE+" INTEGER , "+
                                        Payment.CREATED_DATE+" INTEGER); ";

    /**
     * As with payments, the decimal amount column is added later by updateAmountField, which also
     * fills it from AMOUNT for the rows already stored.
     */
    static String DATABASE_CREATE3 = "create table if not exists "+TEMPLATE_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Template.ACCOUNT_ID+" INTEGER , "+
                                        Template.CATERGORY_ID+" INTEGER , "+
                                        Template.CONTACT_ID+" INTEGER , "+
                                        Template.CONTACT_NAME+" TEXT , "+
                                        Template.AMOUNT+" LONG , "+
                                        Template.PAYMENT_MODE+" INTEGER , "+
                                        Template.REFERENCE_NUMBER+" TEXT , "+
                                        Template.IS_REMINDER+" INTEGER , "+
                                        Template.BILL_IMAGE+" BLOB , "+
                                        Template.DESCRIPTION+" TEXT , "+
                                        Template.STATUS+" INTEGER , "+
                                        Template.PAYMENT_DATE+" INTEGER , "+
                                        Template.CREATED_DATE+" INTEGER); ";

    /**
     * COLOR has no default in insert, so it stays NULL unless the caller passes it.
     */
    static String DATABASE_CREATE4 = "create table "+CATEGORIES_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Category.CATERGORY_NAME+" TEXT , "+
                                        Category.CATERGORY_TYPE+" INTEGER , "+
                                        Category.CATERGORY_DESCRIPTION+" TEXT , "+
                                        Category.COLOR+" INTEGER , "+
                                        Category.IS_DELETED+" INTEGER , "+
                                        Category.CREATED_DATE+" INTEGER); ";

    /**
     * Other tables refer to contact rows by CONTACT_ID in payments, templates and reminders, and
     * by TYPE_ID in type 3 budgets. delete and update keep those references in step.
     */
    static String DATABASE_CREATE5 = "create table "+CONTACTS_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Contact.CONTACT_NAME+" TEXT  , "+
                                        Contact.PHONE_NUMBER+" TEXT , "+                                        
                                        Contact.EMAIL+" TEXT , "+
                                        Contact.ADDRESS+" TEXT , "+
                                        Contact.ACCOUNT_NUMBER+" TEXT , "+
                                        Contact.BANK_NAME+" TEXT , "+
                                        Contact.BRANCH_NAME+" TEXT , "+
                                        Contact.BANK_ADDRESS+" TEXT , "+
                                        Contact.IFSC_SORT+" TEXT , "+
                                        Contact.MICR+" TEXT , "+
                                        Contact.IS_DELETED+" INTEGER , "+
                                        Contact.CREATED_DATE+" INTEGER); ";

    /**
     * insert requires NOTES and adds no defaults here, so NOTES_TITLE and CREATED_DATE stay NULL
     * unless the caller supplies them.
     */
    static String DATABASE_CREATE6 = "create table "+NOTES_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Notes.NOTES_TITLE+" TEXT , "+
                                        Notes.NOTES+" TEXT , "+
                                        Notes.CREATED_DATE+" INTEGER); ";

    /**
     * Reminders, like templates and payments, hold their own copy of CONTACT_NAME, which update
     * rewrites when the contact is renamed. INITIAL_PAYMENT_DATE gets no default in insert.
     */
    static String DATABASE_CREATE7 = "create table if not exists "+REMINDER_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Reminder.ACCOUNT_ID+" INTEGER , "+
                                        Reminder.CATERGORY_ID+" INTEGER , "+
                                        Reminder.CONTACT_ID+" INTEGER , "+
                                        Reminder.CONTACT_NAME+" TEXT , "+
                                        Reminder.AMOUNT+" LONG , "+
                                        Reminder.PAYMENT_MODE+" INTEGER , "+
                                        Reminder.REMIND_BEFORE+" INTEGER , "+
                                        Reminder.ADD_PAYMENT_BEFORE+" INTEGER , "+
                                        Reminder.REMIND_TYPE+" INTEGER  , "+
                                        Reminder.DESCRIPTION+" TEXT  , "+
                                        Reminder.INITIAL_PAYMENT_DATE+" INTEGER  , "+
                                        Reminder.PAYMENT_DATE+" INTEGER  , "+
                                        Reminder.REMINDER_DATE+" INTEGER  , "+
                                        Reminder.IS_ADD_TO_PAYMENT+" INTEGER  , "+
                                        Reminder.CREATED_DATE+" INTEGER ); ";

    /**
     * TYPE tells which table TYPE_ID points into: 1 is account, 2 is category, 3 is contact. These
     * are the codes that delete uses to remove budgets, that update uses to rename them, and that
     * getPeriodWhere uses. CONTACT_NAME is the copied name that update rewrites for type 3 rows.
     */
    static String DATABASE_CREATE8 = "create table if not exists "+BUDGET_TABLE+"( _id INTEGER PRIMARY KEY  , "+
                                        Budget.TYPE+" INTEGER , "+
                                        Budget.TYPE_ID+" LONG  , "+
                                        Budget.CONTACT_NAME+" TEXT  , "+
                                        Budget.AMOUNT+" LONG , "+
                                        Budget.AMOUNT_LIMIT+" LONG , "+
                                        Budget.DURATION+" INTEGER , "+
                                        Budget.CUSTOM_DATE+" INTEGER  , "+
                                        Budget.NOTIFY+" INTEGER , "+
                                        Budget.BUDGET_DESCRIPTION+" TEXT , "+
                                        Budget.CREATED_DATE+" INTEGER ); ";

    /**
     * onCreate runs these in array order. The four statements without IF NOT EXISTS create exactly
     * the tables that onUpgrade drops first, so running onCreate again after those drops never
     * meets an existing table.
     */
    static String[] statements={DATABASE_CREATE1,
                                DATABASE_CREATE2,
                                DATABASE_CREATE3,
                                DATABASE_CREATE4,
                                DATABASE_CREATE5,
                                DATABASE_CREATE6,
                                DATABASE_CREATE7,
                                DATABASE_CREATE8};

    /**
     * These are seeded as CATEGORY_TYPE_GLOBAL categories each time onCreate runs. onUpgrade drops
     * the categories table before that, so an upgrade replaces these rows instead of adding
     * duplicates. In the freshly created table their _ids follow this order, starting from 1.
     */
    static String[] defaultCategories = {"Food","Fuel",
                                          "Shopping","Rent",
                                          "Vacation","Transportation",
                                          "Family","Salary",
                                          "Friends","Medical",
                                          "Sport","Miscellaneous"};

    /**
     * The names are paired by index with defaultDescriptions: onCreate reads
     * defaultDescriptions[i] for the i-th name, so the two arrays must keep the same length and
     * order. For example, "Cash" gets "Cash Account".
     */
    static String[] defaultAccounts = {"Personal","Cash",
                                       "Credit Card"};

    static String[] defaultDescriptions = {"Personal Account","Cash Account",
                                           "Credit Card Account"};

    /**
     * The helper opens the database lazily. The provider's onCreate only constructs it, and the
     * file is created or upgraded on the first getWritableDatabase call from query, insert, update
     * or delete.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper{
        DatabaseHelper(Context context) {
            // Passing a null CursorFactory gives the default cursor type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Runs when the database file is created, and from onUpgrade. It builds the eight tables in
         * array order (accounts, template, reminder and budget only if missing, as an upgrade keeps
         * them), then seeds categories and accounts. Seeded rows get no CREATED_DATE, unlike rows
         * added through insert.
         */
        public void onCreate(SQLiteDatabase db){
            for(String sql : statements) {
                db.execSQL(sql);
            }

            for (String category : defaultCategories) {
                ContentValues values = new ContentValues();
                values.clear();
                values.put(Category.CATERGORY_NAME, category);
                // Only name and type are set here. Seeded categories therefore have NULL in
                // CATERGORY_DESCRIPTION, COLOR, IS_DELETED and CREATED_DATE, whereas insert would
                // have filled the description, IS_DELETED and CREATED_DATE.
                values.put(Category.CATERGORY_TYPE, Utils.CATEGORY_TYPE_GLOBAL);
                db.insert(CATEGORIES_TABLE, null, values);
            }
            int i=0;
            // An upgrade keeps the accounts table, so the defaults go only into an empty one.
            if (DatabaseUtils.queryNumEntries(db, ACCOUNTS_TABLE) == 0) {
                for (String accounts : defaultAccounts) {
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put(Account.ACCOUNT_NAME, accounts);
                    values.put(Account.ACCOUNT_DESCRIPTION, defaultDescriptions[i]);
                    db.insert(ACCOUNTS_TABLE, null, values);
                    i++;
                }
            }
        }

        /**
         * Drops payments, categories, contacts and notes, losing their rows, then runs onCreate,
         * which creates these four again and leaves the other four tables and their rows as they
         * are.
         */
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
            // The payments table that onCreate recreates lacks the decimal amount and transfer
            // columns again, and the next query, insert or update adds them.
            db.execSQL("DROP TABLE IF EXISTS "+PAYMENTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+CATEGORIES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+CONTACTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+NOTES_TABLE);
            // create fresh table
            onCreate(db);
        }
    }
    private DatabaseHelper mOpenHelper;
    /**
     * Returns true without touching the database. The helper opens it on first use, so a failure
     * to open shows up in the first provider call and not here.
     */
    public boolean onCreate(){
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }
    @Override 
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if(uri.equals(Account.CONTENT_URI)){
            qb.setTables(ACCOUNTS_TABLE);
        }
        else if(uri.equals(Payment.CONTENT_URI)){
            qb.setTables(PAYMENTS_TABLE);
        }
        else if(uri.equals(Category.CONTENT_URI)){
            qb.setTables(CATEGORIES_TABLE);
        }
        else if(uri.equals(Contact.CONTENT_URI)){
            qb.setTables(CONTACTS_TABLE);
        }
        else if(uri.equals(Notes.CONTENT_URI)){
            qb.setTables(NOTES_TABLE);
        }
        else if(uri.equals(Template.CONTENT_URI)){
            qb.setTables(TEMPLATE_TABLE);
        }
        else if(uri.equals(Budget.CONTENT_URI)){
            qb.setTables(BUDGET_TABLE);
        }
        else if(uri.equals(Reminder.CONTENT_URI)){
            qb.setTables(REMINDER_TABLE);
        }
        else{
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A writable database is opened even for reads, because the two calls below may run ALTER
        // TABLE.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // These run before the query so that selections naming the decimal amount or transfer
        // columns, as the static totals do, find those columns even in a database built only by
        // onCreate.
        updateAmountField(db);
        addAccountTransferField(db);
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the table URI lets the cursor hear about changes. Its observer also watches
        // descendant URIs, so it is told about the id-suffixed URI that insert notifies as well as
        // the table URI that delete notifies.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * This is not a ContentProvider method, so it is reached only by calling it on the provider
     * object and not through a ContentResolver. It adds HAVING and GROUP BY to the plain query.
     * Its trailing parameters come in the order sortOrder, having, groupby, the reverse of
     * SQLiteQueryBuilder.query, and the call below puts them back in the order that method
     * expects.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String having, String groupby){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if(uri.equals(Account.CONTENT_URI)){
            qb.setTables(ACCOUNTS_TABLE);
        }
        else if(uri.equals(Payment.CONTENT_URI)){
            qb.setTables(PAYMENTS_TABLE);
        }
        else if(uri.equals(Category.CONTENT_URI)){
            qb.setTables(CATEGORIES_TABLE);
        }
        else if(uri.equals(Contact.CONTENT_URI)){
            qb.setTables(CONTACTS_TABLE);
        }
        else if(uri.equals(Notes.CONTENT_URI)){
            qb.setTables(NOTES_TABLE);
        }
        else if(uri.equals(Template.CONTENT_URI)){
            qb.setTables(TEMPLATE_TABLE);
        }
        else if(uri.equals(Budget.CONTENT_URI)){
            qb.setTables(BUDGET_TABLE);
        }
        else if(uri.equals(Reminder.CONTENT_URI)){
            qb.setTables(REMINDER_TABLE);
        }
        else{
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        updateAmountField(db);
        addAccountTransferField(db);
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupby, having, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
 
    /**
     * Checks and completes the values for each table, throwing IllegalArgumentException when a
     * required key is missing. It then inserts the row and returns the new row's URI.
     */
    public Uri insert(Uri uri, ContentValues initialValues){
        ContentValues values;
        // Working on a copy keeps the defaults added below out of the caller's ContentValues. Null
        // input becomes an empty set, which every table below rejects except templates, whose keys
        // all have defaults.
        if(initialValues != null){
            values = new ContentValues(initialValues);
        }
        else{
            values = new ContentValues();
        }
        DateSerializer dateSerializer = new DateSerializer();
        // The time is read once, so every default date in the row gets the same value; for
        // example, a payment's PAYMENT_DATE and CREATED_DATE match.
        Long now = dateSerializer.getSerializedDate();
        String tableName;
        Uri notifyUri;
        if(uri.equals(Account.CONTENT_URI)){
            tableName = ACCOUNTS_TABLE;
            notifyUri = Account.CONTENT_URI;
            // ACCOUNT_NAME is the only required key for accounts. Every text column gets "" rather
            // than NULL when absent, while ACCOUNT_TYPE, which has no default, stays NULL.
            if(values.containsKey(Account.ACCOUNT_NAME)==false){
                throw new IllegalArgumentException("Account Name is not specified ");
            }
            if(values.containsKey(Account.ACCOUNT_DESCRIPTION)==false){
                values.put(Account.ACCOUNT_DESCRIPTION, "");
            }
            if(values.containsKey(Account.ACCOUNT_NUMBER)==false){
                values.put(Account.ACCOUNT_NUMBER, "");
            }
            if(values.containsKey(Account.BANK_NAME)==false){
                values.put(Account.BANK_NAME, "");
            }
            if(values.containsKey(Account.BRANCH_NAME)==false){
                values.put(Account.BRANCH_NAME, "");
            }
            if(values.containsKey(Account.BANK_ADDRESS)==false){
                values.put(Account.BANK_ADDRESS, "");
            }
            if(values.containsKey(Account.IFSC_SORT)==false){
                values.put(Account.IFSC_SORT, "");
            }
            if(values.containsKey(Account.MICR)==false){
                values.put(Account.MICR, "");
            }
            if(values.containsKey(Account.CREATED_DATE)==false){
                values.put(Account.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Payment.CONTENT_URI)){
            tableName = PAYMENTS_TABLE;
            notifyUri = Payment.CONTENT_URI;
            // A payment must carry TYPE and at least one of ACCOUNT_ID, SOURCE_ACCOUNT_ID and
            // DESTINATION_ACCOUNT_ID. A transfer can therefore give only its source and
            // destination.
            if(values.containsKey(Payment.TYPE)==false){
                throw new IllegalArgumentException("Payment Type is not specified ");
            }
            if(values.containsKey(Payment.ACCOUNT_ID)==false && values.containsKey(Payment.SOURCE_ACCOUNT_ID)==false && values.containsKey(Payment.DESTINATION_ACCOUNT_ID)==false){
                throw new IllegalArgumentException("No Account ID Type is not specified ");
            }
            if(values.containsKey(Payment.CATERGORY_ID)==false){
                // 0 means no category or no contact. delete writes the same 0 into payments,
                // templates and reminders when a category or contact is removed.
                values.put(Payment.CATERGORY_ID, 0);
            }
            if(values.containsKey(Payment.CONTACT_ID)==false){
                values.put(Payment.CONTACT_ID, 0);
            }
            if(values.containsKey(Payment.CONTACT_NAME)==false){
                values.put(Payment.CONTACT_NAME, "");
            }
            // This defaults the decimal amount, which is the column all the totals sum. The legacy
            // AMOUNT column gets no default here and stays NULL unless the caller passes it.
            if(values.containsKey(Payment.AMOUNT_DECIMAL)==false){
                values.put(Payment.AMOUNT_DECIMAL, 0);
            }
            if(values.containsKey(Payment.PAYMENT_MODE)==false){
                values.put(Payment.PAYMENT_MODE, Utils.PAYMENT_MODE_CASH);
            }
            if(values.containsKey(Payment.REFERENCE_NUMBER)==false){
                values.put(Payment.REFERENCE_NUMBER, "");
            }
            if(values.containsKey(Payment.BILL_IMAGE)==false){
                // A typed null selects the put(String, byte[]) overload; a bare null literal would
                // match several put overloads and would not compile. The column ends up NULL.
                byte[] bytes = null;
                values.put(Payment.BILL_IMAGE, bytes);
            }
            if(values.containsKey(Payment.DESCRIPTION)==false){
                values.put(Payment.DESCRIPTION, "");
            }
            if(values.containsKey(Payment.STATUS)==false){
                values.put(Payment.STATUS, Utils.PAYMENT_STATUS_CLEARED);
            }
            // A payment without a date is dated now, so getPeriodWhere counts it in the current
            // day, week, month and year.
            if(values.containsKey(Payment.PAYMENT_DATE)==false){
                values.put(Payment.PAYMENT_DATE, now);
            }
            if(values.containsKey(Payment.CREATED_DATE)==false){
                values.put(Payment.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Template.CONTENT_URI)){
            tableName = TEMPLATE_TABLE;
            notifyUri = Template.CONTENT_URI;
            // Templates have no required key: every column except _id and AMOUNT gets a default.
            // Unlike payments, ACCOUNT_ID also falls back to 0 here.
            if(values.containsKey(Template.ACCOUNT_ID)==false){
                values.put(Template.ACCOUNT_ID, 0);
            }
            if(values.containsKey(Template.CATERGORY_ID)==false){
                values.put(Template.CATERGORY_ID, 0);
            }
            if(values.containsKey(Template.CONTACT_ID)==false){
                values.put(Template.CONTACT_ID, 0);
            }
            if(values.containsKey(Template.CONTACT_NAME)==false){
                values.put(Template.CONTACT_NAME, "");
            }
            if(values.containsKey(Template.AMOUNT_DECIMAL)==false){
                values.put(Template.AMOUNT_DECIMAL, 0);
            }
            if(values.containsKey(Template.PAYMENT_MODE)==false){
                values.put(Template.PAYMENT_MODE, Utils.PAYMENT_MODE_CASH);
            }
            if(values.containsKey(Template.STATUS)==false){
                values.put(Template.STATUS, Utils.PAYMENT_STATUS_CLEARED);
            }
            if(values.containsKey(Template.REFERENCE_NUMBER)==false){
                values.put(Template.REFERENCE_NUMBER, "");
            }
            if(values.containsKey(Template.IS_REMINDER)==false){
                values.put(Template.IS_REMINDER, Utils.IS_NOT_REMINDER);
            }
            if(values.containsKey(Template.BILL_IMAGE)==false){
                byte[] bytes = null;
                values.put(Template.BILL_IMAGE, bytes);
            }
            if(values.containsKey(Template.DESCRIPTION)==false){
                values.put(Template.DESCRIPTION, "");
            }
            if(values.containsKey(Template.PAYMENT_DATE)==false){
                values.put(Template.PAYMENT_DATE, now);
            }
            if(values.containsKey(Template.CREATED_DATE)==false){
                values.put(Template.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Category.CONTENT_URI)){
            tableName = CATEGORIES_TABLE;
            notifyUri = Category.CONTENT_URI;
            // Unlike the rows seeded in onCreate, categories inserted here always get a
            // description, IS_DELETED and CREATED_DATE.
            if(values.containsKey(Category.CATERGORY_NAME)==false){
                throw new IllegalArgumentException("Category name is not specified ");
            }
            if(values.containsKey(Category.CATERGORY_TYPE)==false){
                values.put(Category.CATERGORY_TYPE, Utils.CATEGORY_TYPE_GLOBAL);
            }
            if(values.containsKey(Category.CATERGORY_DESCRIPTION)==false){
                values.put(Category.CATERGORY_DESCRIPTION, "");
            }
            if(values.containsKey(Category.IS_DELETED)==false){
                values.put(Category.IS_DELETED, Utils.IS_NOT_DELETED);
            }
            if(values.containsKey(Category.CREATED_DATE)==false){
                values.put(Category.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Contact.CONTENT_URI)){
            tableName = CONTACTS_TABLE;
            notifyUri = Contact.CONTENT_URI;
            // Only the name is required. update later copies any change to it into payments,
            // templates, type 3 budgets and reminders.
            if(values.containsKey(Contact.CONTACT_NAME)==false){
                throw new IllegalArgumentException("Contact name is not specified ");
            }
            if(values.containsKey(Contact.PHONE_NUMBER)==false){
                values.put(Contact.PHONE_NUMBER, "");
            }
            if(values.containsKey(Contact.EMAIL)==false){
                values.put(Contact.EMAIL, "");
            }
            if(values.containsKey(Contact.ADDRESS)==false){
                values.put(Contact.ADDRESS, "");
            }
            if(values.containsKey(Contact.ACCOUNT_NUMBER)==false){
                values.put(Contact.ACCOUNT_NUMBER, "");
            }
            if(values.containsKey(Contact.BANK_NAME)==false){
                values.put(Contact.BANK_NAME, "");
            }
            if(values.containsKey(Contact.BRANCH_NAME)==false){
                values.put(Contact.BRANCH_NAME, "");
            }
            if(values.containsKey(Contact.BANK_ADDRESS)==false){
                values.put(Contact.BANK_ADDRESS, "");
            }
            if(values.containsKey(Contact.IFSC_SORT)==false){
                values.put(Contact.IFSC_SORT, "");
            }
            if(values.containsKey(Contact.MICR)==false){
                values.put(Contact.MICR, "");
            }
            if(values.containsKey(Contact.IS_DELETED)==false){
                values.put(Contact.IS_DELETED, Utils.IS_NOT_DELETED);
            }
            if(values.containsKey(Contact.CREATED_DATE)==false){
                values.put(Contact.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Budget.CONTENT_URI)){
            tableName = BUDGET_TABLE;
            notifyUri = Budget.CONTENT_URI;
            // TYPE and TYPE_ID are both required because together they name the owning account,
            // category or contact. The decimal amount is required too, while the limit, custom
            // date and notify flag fall back to 0.
            if(values.containsKey(Budget.TYPE)==false){
                throw new IllegalArgumentException("No Type is not specified ");
            }
            if(values.containsKey(Budget.TYPE_ID)==false){
                throw new IllegalArgumentException("No Type ID is not specified ");
            }
            if(values.containsKey(Budget.CONTACT_NAME)==false){
                values.put(Budget.CONTACT_NAME, "");
            }
            if(values.containsKey(Budget.AMOUNT_DECIMAL)==false){
                throw new IllegalArgumentException("Invalid Amount");
            }
            if(values.containsKey(Budget.AMOUNT_LIMIT)==false){
                values.put(Budget.AMOUNT_LIMIT, 0);
            }
            // 3 is the month code among the period values that getPeriodWhere reads.
            if(values.containsKey(Budget.DURATION)==false){
                values.put(Budget.DURATION, 3);
            }
            if(values.containsKey(Budget.CUSTOM_DATE)==false){
                values.put(Budget.CUSTOM_DATE, 0);
            }
            if(values.containsKey(Budget.NOTIFY)==false){
                values.put(Budget.NOTIFY, 0);
            }
            if(values.containsKey(Budget.BUDGET_DESCRIPTION)==false){
                values.put(Budget.BUDGET_DESCRIPTION, "");
            }
            if(values.containsKey(Budget.CREATED_DATE)==false){
                values.put(Budget.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Reminder.CONTENT_URI)){
            tableName = REMINDER_TABLE;
            notifyUri = Reminder.CONTENT_URI;
            // A reminder needs its account, its contact id and name, and both of its dates. Unlike
            // payments, source or destination ids cannot stand in for ACCOUNT_ID here.
            if(values.containsKey(Reminder.ACCOUNT_ID)==false){
                throw new IllegalArgumentException("No Account ID is not specified ");
            }
            if(values.containsKey(Reminder.CATERGORY_ID)==false){
                values.put(Reminder.CATERGORY_ID, 0);
            }
            if(values.containsKey(Reminder.CONTACT_ID)==false){
                throw new IllegalArgumentException("No Contact ID is not specified ");
            }
            if(values.containsKey(Reminder.CONTACT_NAME)==false){
                throw new IllegalArgumentException("No Contact Name is not specified ");
            }
            if(values.containsKey(Reminder.AMOUNT_DECIMAL)==false){
                values.put(Reminder.AMOUNT_DECIMAL, 0);
            }
            if(values.containsKey(Reminder.PAYMENT_MODE)==false){
                values.put(Reminder.PAYMENT_MODE, Utils.PAYMENT_MODE_CASH);
            }
            if(values.containsKey(Reminder.REMIND_BEFORE)==false){
                values.put(Reminder.REMIND_BEFORE, 2);
            }
            if(values.containsKey(Reminder.ADD_PAYMENT_BEFORE)==false){
                values.put(Reminder.ADD_PAYMENT_BEFORE, 0);
            }
            if(values.containsKey(Reminder.REMIND_TYPE)==false){
                values.put(Reminder.REMIND_TYPE, 1);
            }
            if(values.containsKey(Reminder.DESCRIPTION)==false){
                values.put(Reminder.DESCRIPTION, "");
            }
            if(values.containsKey(Reminder.PAYMENT_DATE)==false){
                throw new IllegalArgumentException("No Payment date is not specified ");
            }
            if(values.containsKey(Reminder.REMINDER_DATE)==false){
                throw new IllegalArgumentException("No Reminder date is not specified ");
            }
            if(values.containsKey(Reminder.IS_ADD_TO_PAYMENT)==false){
                values.put(Reminder.IS_ADD_TO_PAYMENT, Utils.REMINDER_ADD_TO_PAYMENT_NO);
            }
            if(values.containsKey(Reminder.CREATED_DATE)==false){
                values.put(Reminder.CREATED_DATE, now);
            }
        }
        else if(uri.equals(Notes.CONTENT_URI)){
            tableName = NOTES_TABLE;
            notifyUri = Notes.CONTENT_URI;
            // Notes get no defaults, not even CREATED_DATE.
            if(values.containsKey(Notes.NOTES)==false){
                throw new IllegalArgumentException("No Notes is not specified ");
            }
        }
        else{
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // These run before the insert because the values may hold the decimal amount or transfer
        // columns, which a database built by onCreate lacks until these calls add them. Without
        // them, db.insert would fail and the method would end in the SQLException below.
        updateAmountField(db);
        addAccountTransferField(db);
        long rowId = db.insert(tableName, null, values);

        // db.insert returns -1 on failure, so only a real row id produces a URI. For example, row
        // 7 in payments gives Payment.CONTENT_URI with /7 appended, and that URI is both notified
        // and returned.
        if(rowId > 0){
            Uri notificationUri = ContentUris.withAppendedId(notifyUri, rowId);
            getContext().getContentResolver().notifyChange(notificationUri, null);
            return notificationUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }
 
    /**
     * Needs a URI whose second path segment is the row id, such as a table URI with /42 appended.
     * That id is both the row that is deleted and the key for the cascading statements below.
     */
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // getPathSegments().get(1) throws IndexOutOfBoundsException for a bare table URI, so a URI
        // without an id never reaches the table checks.
        String Id = uri.getPathSegments().get(1);
        // Removing "/"+Id from the string rebuilds the table URI, for example turning
        // .../payments/42 into .../payments, which is then compared with each CONTENT_URI.
        Uri baseUri = Uri.parse(uri.toString().replace("/"+Id, ""));

        String tableName;
        Uri notifyUri;

        if(baseUri.equals(Account.CONTENT_URI)){
            tableName = ACCOUNTS_TABLE;
            notifyUri = Payment.CONTENT_URI;
            // Removing an account first removes its account budgets (TYPE 1), every payment that
            // names it as account, source or destination, and its reminders, all before the
            // account row itself is deleted.
            db.execSQL("DELETE FROM "+BUDGET_TABLE+" "+" where "+Budget.TYPE+" = 1 AND "+Budget.TYPE_ID+" = ?", new Object[]{Id});
            db.execSQL("DELETE FROM "+PAYMENTS_TABLE+" "+" where ( "+Payment.ACCOUNT_ID+" = ? ) OR ( "+Payment.SOURCE_ACCOUNT_ID+" = ? ) OR ( "+Payment.DESTINATION_ACCOUNT_ID+" = ?  )", new Object[]{Id, Id, Id});
            db.execSQL("DELETE FROM "+REMINDER_TABLE+" "+" where "+Reminder.ACCOUNT_ID+" = ?", new Object[]{Id});
        }
        else if(baseUri.equals(Payment.CONTENT_URI)){
            tableName = PAYMENTS_TABLE;
            notifyUri = Payment.CONTENT_URI;
        }
        else if(baseUri.equals(Template.CONTENT_URI)){
            tableName = TEMPLATE_TABLE;
            notifyUri = Template.CONTENT_URI;
        }
        else if(baseUri.equals(Category.CONTENT_URI)){
            tableName = CATEGORIES_TABLE;
            notifyUri = Category.CONTENT_URI;
            // Categories are not cascaded away. Payments, templates and reminders fall back to
            // category 0, the same value insert uses when none is given, and only the category's
            // budgets (TYPE 2) are deleted.
            db.execSQL("UPDATE "+PAYMENTS_TABLE+" "+" SET  "+Payment.CATERGORY_ID+" = 0   where "+Payment.CATERGORY_ID+" = ?", new Object[]{Id});
            db.execSQL("UPDATE "+TEMPLATE_TABLE+" "+" SET  "+Template.CATERGORY_ID+" = 0   where "+Template.CATERGORY_ID+" = ?", new Object[]{Id});
            db.execSQL("DELETE FROM "+BUDGET_TABLE+" "+" where "+Budget.TYPE+" = 2 AND "+Budget.TYPE_ID+" = ?", new Object[]{Id});
            db.execSQL("UPDATE "+REMINDER_TABLE+" "+" SET  "+Reminder.CATERGORY_ID+" = 0   where "+Reminder.CATERGORY_ID+" = ?", new Object[]{Id});
        }
        else if(baseUri.equals(Contact.CONTENT_URI)){
            tableName = CONTACTS_TABLE;
            notifyUri = Contact.CONTENT_URI;
            // Contacts are handled like categories, with 0 written into CONTACT_ID and TYPE 3
            // marking the budgets to delete. The copied CONTACT_NAME in those rows is left
            // unchanged.
            db.execSQL("UPDATE "+PAYMENTS_TABLE+" "+" SET  "+Payment.CONTACT_ID+" = 0  where "+Payment.CONTACT_ID+" = ?", new Object[]{Id});
            db.execSQL("UPDATE "+TEMPLATE_TABLE+" "+" SET  "+Template.CONTACT_ID+" = 0  where "+Template.CONTACT_ID+" = ?", new Object[]{Id});
            db.execSQL("DELETE FROM "+BUDGET_TABLE+" "+" where "+Budget.TYPE+" = 3 AND "+Budget.TYPE_ID+" = ?", new Object[]{Id});
            db.execSQL("UPDATE "+REMINDER_TABLE+" "+" SET  "+Reminder.CONTACT_ID+" = 0  where "+Reminder.CONTACT_ID+" = ?", new Object[]{Id});
        }
        else if(baseUri.equals(Budget.CONTENT_URI)){
            tableName = BUDGET_TABLE;
            notifyUri = Budget.CONTENT_URI;
        }
        else if(baseUri.equals(Reminder.CONTENT_URI)){
            tableName = REMINDER_TABLE;
            notifyUri = Reminder.CONTENT_URI;
        }
        else if(baseUri.equals(Notes.CONTENT_URI)){
            tableName = NOTES_TABLE;
            notifyUri = Notes.CONTENT_URI;
        }
        else{
            throw new IllegalArgumentException("Unknown URI " + baseUri);
        }
        // Id is bound as the first argument, and any caller where is ANDed on in brackets. For
        // example, where "status = ?" with args {"1"} becomes _id=? AND (status = ?) with {"42",
        // "1"}. count is 0 when no such row exists or the extra condition excludes it, and the
        // statements above have run even then.
        int count = db.delete(tableName,"_id=?"+(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), withIdArg(Id, whereArgs));
        // Notifying the table URI reaches every cursor that query registered for that table.
        getContext().getContentResolver().notifyChange(baseUri, null);
        return count;
    }
 
    /**
     * Takes the same id-carrying URI as delete and updates only that row, so at most one row
     * changes; the caller's where can only narrow it further. Like delete, it throws
     * IndexOutOfBoundsException for a URI without an id.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String Id = uri.getPathSegments().get(1);
        Uri baseUri = Uri.parse(uri.toString().replace("/"+Id, ""));
        // These run before the update so that values naming the decimal amount or transfer columns
        // can be written to a database that has not had those columns added yet.
        updateAmountField(db);
        addAccountTransferField(db);
        int count;
        String tableName;
        Uri notifyUri;

        if(baseUri.equals(Account.CONTENT_URI)){
            tableName = ACCOUNTS_TABLE;
            notifyUri = Payment.CONTENT_URI;
        }
        else if(baseUri.equals(Payment.CONTENT_URI)){
            tableName = PAYMENTS_TABLE;
            notifyUri = Payment.CONTENT_URI;
        }
        else if(baseUri.equals(Template.CONTENT_URI)){
            tableName = TEMPLATE_TABLE;
            notifyUri = Template.CONTENT_URI;
        }
        else if(baseUri.equals(Category.CONTENT_URI)){
            tableName = CATEGORIES_TABLE;
            notifyUri = Category.CONTENT_URI;
        }
        else if(baseUri.equals(Contact.CONTENT_URI)){
            tableName = CONTACTS_TABLE;
            notifyUri = Contact.CONTENT_URI;
            // A rename is copied into the CONTACT_NAME held by payments, templates, contact
            // budgets (TYPE 3) and reminders with this contact id, before the contact row itself
            // changes. Those tables then show the new name without a join.
            if(values.containsKey(Contact.CONTACT_NAME)){
                String contactName = values.getAsString(Contact.CONTACT_NAME);
                db.execSQL("UPDATE "+PAYMENTS_TABLE+" "+" SET  "+Payment.CONTACT_NAME+" = ?  where "+Payment.CONTACT_ID+" = ?", new Object[]{contactName, Id});
                db.execSQL("UPDATE "+TEMPLATE_TABLE+" "+" SET  "+Template.CONTACT_NAME+" = ?  where "+Template.CONTACT_ID+" = ?", new Object[]{contactName, Id});
                db.execSQL("UPDATE "+BUDGET_TABLE+" "+" SET  "+Budget.CONTACT_NAME+" = ?  where "+Budget.TYPE+" = 3 AND "+Budget.TYPE_ID+" = ?", new Object[]{contactName, Id});
                db.execSQL("UPDATE "+REMINDER_TABLE+" "+" SET  "+Reminder.CONTACT_NAME+" = ?  where "+Reminder.CONTACT_ID+" = ?", new Object[]{contactName, Id});
            }
        }
        else if(baseUri.equals(Budget.CONTENT_URI)){
            tableName = BUDGET_TABLE;
            notifyUri = Budget.CONTENT_URI;
        }
        else if(baseUri.equals(Reminder.CONTENT_URI)){
            tableName = REMINDER_TABLE;
            notifyUri = Reminder.CONTENT_URI;
        }
        else if(baseUri.equals(Notes.CONTENT_URI)){
            tableName = NOTES_TABLE;
            notifyUri = Notes.CONTENT_URI;
        }
        else{
            throw new IllegalArgumentException("Unknown URI " + baseUri);
        }
        // Uses the same id-first argument order as delete, built by withIdArg.
        count = db.update(tableName, values, "_id=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), withIdArg(Id, whereArgs));
        getContext().getContentResolver().notifyChange(notifyUri, null);
        return count;
    }

    /**
     * Puts id in front of the caller's arguments so that it binds to the leading _id=?. Null args
     * give just {id}; for example, ("42", {"a","b"}) gives {"42","a","b"}.
     */
    private static String[] withIdArg(String id, String[] args) {
        if (args == null) {
            return new String[]{id};
        }
        String[] result = new String[args.length + 1];
        result[0] = id;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    /**
     * No MIME type is reported for any URI.
     */
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Sums the decimal amount of every debit payment by going through the resolver, so the query
     * passes through this provider's query and its column checks. An aggregate without grouping
     * yields exactly one row, so moveToFirst succeeds and column 0 holds the sum.
     */
    public static double getTotalExpense(Context context){
        double total = 0;
        String [] columns = {"sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where = Payment.TYPE + " = "+Utils.DEBIT;
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }
    /**
     * Works like getTotalExpense but with Utils.CREDIT, so transfers between accounts count in
     * neither total.
     */
    public static double getTotalRevenue(Context context){
        double total = 0;
        String [] columns = {"sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where = Payment.TYPE + " = "+Utils.CREDIT;
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }

    /**
     * An account's outflow: its debits plus the transfers whose SOURCE_ACCOUNT_ID is this account.
     * The long accountId is written into the SQL text rather than bound as an argument.
     */
    public static double getAccountTotalExpense(Context context,long accountId){
        double total = 0;
        String [] columns = {"sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where = " ( "+Payment.TYPE + " = "+Utils.DEBIT+" AND "+Payment.ACCOUNT_ID + " = "+accountId+" ) OR ( "+Payment.TYPE + " = "+Utils.ACCOUNT_TRANSFER+" AND "+Payment.SOURCE_ACCOUNT_ID + " = "+accountId+" ) ";
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }
    /**
     * The mirror of getAccountTotalExpense: credits on the account plus transfers whose
     * DESTINATION_ACCOUNT_ID is this account. One transfer therefore counts as expense for its
     * source and as revenue for its destination.
     */
    public static double getAccountTotalRevenue(Context context,long accountId){
        double total = 0;
        String [] columns = {"sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where = " ( "+Payment.TYPE + " = "+Utils.CREDIT+" AND "+Payment.ACCOUNT_ID + " = "+accountId+" ) OR ( "+Payment.TYPE + " = "+Utils.ACCOUNT_TRANSFER+" AND "+Payment.DESTINATION_ACCOUNT_ID + " = "+accountId+" )";
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query( Payment.CONTENT_URI, columns,where, whereArgs, order);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }

    /**
     * Id, period and type follow the codes of getPeriodWhere. PAYMENT_DATE is selected beside the
     * sum, but only column 0 is read.
     */
    public static double getPeriodTotalExpenditure(Context context,long Id,int period,int type,int year,int month,int date){
        double total = 0;
        String where = getPeriodWhere(Id,period,type,year,month,date);
        String[] columns = { "sum(" + Payment.AMOUNT_DECIMAL + ")",Payment.PAYMENT_DATE };
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }

    /**
     * The selection of the payments that a budget counts: the debits of its owner (type 1
     * account, also its transfers out; 2 category; 3 contact) with that id, in the period of its
     * duration (1 day, 2 week, 3 month, 4 year) that contains the date.
     */
    public static String getPeriodWhere(long Id,int period,int type,int year,int month,int date){
        // Type 1 widens the payment types to include transfers, so an account's spending covers
        // money moved out of it. Every other type counts debits only.
        String where = Payment.TYPE + " = "+Utils.DEBIT;
        if(type==1){
            where = " ( "+Payment.TYPE+" = "+Utils.DEBIT+" OR "+Payment.TYPE + " = "+Utils.ACCOUNT_TRANSFER+" ) ";
        }
        // A day runs from 00:00 to 23:59 on the given date, with both ends inclusive. year, month
        // and date are passed straight to DateSerializer.
        if(period==1){
            DateSerializer startDateSerializer = new DateSerializer(year,month,date,0,0);
            DateSerializer endDateSerializer = new DateSerializer(year,month,date,23,59);
            where = where+"  AND  "+Payment.PAYMENT_DATE + " >= "+startDateSerializer.getSerializedDate()+"  AND  "+Payment.PAYMENT_DATE+" <= "+endDateSerializer.getSerializedDate();
        }
        else if(period==2){
            // The week starts on whatever date Utils.getFirstDateOfWeek returns for the given day.
            DateSerializer startDateSerializer = new DateSerializer(Utils.getFirstDateOfWeek(year,month,date));
            // last day of the week, six days after its first day
            DateSerializer weekEndSerializer = new DateSerializer(startDateSerializer.getSerializedDate()+518400000L);
            // 518400000 is 6 × 86,400,000. Only the calendar day of that instant is kept, and the
            // end is set to 23:59 on it, so the window spans seven whole days.
            int end_year = weekEndSerializer.getYear();
            int end_month = weekEndSerializer.getMonth();
            int end_day = weekEndSerializer.getDay();
            DateSerializer endDateSerializer = new DateSerializer(end_year,end_month,end_day,23,59);
            where = where+"  AND  "+Payment.PAYMENT_DATE + " >= "+startDateSerializer.getSerializedDate()+"  AND  "+Payment.PAYMENT_DATE+" <= "+endDateSerializer.getSerializedDate();
        }
        else if(period==3){
           // Setting day 1 keeps Calendar from rolling into the following month, which could
           // happen if today is the 31st and the target month is shorter. getActualMaximum then
           // gives that month's length. Months are zero-based, as in Calendar: year 2024, month 1
           // gives 29, so the range is 1 to 29 February.
           Calendar calendar = Calendar.getInstance();
           calendar.set(year, month, 1);
           int numberOfDays = calendar.getActualMaximum(Calendar.DATE);
           DateSerializer startDateSerializer = new DateSerializer(year,month,1,0,0);
           DateSerializer endDateSerializer = new DateSerializer(year,month,numberOfDays,23,59);
           where = where+"  AND  "+Payment.PAYMENT_DATE + " >= "+startDateSerializer.getSerializedDate()+"  AND  "+Payment.PAYMENT_DATE+" <= "+endDateSerializer.getSerializedDate();
        }
        else if(period==4){
            // Months 0 and 11 with days 1 and 31 span 1 January 00:00 to 31 December 23:59, again
            // using zero-based months.
            DateSerializer startDateSerializer = new DateSerializer(year,0,1,0,0);    
            DateSerializer endDateSerializer = new DateSerializer(year,11,31,23,59);
            where = where+"  AND  "+Payment.PAYMENT_DATE + " >= "+startDateSerializer.getSerializedDate()+"  AND  "+Payment.PAYMENT_DATE+" <= "+endDateSerializer.getSerializedDate();
        }
        // The owner filter is ANDed on last; for an account it keeps rows where the account is
        // either ACCOUNT_ID or SOURCE_ACCOUNT_ID. A type outside 1 to 3 adds no owner filter, just
        // as a period outside 1 to 4 adds no date bound, so the sum is unrestricted on that side.
        if(type==1){
            where = where + " AND ( "+ Payment.ACCOUNT_ID + " = "+Id+ " OR "+ Payment.SOURCE_ACCOUNT_ID + " = "+Id+ " ) ";
        }
        else if(type==2){
            where = where + " AND "+Payment.CATERGORY_ID + " = "+Id;
        }
        else if(type==3){
            where = where + " AND "+Payment.CONTACT_ID + " = "+Id;
        }
        // For example, Id 5, period 4 and type 2 give TYPE = DEBIT AND PAYMENT_DATE >= 1 January
        // 00:00 AND PAYMENT_DATE <= 31 December 23:59 AND CATERGORY_ID = 5.
        return where;
    }

    /**
     * Both bounds are inclusive and are compared with PAYMENT_DATE as plain numbers, so they must
     * be in the same serialized form that DateSerializer produces. Transfers are not counted.
     */
    public static double getTotalRevenueFromDateToDate(Context context,long startDate,long endDate)
    {
        double total = 0;
        String [] columns = { "sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where = Payment.TYPE + " = "+Utils.CREDIT+" AND "+Payment.PAYMENT_DATE+" >= "+startDate+" AND "+Payment.PAYMENT_DATE+" <= "+endDate;
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }

    /**
     * The debit counterpart of getTotalRevenueFromDateToDate, with the same inclusive bounds;
     * transfers are not counted here either.
     */
    public static double getTotalExpenditureFromDateToDate(Context context,long startDate,long endDate)
    {
        double total = 0;
        String [] columns = {"sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where = Payment.TYPE + " = "+Utils.DEBIT+" AND "+Payment.PAYMENT_DATE+" >= "+startDate+" AND "+Payment.PAYMENT_DATE+" <= "+endDate;
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return total;
    }

    public static HashMap<Long, Double> getTotalPaymentOfAllCategories(Context context,long startDate,long endDate,int type)
    {
        String [] columns = { Payment.CATERGORY_ID,"sum(" + Payment.AMOUNT_DECIMAL + ")"};
        String where;
        // Any type other than Utils.DEBIT is treated as credit.
        if(type==Utils.DEBIT){
            where = Payment.TYPE + " = "+Utils.DEBIT+" AND ";
        }else{
            where = Payment.TYPE + " = "+Utils.CREDIT+" AND ";
        }
        where = where+Payment.PAYMENT_DATE+" >= "+startDate+" AND "+Payment.PAYMENT_DATE+" <= "+endDate;
        where = where+" ) GROUP BY ( "+Payment.CATERGORY_ID;
        String[] whereArgs = null;
        String order = null;
        ContentResolver cr = context.getContentResolver();
        // The selection also carries a grouping. SQLiteQueryBuilder wraps the selection in
        // brackets, so "... <= end ) GROUP BY ( CATERGORY_ID" comes out as WHERE ( ... ) GROUP BY
        // ( CATERGORY_ID ), which yields one row per category with its sum.
        Cursor cursor = cr.query(Payment.CONTENT_URI, columns,where, whereArgs, order);
        HashMap<Long, Double> data = new HashMap<Long, Double>();
        // Each row becomes one map entry keyed by category id. Payments without a category appear
        // under key 0, and if no payments match, the map stays empty.
        if (cursor.moveToFirst()) {
            do{
                long id = cursor.getLong(0);
                double total = cursor.getDouble(1);
                data.put(id,total);
            }while(cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    /**
     * Adds the decimal amount column to the payments, budget, reminder and
     * template tables when it is missing, and copies the old amount values into it.
     * A missing column is detected by the SQLException thrown when querying it.
     * @param db
     */
    static void updateAmountField(SQLiteDatabase db){

        // A missing column makes SQLite reject the statement when it compiles it, even on an empty
        // table, and that SQLException is what sets isUpdate. Only payments is probed, but the
        // result decides for all four tables.
        String query = "select typeof ("+Payment.AMOUNT_DECIMAL+") from payments";
        boolean isUpdate = false;
        Cursor typeCursor = null;
        try{
            typeCursor = db.rawQuery( query,null);
            // If the column exists but the table has no rows, reading row 0 throws an exception
            // that is not an SQLException. The second catch absorbs it, and isUpdate stays false.
            typeCursor.moveToFirst();
            String type = typeCursor.getString(0);
        }
        catch (SQLException e) {
            isUpdate = true;
        }
        catch (Exception e){

        }
        if(typeCursor != null){
            try{
                typeCursor.close();
                typeCursor.deactivate();
            }
            catch (Exception e){

            }
        }
        // Each statement has its own try, so one failure, such as a table that already has the
        // column, does not stop the rest.
        if(isUpdate){
          try{
            String alterStatementPayment = "ALTER TABLE " + PAYMENTS_TABLE + " ADD COLUMN "  + Payment.AMOUNT_DECIMAL + " TEXT ";
            String alterStatementBudget = "ALTER TABLE " + BUDGET_TABLE + " ADD COLUMN "  + Budget.AMOUNT_DECIMAL + " TEXT ";
            String alterStatementReminder = "ALTER TABLE " + REMINDER_TABLE + " ADD COLUMN "  + Reminder.AMOUNT_DECIMAL + " TEXT ";
            String alterStatementTemplate = "ALTER TABLE " + TEMPLATE_TABLE + " ADD COLUMN "  + Template.AMOUNT_DECIMAL + " TEXT ";
            try{
                db.execSQL(alterStatementPayment);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(alterStatementBudget);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(alterStatementReminder);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(alterStatementTemplate);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // Copies the old AMOUNT into the new column for rows already present, so totals over
            // the decimal amount include them. This runs every time the probe finds the column
            // missing from payments.
            String updateTablePayment = "UPDATE " + PAYMENTS_TABLE + " SET  "  + Payment.AMOUNT_DECIMAL + " = "+Payment.AMOUNT;
            String updateTableBudget = "UPDATE " + BUDGET_TABLE + " SET  "  + Budget.AMOUNT_DECIMAL + " = "+Budget.AMOUNT;
            String updateTableReminder = "UPDATE " + REMINDER_TABLE + " SET  " + Reminder.AMOUNT_DECIMAL + " = "+Reminder.AMOUNT;
            String updateTableTemplate = "UPDATE " + TEMPLATE_TABLE + " SET  " + Template.AMOUNT_DECIMAL + " = "+Template.AMOUNT;
            try{
                db.execSQL(updateTablePayment);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(updateTableBudget);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(updateTableReminder);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(updateTableTemplate);
            }
            catch(Exception e){
                e.printStackTrace();
            }
          }
          catch(Exception e){
              e.printStackTrace();
          }
        }
    }

    /**
     * Adds the source and destination account ID columns to the payments
     * table when they are missing; they are used for account to account transfers.
     * @param db
     */
    static void addAccountTransferField(SQLiteDatabase db){

        // The same probe as in updateAmountField, run on SOURCE_ACCOUNT_ID only; its result also
        // decides whether DESTINATION_ACCOUNT_ID is added.
        String query = "select typeof ("+Payment.SOURCE_ACCOUNT_ID+") from payments";
        boolean isUpdate = false;
        Cursor typeCursor = null;
        try{
            typeCursor = db.rawQuery( query,null);
            typeCursor.moveToFirst();
            String type = typeCursor.getString(0);
        }
        catch (SQLException e) {
            isUpdate = true;
        }
        catch (Exception e){

        }
        if(typeCursor != null){
            try{
                typeCursor.close();
                typeCursor.deactivate();
            }
            catch (Exception e){

            }
        }
        if(isUpdate){
          try{
            // Both columns are declared TEXT, so account ids written to them are stored as text. A
            // comparison such as SOURCE_ACCOUNT_ID = 3 still matches, because SQLite applies the
            // column's text affinity to the numeric operand.
            String alterStatementPayment = "ALTER TABLE " + PAYMENTS_TABLE + " ADD COLUMN "  + Payment.SOURCE_ACCOUNT_ID + " TEXT ";
            String alterStatementPayment2 = "ALTER TABLE " + PAYMENTS_TABLE + " ADD COLUMN "  + Payment.DESTINATION_ACCOUNT_ID + " TEXT ";
            try{
                db.execSQL(alterStatementPayment);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                db.execSQL(alterStatementPayment2);
            }
            catch(Exception e){
                e.printStackTrace();
            }
          }
          catch(Exception e){
              e.printStackTrace();
          }
        }
    }

    public static void resetDB(Context context){
        ContentResolver cr = context.getContentResolver();
    }

    /**
     * Returns the same file name that DatabaseHelper gives SQLiteOpenHelper, so a caller that
     * looks for the database file agrees with the helper.
     */
    public static String getDBName(){
        return DATABASE_NAME;
    }
}
