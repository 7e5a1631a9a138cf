/*
 * Keeps local copies of rental history, locks, stations, plans, user plans, user emails and
 * payment options in one SQLite database, using Android's SQLiteOpenHelper. Each add or update
 * method copies an object's getters into ContentValues keyed by the column-name constants below,
 * then calls insert or update. Each list or single-row getter runs a query and passes every cursor
 * row to a private build...FromCursorRow method, which turns it back into an object. The tables
 * are created by onCreate the first time the database is opened. Clear methods empty one table, so
 * a caller can clear and then re-add to replace that table's contents.
 */
package com.tornetia.userapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tornetia.userapp.DatabaseObjects.Lock;
import com.tornetia.userapp.DatabaseObjects.NullLock;
import com.tornetia.userapp.DatabaseObjects.NullPlan;
import com.tornetia.userapp.DatabaseObjects.NullRentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.NullStation;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.DatabaseObjects.UserPlan;

import java.util.ArrayList;

/**
 * One helper per Context. Every public method calls getWritableDatabase itself, and the helper
 * returns the same open database on later calls, so callers never open or close it in any set
 * order.
 */
public class DatabaseManager extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file; raising
     * it makes the next open call onUpgrade with the stored and new numbers.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Name of the database file the helper opens or creates in the app's private databases
     * directory.
     */
    private static final String DATABASE_NAME = "A2B.db";

    private static final String USER_PAYMENT_TABLE = "UsersPayment";
    private static final String USER_PAYMENT_ID = "id";
    private static final String USER_PAYMENT_CARD_LAST_4 = "cardLast4";
    private static final String USER_PAYMENT_PHONE = "phone";
    private static final String USER_PAYMENT_EXP_MONTH = "expMonth";
    private static final String USER_PAYMENT_EXP_YEAR = "expYear";
    private static final String USER_PAYMENT_STRIPE_ID = "stripeId";
    private static final String USER_PAYMENT_BRAND = "brand";
    private static final String USER_PAYMENT_STATUS = "status";
    /**
     * When addPaymentOption supplies an id, SQLite stores that id as given; AUTOINCREMENT only
     * picks a value when the id column is left null.
     */
    private static final String USER_PAYMENT_TABLE_CREATE =
            "CREATE TABLE " + USER_PAYMENT_TABLE + " ( " + USER_PAYMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_PAYMENT_CARD_LAST_4 + " INTEGER DEFAULT 0, " + USER_PAYMENT_PHONE + " BIGINT DEFAULT 0, " + USER_PAYMENT_EXP_MONTH + " INTEGER DEFAULT 0, " + USER_PAYMENT_EXP_YEAR + " INTEGER DEFAULT 0, " + USER_PAYMENT_STRIPE_ID + " STRING, " + USER_PAYMENT_BRAND + " STRING, " + USER_PAYMENT_STATUS + " INTEGER DEFAULT 0);";

    private static final String EMAIL_TABLE = "UserEmails";
    private static final String EMAIL_EMAIL = "emailEmail";
    private static final String EMAIL_PHONE = "emailPhone";
    private static final String EMAIL_EMAIL_AUTHORIZED = "emailAuthorized";

    private static final String EMAIL_AUTH_CREATED = "authCreated";
    private static final String EMAIL_LAST_AUTHED = "lastAuthorized";

    /**
     * The email text is the primary key, so a second row with the same email is rejected; see
     * addEmail.
     */
    private static final String EMAIL_TABLE_CREATE =
            "CREATE TABLE " + EMAIL_TABLE + " ( " + EMAIL_EMAIL + " STRING PRIMARY KEY, " +
                                                    EMAIL_PHONE + " STRING, " +
                                                    EMAIL_EMAIL_AUTHORIZED + " INTEGER DEFAULT 0, " +
                                                    EMAIL_AUTH_CREATED + " STRING, " +
                                                    EMAIL_LAST_AUTHED + " STRING);";

    private static final String USER_PLAN_TABLE = "UserPlans";
    private static final String USER_PLAN_ID = "id";
    private static final String USER_PLAN_PLAN_ID = "planId";
    private static final String USER_PLAN_FREE_PERIOD_BALANCE = "planFreePeriodBalance";
    private static final String USER_PLAN_LAST_PERIOD_REFILL = "planLastPeriodRefill";
    private static final String USER_PLAN_PLAN_SELECTED_ON = "planSelectedOn";
    private static final String USER_PLAN_PURCHASED_ON = "planPurchasedOn";
    private static final String USER_PLAN_STATUS = "planStatus";

    private static final String USER_PLAN_SELECTED = "planIsSelected";

    /**
     * id is an INTEGER PRIMARY KEY, so each user plan row is keyed by the id its UserPlan carries.
     * planIsSelected holds 1 or 0, as written by addUserPlan.
     */
    private static final String USER_PLAN_TABLE_CREATE =
            "CREATE TABLE " + USER_PLAN_TABLE + " ( " + USER_PLAN_ID + " INTEGER PRIMARY KEY, " +
                    USER_PLAN_PLAN_ID + " INTEGER DEFAULT 0, " +
                    USER_PLAN_PLAN_SELECTED_ON + " STRING, " +
                    USER_PLAN_STATUS + " INTEGER DEFAULT 0, " +
                    USER_PLAN_PURCHASED_ON + " STRING, " +
                    USER_PLAN_LAST_PERIOD_REFILL + " STRING, " +
                    USER_PLAN_FREE_PERIOD_BALANCE + " INTEGER DEFAULT 0, " +
                    USER_PLAN_SELECTED + " INTEGER DEFAULT 0);";

    private static final String PLAN_TABLE = "Plans";
    private static final String PLAN_ID = "id";
    private static final String PLAN_INITIAL_FREE_PERIOD = "initialFreePeriod";
    private static final String PLAN_FREE_PERIOD_REFILL = "freePeriodRefill";
    private static final String PLAN_STATE = "state";
    private static final String PLAN_MAX_RENTALS = "maxRentals";
    private static final String PLAN_COST = "cost";
    private static final String PLAN_RENTAL_BASE_PRICE = "renalBasePrice";
    private static final String PLAN_RENTAL_RATE = "rentalRate";
    private static final String PLAN_DURATION = "duration";
    private static final String PLAN_GRACE_PERIOD = "gracePeriod";
    private static final String PLAN_FREE_PERIOD_REFILL_PERIOD = "freePeriodRefillPeriod";
    private static final String PLAN_RENTAL_INCREMENT = "rentalIncrement";
    private static final String PLAN_BILL_FREQUENCY = "billFrequency";
    private static final String PLAN_DESCRIPTION = "description";
    private static final String PLAN_NAME = "name";
    private static final String PLAN_BILL_FREQUENCY_STRING = "billFrequencyAsString";
    private static final String PLAN_AUTO_RENEWAL = "autoRenewal";
    private static final String PLAN_FREE_PERIODS_PER_TRIP = "freePeriodsPerTrip";
    private static final String PLAN_BILL_CAP = "billCap";
    private static final String PLAN_EXPIRATION = "expiration";
    private static final String PLAN_EMAIL_AUTH_REQUIRED = "planEmailAuthRequired";
    private static final String PLAN_ADMIN_AUTH_REQUIRED = "planAdminAuthRequired";
    private static final String PLAN_VALID_EMAILS = "planValidEmails";

    /**
     * id is both the primary key and UNIQUE, so addPlan cannot create a second row for an existing
     * id; updatePlan rewrites it instead, and planInDatabase lets a caller choose between the two.
     */
    private static final String PLAN_TABLE_CREATE =
            "CREATE TABLE " + PLAN_TABLE + " ( " + PLAN_ID + " INTEGER PRIMARY KEY, " +
                    PLAN_NAME + " STRING, " +
                    PLAN_INITIAL_FREE_PERIOD + " INTEGER DEFAULT 0, " +
                    PLAN_FREE_PERIOD_REFILL + " INTEGER DEFAULT 0, " +
                    PLAN_STATE + " INTEGER DEFAULT 0, " +
                    PLAN_MAX_RENTALS + " INTEGER DEFAULT 0, " +
                    PLAN_COST + " INTEGER DEFAULT 0, " +
                    PLAN_RENTAL_BASE_PRICE + " INTEGER DEFAULT 0, " +
                    PLAN_RENTAL_RATE + " INTEGER DEFAULT 0, " +
                    PLAN_DURATION + " STRING, " +
                    PLAN_GRACE_PERIOD + " BIGINT DEFAULT 0, " +
                    PLAN_FREE_PERIOD_REFILL_PERIOD + " STRING, " +
                    PLAN_RENTAL_INCREMENT + " BIGINT DEFAULT 0, " +
                    PLAN_BILL_FREQUENCY + " STRING, " +
                    PLAN_DESCRIPTION + " STRING, " +
                    PLAN_AUTO_RENEWAL + " INTEGER DEFAULT 0, " +
                    PLAN_FREE_PERIODS_PER_TRIP + " INTEGER DEFAULT 0, " +
                    PLAN_BILL_CAP + " INTEGER DEFAULT 0, " +
                    PLAN_EXPIRATION + " STRING, " +
                    PLAN_EMAIL_AUTH_REQUIRED + " INTEGER DEFAULT 0, " +
                    PLAN_ADMIN_AUTH_REQUIRED + " INTEGER DEFAULT 0, " +
                    PLAN_VALID_EMAILS + " STRING, " +
                    "UNIQUE(" + PLAN_ID + "));";

    private static final String RENTAL_HISTORY_TABLE = "RentalHistory";
    private static final String RENTAL_ID = "rentalID";
    private static final String LOCK_ID = "lockID";
    private static final String TIME_OUT = "timeOut";
    private static final String OUT_STATION_ID = "outStationID";
    private static final String TIME_IN = "timeIn";
    private static final String IN_STATION_ID = "inStationID";
    private static final String AMOUNT_CHARGED = "amountCharged";
    private static final String BIKE_NUM = "bikeNum";
    /**
     * Rows are keyed by rentalID. getRentalHistory and getActiveRentals split the rows by their
     * timeIn value, so that column decides which list a rental appears in.
     */
    private static final String RENTAL_HISTORY_TABLE_CREATE =
            "CREATE TABLE " + RENTAL_HISTORY_TABLE + " ( " + RENTAL_ID + " STRING PRIMARY KEY, " + LOCK_ID + " STRING, " + TIME_OUT + " LONG, " + OUT_STATION_ID + " INTEGER, "
                    + TIME_IN + " LONG, " + IN_STATION_ID + " INTEGER, " + AMOUNT_CHARGED + " DOUBLE, " + BIKE_NUM + " INTEGER, " + " UNIQUE( " + RENTAL_ID + " ) );";

    private static final String LOCK_TABLE = "Locks";
    private static final String LOCK_MAC_ADDRESS = "mac";
    private static final String LOCK_BIKE_NUMBER = "bikeNumber";
    /**
     * The MAC text is the primary key, so each lock has at most one row; getLock and updateLock
     * find rows by it.
     */
    private static final String LOCK_TABLE_CREATE =
            "CREATE TABLE " + LOCK_TABLE + " ( " + LOCK_MAC_ADDRESS + " STRING PRIMARY KEY, " +  LOCK_BIKE_NUMBER + " INTEGER, UNIQUE( "+ LOCK_MAC_ADDRESS + ", " + LOCK_MAC_ADDRESS +" ) );";

    private static final String STATIONS_TABLE = "Stations";
    private static final String STATION_ID = "id";
    private static final String STATION_NAME = "name";
    private static final String STATION_CAPACITY = "capacity";
    private static final String STATION_LOCKS_AVAILABLE = "availableLocks";
    private static final String STATION_LATITUDE = "lat";
    private static final String STATION_LONGITUDE = "lon";
    /**
     * Stations are keyed by their integer id, which getStation and updateStation match on.
     */
    private static final String STATION_TABLE_CREATE =
            "CREATE TABLE " + STATIONS_TABLE + " ( " + STATION_ID + " INTEGER PRIMARY KEY, " + STATION_NAME + " STRING, " + STATION_CAPACITY + " INTEGER DEFAULT 0, "
                    + STATION_LOCKS_AVAILABLE + " INTEGER DEFAULT 0, " + STATION_LATITUDE + " DOUBLE DEFAULT 0, " + STATION_LONGITUDE + " DOUBLE DEFAULT 0, UNIQUE( " + STATION_ID + " ) );";

    /**
     * Kept so it can be passed into every Station that buildStationFromCursorRow creates.
     */
    private final Context context;

    /**
     * These statements remove every row but keep the table and its schema, so later inserts need
     * no re-creation.
     */
    private static final String DELETE_RENTALS = "delete from " + RENTAL_HISTORY_TABLE + ";";
    private static final String DELETE_USER_PLANS = "delete from " + USER_PLAN_TABLE + ";";
    private static final String DELETE_USER_PAYMENTS = "delete from " + USER_PAYMENT_TABLE + ";";
    private static final String DELETE_EMAILS = "delete from " + EMAIL_TABLE + ";";
    private static final String DELETE_PLANS = "delete from " + PLAN_TABLE + ";";




    /**
     * Only records the name and version; the database file is not opened or created until the
     * first getWritableDatabase call.
     */
    public DatabaseManager(Context context)
    {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
        Log.d("DEBUG", "DATABASE CONSTRUCTOR CALLED");
        this.context = context;
    }

    /**
     * Inserts a new plan row. SQLiteDatabase.insert reports a failed insert, such as a duplicate
     * id, by returning -1 rather than throwing. The return value is ignored here, so a plan whose
     * id already exists is silently left as it was.
     */
    public void addPlan(Plan p)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(PLAN_ID, p.getId());
        values.put(PLAN_NAME, p.getName());
        values.put(PLAN_FREE_PERIOD_REFILL, p.getFreePeriodRefill());
        values.put(PLAN_STATE, p.getState());
        values.put(PLAN_MAX_RENTALS, p.getMaxRentals());
        values.put(PLAN_COST, p.getCost());
        values.put(PLAN_RENTAL_BASE_PRICE, p.getRentalBasePrice());
        values.put(PLAN_RENTAL_RATE, p.getRentalRate());
        values.put(PLAN_DURATION, p.getDuration());
        values.put(PLAN_GRACE_PERIOD, p.getGracePeriod());
        values.put(PLAN_FREE_PERIOD_REFILL_PERIOD, p.getFreePeriodRefillPeriod());
        values.put(PLAN_RENTAL_INCREMENT, p.getRentalIncrement());
        values.put(PLAN_BILL_FREQUENCY, p.getBillFrequency());
        values.put(PLAN_DESCRIPTION, p.getDescription());
        values.put(PLAN_AUTO_RENEWAL,p.isAutoRenewal());
        values.put(PLAN_FREE_PERIODS_PER_TRIP, p.getFreePeriodsPerTrip());
        values.put(PLAN_BILL_CAP, p.getBillCap());
        values.put(PLAN_EXPIRATION, p.getExpiration());
        values.put(PLAN_EMAIL_AUTH_REQUIRED, p.getEmailAuthRequiredInt());
        values.put(PLAN_ADMIN_AUTH_REQUIRED, p.getAdminAuthRequiredInt());
        // The list of valid emails is stored as a single string; buildPlanFromCursorRow later
        // splits it on commas through makeValidEmailsList.
        values.put(PLAN_VALID_EMAILS, p.getValidEmailsDBString());

        db.insert(PLAN_TABLE, null, values);
    }

    /**
     * Rewrites every column of the row whose id matches the plan's id. If no row matches, update
     * changes nothing and adds no row, so a new plan must go through addPlan.
     */
    public void updatePlan(Plan p)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(PLAN_ID, p.getId());
        values.put(PLAN_NAME, p.getName());
        values.put(PLAN_FREE_PERIOD_REFILL, p.getFreePeriodRefill());
        values.put(PLAN_STATE, p.getState());
        values.put(PLAN_MAX_RENTALS, p.getMaxRentals());
        values.put(PLAN_COST, p.getCost());
        values.put(PLAN_RENTAL_BASE_PRICE, p.getRentalBasePrice());
        values.put(PLAN_RENTAL_RATE, p.getRentalRate());
        values.put(PLAN_DURATION, p.getDuration());
        values.put(PLAN_GRACE_PERIOD, p.getGracePeriod());
        values.put(PLAN_FREE_PERIOD_REFILL_PERIOD, p.getFreePeriodRefillPeriod());
        values.put(PLAN_RENTAL_INCREMENT, p.getRentalIncrement());
        values.put(PLAN_BILL_FREQUENCY, p.getBillFrequency());
        values.put(PLAN_DESCRIPTION, p.getDescription());
        values.put(PLAN_AUTO_RENEWAL,p.isAutoRenewal());
        values.put(PLAN_FREE_PERIODS_PER_TRIP, p.getFreePeriodsPerTrip());
        values.put(PLAN_BILL_CAP, p.getBillCap());
        values.put(PLAN_EXPIRATION, p.getExpiration());
        values.put(PLAN_EMAIL_AUTH_REQUIRED, p.getEmailAuthRequiredInt());
        values.put(PLAN_ADMIN_AUTH_REQUIRED, p.getAdminAuthRequiredInt());
        values.put(PLAN_VALID_EMAILS, p.getValidEmailsDBString());

        // selectionArgs must be strings, so the int id is bound as its text; SQLite compares it
        // against the integer id column.
        db.update(PLAN_TABLE, values, PLAN_ID + "=?", new String[]{String.valueOf(p.getId())});
    }


    /**
     * Loads every plan through getPlanList and compares ids in Java, so the cost grows with the
     * size of the table. A row that fails to build comes back as a NullPlan, and its id is
     * compared like any other.
     */
    public boolean planInDatabase(Plan p)
    {
        // Stays false unless the loop returns early, so false means no stored plan has the same
        // id; an empty table also gives false.
        boolean result = false;
        int pid = p.getId();
        ArrayList<Plan> plans = this.getPlanList();
        for (Plan i : plans)
        {
            if (pid == i.getId()) { return true;}
        }
        return result;
    }

    /**
     * Inserts a new rental row; a rentalID that already exists is rejected by the primary key and
     * the failure is not reported. Use updateRentalHistoryEntry to change a stored rental.
     */
    public void addRentalHistoryEntry(RentalHistoryEntry rhe)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(RENTAL_ID, rhe.getRentalId());
        values.put(LOCK_ID, rhe.getLockId());
        values.put(TIME_OUT, rhe.getTimeCheckedOut());
        values.put(OUT_STATION_ID, rhe.getStationCheckedOutFrom());
        values.put(TIME_IN, rhe.getTimeCheckedIn());
        values.put(IN_STATION_ID, rhe.getStationCheckedInAt());
        values.put(BIKE_NUM, rhe.getBikeNum());
        values.put(AMOUNT_CHARGED, rhe.getAmountCharged());

        // insert info
        db.insert(RENTAL_HISTORY_TABLE, null, values);
    }

    /**
     * Inserts a lock keyed by its MAC; a MAC already in the table is rejected and the existing
     * bike number is kept.
     */
    public void addLock(Lock b)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(LOCK_MAC_ADDRESS, b.getMacAddress());
        values.put(LOCK_BIKE_NUMBER, b.getBikeNumber());

        db.insert(LOCK_TABLE, null, values);
    }

    /**
     * A null payment is skipped without logging or writing anything.
     */
    public void addPaymentOption(UserPayment userPayment)
    {
        if (userPayment != null)
        {
            Log.d("PAYMENT.", "PAYMENT OPTION WRITTEN TO DATABASE");
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(USER_PAYMENT_ID, userPayment.getId());
            values.put(USER_PAYMENT_CARD_LAST_4, userPayment.getLastFour());
            values.put(USER_PAYMENT_BRAND, userPayment.getBrandingString());
            values.put(USER_PAYMENT_EXP_MONTH, userPayment.getExpMonth());
            values.put(USER_PAYMENT_EXP_YEAR, userPayment.getExpYear());
            values.put(USER_PAYMENT_STRIPE_ID, userPayment.getStripeToken());
            // The phone column is written as an empty string rather than taken from the payment;
            // buildUserPaymentFromCursorRow reads it back with getInt.
            values.put(USER_PAYMENT_PHONE, "");
            values.put(USER_PAYMENT_STATUS, userPayment.getStatus());

            db.insert(USER_PAYMENT_TABLE, null, values);
        }
    }

    /**
     * Inserts one email row. Because the email is the primary key, adding an email that is already
     * stored makes insert return -1, which is ignored, so the older row and its authorization
     * values stay unchanged.
     */
    public void addEmail(UserEmail u)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(EMAIL_EMAIL, u.getEmail());
        values.put(EMAIL_AUTH_CREATED, u.getEmailAuthCreated());
        values.put(EMAIL_EMAIL_AUTHORIZED, u.isEmailAuthorizedInt());
        // The phone is not taken from the UserEmail; every row gets an empty string, and
        // buildEmailFromCursorRow never reads it back.
        values.put(EMAIL_PHONE, "");
        values.put(EMAIL_LAST_AUTHED, u.getEmailLastAuthed());
        db.insert(EMAIL_TABLE, null, values);
    }

    /**
     * Inserts a user plan keyed by its own id; a second insert with the same id is rejected, and
     * there is no update method for this table.
     */
    public void addUserPlan(UserPlan u)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USER_PLAN_ID, u.getId());
        values.put(USER_PLAN_PLAN_ID, u.getPlanId());
        values.put(USER_PLAN_FREE_PERIOD_BALANCE, u.getFreePeriodBalance());
        values.put(USER_PLAN_LAST_PERIOD_REFILL, u.getLastFreePeriodRefill());
        values.put(USER_PLAN_PLAN_SELECTED_ON, u.getPlanSelectedOn());
        values.put(USER_PLAN_PURCHASED_ON, u.getPlanPurchasedOn());
        values.put(USER_PLAN_STATUS, u.getPlanStatus());
        // The boolean is stored as 1 or 0 because buildUserPlanFromCursorRow treats only a stored
        // 1 as selected.
        values.put(USER_PLAN_SELECTED, (u.isSelected() ? 1 : 0));

        db.insert(USER_PLAN_TABLE, null, values);

    }

    /**
     * Removes every station row; the table stays, ready for addStation.
     */
    public void clearStations()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + STATIONS_TABLE);
    }

    /**
     * Removes every plan row, so getPlanList and planInDatabase see an empty table until plans are
     * added again.
     */
    public void clearPlans()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_PLANS);
    }

    /**
     * Removes every user plan row.
     */
    public void clearUserPlans()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_USER_PLANS);
    }

    /**
     * Removes every stored payment option.
     */
    public void clearUserPayments()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_USER_PAYMENTS);
    }

    /**
     * Removes every stored email row, after which any email can be inserted again without a key
     * conflict.
     */
    public void clearEmails()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_EMAILS);
    }

    /**
     * Removes all rentals, both active and completed, since the delete has no WHERE clause.
     */
    public void clearRentalHistory()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DELETE_RENTALS);
    }

    /**
     * Removes every lock row, after which getLock finds nothing and returns a NullLock.
     */
    public void clearLocks()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + LOCK_TABLE );
    }



    /**
     * Inserts a station row; a station id that already exists is rejected, and updateStation must
     * be used to refresh it.
     */
    public void addStation(Station s)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(STATION_ID, s.getId());
        values.put(STATION_NAME, s.getName());
        values.put(STATION_CAPACITY, s.getCapacity());
        values.put(STATION_LOCKS_AVAILABLE, s.getNumberLocks());
        values.put(STATION_LATITUDE, s.getLat());
        values.put(STATION_LONGITUDE, s.getLon());

        db.insert(STATIONS_TABLE, null, values);
    }

    /**
     * Rewrites the row whose id matches the station's id; if none matches, nothing is written or
     * added.
     */
    public void updateStation(Station s)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The id is written with the same value that the WHERE clause matches, so the key of the
        // row does not change.
        values.put(STATION_ID, s.getId());
        values.put(STATION_NAME, s.getName());
        values.put(STATION_CAPACITY, s.getCapacity());
        values.put(STATION_LOCKS_AVAILABLE, s.getNumberLocks());
        values.put(STATION_LATITUDE, s.getLat());
        values.put(STATION_LONGITUDE, s.getLon());

        db.update(STATIONS_TABLE, values, STATION_ID+"=?", new String[]{String.valueOf(s.getId())});
    }

    /**
     * Rewrites every column of the rental with the same rentalID. This is how a rental moves
     * between lists: stored with a timeIn of -1, it appears in getActiveRentals; after an update
     * with timeIn 1500, it appears in getRentalHistory instead.
     */
    public void updateRentalHistoryEntry(RentalHistoryEntry rhe)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(RENTAL_ID, rhe.getRentalId());
        values.put(LOCK_ID, rhe.getLockId());
        values.put(TIME_OUT, rhe.getTimeCheckedOut());
        values.put(OUT_STATION_ID, rhe.getStationCheckedOutFrom());
        values.put(TIME_IN, rhe.getTimeCheckedIn());
        values.put(IN_STATION_ID, rhe.getStationCheckedInAt());
        values.put(BIKE_NUM, rhe.getBikeNum());
        values.put(AMOUNT_CHARGED, rhe.getAmountCharged());

        // update info
        db.update(RENTAL_HISTORY_TABLE, values, RENTAL_ID+"=?", new String[]{String.valueOf(rhe.getRentalId())});
    }

    /**
     * Finds the row by MAC and rewrites its bike number; since the MAC is both the key and the
     * match value, it stays the same.
     */
    public void updateLock(Lock b)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(LOCK_MAC_ADDRESS, b.getMacAddress());
        values.put(LOCK_BIKE_NUMBER, b.getBikeNumber());

        db.update(LOCK_TABLE, values, LOCK_MAC_ADDRESS +"=?", new String[]{String.valueOf(b.getMacAddress())});
    }


    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, inside its own
     * transaction. The tables have no foreign keys between them, so the order of creation does not
     * matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(RENTAL_HISTORY_TABLE_CREATE);
        db.execSQL(LOCK_TABLE_CREATE);
        db.execSQL(STATION_TABLE_CREATE);
        db.execSQL(PLAN_TABLE_CREATE);
        db.execSQL(EMAIL_TABLE_CREATE);
        db.execSQL(USER_PAYMENT_TABLE_CREATE);
        db.execSQL(USER_PLAN_TABLE_CREATE);

        Log.d("DEBUG","DATABASE CREATED SUCCESSFULLY");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION. The same
     * ALTER statement runs whatever the old version was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < newVersion)
        {
            String DATABASE_ALTER_USER_PLANS = "ALTER TABLE " + USER_PLAN_TABLE + " ADD COLUMN " + USER_PLAN_SELECTED + " INTEGER DEFAULT 0";
            db.execSQL(DATABASE_ALTER_USER_PLANS);
        }

    }

    /**
     * Returns every lock row in whatever order SQLite yields, since the query has no ORDER BY. A
     * row that cannot be read still adds an entry, as a NullLock.
     */
    public ArrayList<Lock> getLockList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Lock> lockList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + LOCK_TABLE;


        Cursor cursor = db.rawQuery(selectQuery, null);
        Lock lock;
        while (cursor.moveToNext())
        {
            lock = this.buildLockFromCursorRow(cursor);
            lockList.add(lock);
        }



        cursor.close();

        return lockList;
    }

    /**
     * Returns every plan row, unordered; rows that fail to build are included as NullPlan objects.
     */
    public ArrayList<Plan> getPlanList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Plan> planList = new ArrayList<>();
        Plan plan;
        String selectQuery = "SELECT * FROM " + PLAN_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
           plan = this.buildPlanFromCursorRow(cursor);
           planList.add(plan);
        }
        cursor.close();

        return planList;
    }

    /**
     * Loads all plans and filters in Java, keeping only those whose state is 1; a plan with state
     * 0 or 2 is left out.
     */
    public ArrayList<Plan> getActivePlanList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Plan> planList = new ArrayList<>();
        Plan plan;
        String selectQuery = "SELECT * FROM " + PLAN_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
            plan = this.buildPlanFromCursorRow(cursor);
            if (plan.getState() == 1) { planList.add(plan);}
        }
        cursor.close();

        return planList;
    }

    /**
     * buildEmailFromCursorRow returns null when a row cannot be read, so the list can contain null
     * entries; callers must check each element.
     */
    public ArrayList<UserEmail> getEmailList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<UserEmail> emailList = new ArrayList<>();
        UserEmail email;
        String selectQuery = "SELECT * FROM " + EMAIL_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
            email = this.buildEmailFromCursorRow(cursor);
            emailList.add(email);
        }
        cursor.close();

        return emailList;
    }

    /**
     * As with emails, a row the builder cannot read adds a null entry to the returned list.
     */
    public ArrayList<UserPlan> getUserPlanList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<UserPlan> planList = new ArrayList<>();
        UserPlan plan;
        String selectQuery = "SELECT * FROM " + USER_PLAN_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
            plan = this.buildUserPlanFromCursorRow(cursor);
            planList.add(plan);
        }
        cursor.close();

        return planList;
    }

    /**
     * A row that fails to build is logged and added as null, so the list size always equals the
     * row count but entries may be null.
     */
    public ArrayList<UserPayment> getPaymentList()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<UserPayment> userPaymentList = new ArrayList<>();
        UserPayment userPayment;
        String selectQuery = "SELECT * FROM " + USER_PAYMENT_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext())
        {
            userPayment = this.buildUserPaymentFromCursorRow(cursor);
            userPaymentList.add(userPayment);
        }
        cursor.close();

        return userPaymentList;
    }

    /**
     * Returns the rentals whose timeIn is not -1, the complement of getActiveRentals. The two
     * lists together cover every row except those whose timeIn is NULL, since a NULL comparison
     * matches neither query.
     */
    public ArrayList<RentalHistoryEntry> getRentalHistory()
    {
        final ArrayList<RentalHistoryEntry> rhList = new ArrayList<>();
        final SQLiteDatabase db = this.getWritableDatabase();

        String selection = "timeIn!=?"; // all completed rentals with valid check-in date
        // The bind value is the text "-1". timeIn was declared LONG, which gives it numeric
        // affinity, so SQLite converts the text before comparing and it matches a stored integer
        // -1.
        String[] selectionArgs = { String.valueOf( -1 ) };

        Cursor c = db.query
                ( RENTAL_HISTORY_TABLE,
                        new String[]
                                { RENTAL_ID,
                                  LOCK_ID,
                                  TIME_OUT,
                                  OUT_STATION_ID,
                                  TIME_IN,
                                  IN_STATION_ID,
                                  BIKE_NUM,
                                  AMOUNT_CHARGED },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

        while (c.moveToNext())
        {
            rhList.add( this.buildRentalHistoryEntryFromCursorRow( c ) );
        }

        c.close();

        return rhList;
    }

    /**
     * Returns every station row, each built with this helper's context; unreadable rows become
     * NullStation entries.
     */
    public ArrayList<Station> getStations()
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ArrayList<Station> stations = new ArrayList<>();
        Station station;
        String selectQuery = "SELECT * FROM " + STATIONS_TABLE;
        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext())
        {
            station = this.buildStationFromCursorRow( c );
            stations.add(station);
        }
        c.close();

        return stations;
    }

    /**
     * Looks up one rental by id. When no row matches, the result is not null but a
     * NullRentalHistoryEntry, produced by the builder, as traced below.
     */
    public RentalHistoryEntry getRentalHistoryEntry( String rentalId )
    {
        RentalHistoryEntry rhe;

        final SQLiteDatabase db = this.getWritableDatabase();

        String selection = RENTAL_ID+"=?";
        String[] selectionArgs = { String.valueOf( rentalId ) };

        Cursor c = db.query
                ( RENTAL_HISTORY_TABLE,
                        new String[]
                                { RENTAL_ID,
                                  LOCK_ID,
                                  TIME_OUT,
                                  OUT_STATION_ID,
                                  TIME_IN,
                                  IN_STATION_ID,
                                  BIKE_NUM,
                                  AMOUNT_CHARGED },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

        if( c != null )
        {
            // If no row has this id, moveToFirst returns false and leaves the cursor before the
            // first row. The builder's first getString then throws, and the builder turns that
            // into a NullRentalHistoryEntry.
            c.moveToFirst();
            rhe = this.buildRentalHistoryEntryFromCursorRow( c );
            c.close();
        }
        else
        {
            c.close();
            rhe = new NullRentalHistoryEntry();
        }

        return rhe;
    }

    /**
     * Rentals still out share the timeIn value -1; the same text-to-number conversion as in
     * getRentalHistory lets "-1" match them.
     */
    public ArrayList<RentalHistoryEntry> getActiveRentals()
    {
        final ArrayList<RentalHistoryEntry> rhList = new ArrayList<>();
        final SQLiteDatabase db = this.getWritableDatabase();

        String selection = "timeIn=?"; // all active rentals, marked by a timeIn of -1
        String[] selectionArgs = { String.valueOf( -1 ) };


        Cursor c = db.query
                ( RENTAL_HISTORY_TABLE,
                        new String[]
                                { RENTAL_ID,
                                        LOCK_ID,
                                        TIME_OUT,
                                        OUT_STATION_ID,
                                        TIME_IN,
                                        IN_STATION_ID,
                                        BIKE_NUM,
                                        AMOUNT_CHARGED },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

        while (c.moveToNext())
        {
            rhList.add( this.buildRentalHistoryEntryFromCursorRow( c ) );
        }

        c.close();

        return rhList;
    }

    /**
     * Looks up one station by id. With no match, the cursor stays before the first row and the
     * builder's getInt throws, so a NullStation is returned.
     */
    public Station getStation( final int stationId )
    {
        final SQLiteDatabase db = this.getWritableDatabase();


        String selection = STATION_ID+"=?";
        String[] selectionArgs = { String.valueOf(stationId) };

        Cursor c = db.query
                ( STATIONS_TABLE,
                        new String[]
                                { STATION_ID,
                                        STATION_NAME,
                                        STATION_CAPACITY,
                                        STATION_LOCKS_AVAILABLE,
                                        STATION_LATITUDE,
                                        STATION_LONGITUDE },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

        if (c!=null)
        {
            c.moveToFirst();
        }

        // Building happens outside the check, so an empty cursor still goes through the builder
        // and comes back as a NullStation.
        Station station = this.buildStationFromCursorRow( c );
        c.close();
        return station;
    }

    /**
     * Looks up one lock by MAC. The match is exact text comparison, so the caller's MAC must use
     * the same letter case and separators as the stored one; an unknown MAC gives a NullLock.
     */
    public Lock getLock( final String macAddress)
    {
        Lock lock;
        Log.d("RENT", "GET LOCK - MAC: " + macAddress);
        final SQLiteDatabase db = this.getWritableDatabase();

        String mac = macAddress.replace(":", ":");

        String selection = LOCK_MAC_ADDRESS +"=?";
        String[] selectionArgs = { String.valueOf(mac) };

        Cursor c = db.query
                ( LOCK_TABLE,
                        new String[]
                                {   LOCK_MAC_ADDRESS,
                                        LOCK_BIKE_NUMBER },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );
        Log.d("RENT", "MAC STRING VALUE OF: " + mac);

        if (c!=null)
        {
            c.moveToFirst();
        }

        // As in getStation, an empty result leaves the cursor before the first row, and the
        // builder's exception path returns a NullLock.
        lock = this.buildLockFromCursorRow(c);
        c.close();

        Log.d("RENT", "LOCK BUILT FROM DB: NUMBER == " + lock.getBikeNumber() +" // MAC == " + lock.getMacAddress() );

        return lock;
    }

    /**
     * Reads one row at the cursor's current position. Columns are found by name, so the order of
     * the projection does not matter. A missing column gives index -1 and a throwing read. Any
     * exception yields a NullRentalHistoryEntry, so a caller never sees a partly filled entry.
     */
    private RentalHistoryEntry buildRentalHistoryEntryFromCursorRow( Cursor cursor )
    {
        String rentalId;
        String lockId;
        long timeOut;
        int outStationId;
        long timeIn;
        int inStationId;
        int bikeNum;
        double amountCharged;

        try
        {
            rentalId = cursor.getString( cursor.getColumnIndex( RENTAL_ID ) );
            lockId = cursor.getString( cursor.getColumnIndex( LOCK_ID ) );
            timeOut = cursor.getLong( cursor.getColumnIndex( TIME_OUT ) );
            outStationId = cursor.getInt( cursor.getColumnIndex( OUT_STATION_ID ) );
            timeIn = cursor.getLong( cursor.getColumnIndex( TIME_IN ) );
            inStationId = cursor.getInt( cursor.getColumnIndex( IN_STATION_ID ) );
            bikeNum = cursor.getInt( cursor.getColumnIndex( BIKE_NUM ) );
            amountCharged = cursor.getDouble( cursor.getColumnIndex( AMOUNT_CHARGED ) );
        }
        catch ( Exception e )
        {
            return new NullRentalHistoryEntry();
        }

        // The constructor takes amountCharged before bikeNum, the reverse of the order the values
        // are read above.
        return new RentalHistoryEntry( rentalId, lockId, timeOut, outStationId, timeIn, inStationId, amountCharged, bikeNum );
    }

    /**
     * Builds a Station from the current row, passing this helper's context. Any failure to read,
     * including a cursor with no current row, returns a NullStation.
     */
    private Station buildStationFromCursorRow( Cursor cursor)
    {
        Station station;
        try
        {
            int id = cursor.getInt(cursor.getColumnIndex( STATION_ID ));

            String name = cursor.getString(cursor.getColumnIndex( STATION_NAME ));
            int capacity = cursor.getInt(cursor.getColumnIndex( STATION_CAPACITY ));
            int availableLocks = cursor.getInt(cursor.getColumnIndex( STATION_LOCKS_AVAILABLE ));
            double lat = cursor.getDouble(cursor.getColumnIndex( STATION_LATITUDE ));
            double lon = cursor.getDouble(cursor.getColumnIndex( STATION_LONGITUDE ));
            station = new Station( id, capacity, lat, lon, name, availableLocks, this.context );
        }
        catch ( Exception e )
        {
            station = new NullStation();
        }

        return station;
    }

    /**
     * Builds a Lock from the MAC and bike number at the current row. On any exception it prints
     * the stack and logs the error before returning a NullLock, so callers never get null from
     * this method.
     */
    private Lock buildLockFromCursorRow( Cursor cursor)
    {
        Lock lock;
        try
        {
            String mac = cursor.getString(cursor.getColumnIndex( LOCK_MAC_ADDRESS ));

            Log.d("RENT", "CURSOR: " + mac);

            int num = cursor.getInt(cursor.getColumnIndex( LOCK_BIKE_NUMBER ));
            Log.d("RENT", "CURSOR: " + num);

            lock = new Lock(mac, num);
        }
        catch ( Exception e )
        {
            Thread.dumpStack();

            Log.d("RENT", "CURSOR ERROR! " + e.toString());


            lock = new NullLock();
        }

        return lock;

    }

    /**
     * Unlike most other builders, a failure here returns null rather than a placeholder object;
     * the stack is printed but nothing is logged.
     */
    private UserEmail buildEmailFromCursorRow(Cursor cursor)
    {
        UserEmail email = null;
        try
        {
            int authorizedInt = cursor.getInt(cursor.getColumnIndex( EMAIL_EMAIL_AUTHORIZED ));
            boolean isAuthorized = false;
            // Any nonzero stored value counts as authorized. For example, 1 and 2 both give true,
            // and only 0 gives false.
            if (authorizedInt != 0) { isAuthorized = true;}
            String emailEmail = cursor.getString(cursor.getColumnIndex( EMAIL_EMAIL ));
            String emailLastAuthed = cursor.getString(cursor.getColumnIndex( EMAIL_LAST_AUTHED ));
            String emailAuthCreated = cursor.getString(cursor.getColumnIndex( EMAIL_AUTH_CREATED ));

            email = new UserEmail(isAuthorized, emailEmail, emailLastAuthed, emailAuthCreated);
        }
        catch (Exception e)
        {
            Thread.dumpStack();
        }

        return email;
    }

    /**
     * Returns null when the row cannot be read. The id passed to UserPlan is the row's own id,
     * while userPlanId holds the plan it refers to.
     */
    private UserPlan buildUserPlanFromCursorRow(Cursor cursor)
    {
        UserPlan plan = null;
        try
        {
            String userPlanPlanSelectedOn = cursor.getString(cursor.getColumnIndex( USER_PLAN_PLAN_SELECTED_ON ));
            String userPlanPurchasedOn = cursor.getString(cursor.getColumnIndex( USER_PLAN_PURCHASED_ON ));
            int userPlanId = cursor.getInt(cursor.getColumnIndex( USER_PLAN_PLAN_ID ));
            int userPlanStatus = cursor.getInt(cursor.getColumnIndex( USER_PLAN_STATUS ));
            int id = cursor.getInt(cursor.getColumnIndex( USER_PLAN_ID ));
            int periodBalance = cursor.getInt(cursor.getColumnIndex( USER_PLAN_FREE_PERIOD_BALANCE ));
            String periodRefill = cursor.getString(cursor.getColumnIndex( USER_PLAN_LAST_PERIOD_REFILL ));
            int isSelected = cursor.getInt(cursor.getColumnIndex( USER_PLAN_SELECTED));


            // Only a stored 1 counts as selected, so a stored 2 would read back as false. This
            // differs from the nonzero test used for emails and plan authorization flags.
            plan = new UserPlan(userPlanPlanSelectedOn, userPlanId, userPlanStatus, userPlanPurchasedOn, id, periodBalance, periodRefill, (isSelected == 1));
        }
        catch (Exception e)
        {
            Thread.dumpStack();
        }

        return plan;
    }

    /**
     * Builds a UserPayment from the current row. On failure it prints the stack, logs the
     * exception and returns null.
     */
    private UserPayment buildUserPaymentFromCursorRow(Cursor cursor)
    {
        UserPayment userPayment = null;
        try
        {
            int id = cursor.getInt(cursor.getColumnIndex( USER_PAYMENT_ID ));
            String stripeId = cursor.getString(cursor.getColumnIndex( USER_PAYMENT_STRIPE_ID ));
            String brand = cursor.getString(cursor.getColumnIndex( USER_PAYMENT_BRAND ));
            int lastFour = cursor.getInt(cursor.getColumnIndex( USER_PAYMENT_CARD_LAST_4 ));
            int expMonth = cursor.getInt(cursor.getColumnIndex( USER_PAYMENT_EXP_MONTH ));
            int expYear = cursor.getInt(cursor.getColumnIndex( USER_PAYMENT_EXP_YEAR ));
            long phone = cursor.getInt(cursor.getColumnIndex( USER_PAYMENT_PHONE ));
            int status = cursor.getInt(cursor.getColumnIndex( USER_PAYMENT_STATUS ));

            userPayment = new UserPayment(id, stripeId, lastFour, expMonth, expYear, brand, phone, status);
        }
        catch ( Exception e )
        {
            Thread.dumpStack();

            Log.d("RENT", "CURSOR ERROR! " + e.toString());

        }

        return userPayment;
    }

    /**
     * Reads every plan column except initialFreePeriod and builds a Plan. Any exception, including
     * one from parsing the valid-email list, returns a NullPlan after printing and logging the
     * error.
     */
    private Plan buildPlanFromCursorRow(Cursor cursor)
    {
        Plan p;
        try
        {
            int id = cursor.getInt(cursor.getColumnIndex( PLAN_ID ));
            int freePeriodsRefill = cursor.getInt(cursor.getColumnIndex( PLAN_FREE_PERIOD_REFILL ));
            int state = cursor.getInt(cursor.getColumnIndex( PLAN_STATE ));
            int maxRentals = cursor.getInt(cursor.getColumnIndex( PLAN_MAX_RENTALS ));
            int cost = cursor.getInt(cursor.getColumnIndex( PLAN_COST ));
            int baseRent = cursor.getInt(cursor.getColumnIndex( PLAN_RENTAL_BASE_PRICE ));
            int rantalRate = cursor.getInt(cursor.getColumnIndex( PLAN_RENTAL_RATE ));
            String duration = cursor.getString(cursor.getColumnIndex( PLAN_DURATION ));
            long gracePeriod = cursor.getLong(cursor.getColumnIndex( PLAN_GRACE_PERIOD ));
            String refillPeriod = cursor.getString(cursor.getColumnIndex( PLAN_FREE_PERIOD_REFILL_PERIOD ));
            long rFrequency = cursor.getLong(cursor.getColumnIndex( PLAN_RENTAL_INCREMENT ));
            String billFreq = cursor.getString(cursor.getColumnIndex( PLAN_BILL_FREQUENCY ));
            String desc = cursor.getString(cursor.getColumnIndex( PLAN_DESCRIPTION ));
            String name = cursor.getString(cursor.getColumnIndex( PLAN_NAME ));
            int arenewal = cursor.getInt(cursor.getColumnIndex( PLAN_AUTO_RENEWAL ));
            int freePeriodsTrip = cursor.getInt(cursor.getColumnIndex( PLAN_FREE_PERIODS_PER_TRIP ));
            long billCap = cursor.getLong(cursor.getColumnIndex( PLAN_BILL_CAP ));
            String exp = cursor.getString(cursor.getColumnIndex( PLAN_EXPIRATION ));

            int adminAuth = cursor.getInt(cursor.getColumnIndex( PLAN_ADMIN_AUTH_REQUIRED ));
            boolean adminAuthRequired = false;
            // A nonzero stored value means admin authorization is required; 0 means it is not.
            if (adminAuth != 0) {adminAuthRequired = true;}

            int emailAuth = cursor.getInt(cursor.getColumnIndex( PLAN_EMAIL_AUTH_REQUIRED ));
            boolean emailAuthRequired = false;
            // Same rule as the admin flag: nonzero gives true and 0 gives false.
            if (emailAuth != 0) { emailAuthRequired = true;}


            String validEmails = cursor.getString(cursor.getColumnIndex( PLAN_VALID_EMAILS ));
            // If this column is NULL, getString returns null and the split inside
            // makeValidEmailsList throws a NullPointerException. The catch below then turns the
            // whole row into a NullPlan.
            ArrayList<String> emailslist = this.makeValidEmailsList(validEmails);
            p = new Plan(id, freePeriodsRefill, state, maxRentals, cost, baseRent, rantalRate, duration,  gracePeriod, refillPeriod,  rFrequency,  billFreq, desc, name, arenewal, freePeriodsTrip, billCap, exp, emailAuthRequired, adminAuthRequired, emailslist);
        }
        catch ( Exception e )
        {
            Thread.dumpStack();

            Log.d("RENT", "CURSOR ERROR! " + e.toString());

            p = new NullPlan();
        }


        return p;
    }

    /**
     * Splits the stored comma-separated string into a list, keeping entries as written, without
     * trimming spaces. For example, "a,b" gives [a, b], and "a, b" gives [a, " b"] with the
     * leading space kept. An empty string gives a one-element list holding "", because split
     * returns the input when nothing matches. Trailing empty pieces, as in "a,b,", are dropped by
     * String.split. A null argument throws.
     */
    private ArrayList<String> makeValidEmailsList(String dBString)
    {
        String[] emails = dBString.split(",");
        ArrayList<String> validEmails = new ArrayList<>();

        for (int i = 0; i < emails.length; i++)
        {
            validEmails.add(emails[i]);
        }

        return validEmails;
    }
}
