/*
 * Carries one plan's pricing, rental limits, billing settings and email-authorization settings. A
 * plan is either built through its constructor or rebuilt from an Android Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must write and read the fields in exactly the same
 * order and types, and that order differs from the constructor's parameter order. addToDatabase
 * stores a plan through DatabaseManager, while the Int and DBString getters turn the booleans and
 * the email list into int and comma-joined string forms.
 */
package com.tornetia.userapp.DatabaseObjects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.tornetia.userapp.DatabaseManager;

import java.util.ArrayList;

public class Plan implements Parcelable {

    private int id;
    private int freePeriodRefill;
    private int state;
    private int maxRentals;
    private int cost;
    private int rentalBasePrice;
    private int rentalRate;
    private int freePeriodsPerTrip;
    private String duration;
    private long gracePeriod;
    private String freePeriodRefillPeriod;
    private long rentalIncrement;
    private String billFrequency;
    private String description;
    private String name;
    private long billCap;
    private int autoRenewal;
    private String expiration;
    /**
     * No constructor parameter or setter assigns this field; the Parcel constructor copies
     * whatever value was written.
     */
    private String longDescription;

    private boolean emailAuthRequired;
    private boolean adminAuthRequired;
    /**
     * Stored by reference exactly as passed, and may be null, as NullPlan passes.
     */
    private ArrayList<String> validEmails;


    /**
     * A new field must be added separately here, in writeToParcel and in the Parcel constructor,
     * because the parameter order does not follow the parcel order.
     */
    public Plan(int id, int freePeriodRefill, int state, int maxRentals, int cost,
                int rentalBasePrice, int rentalRate, String duration, long gracePeriod,
                String freePeriodRefillPeriod, long rentalIncrement, String billFrequency,
                String description, String name, int autoRenewal, int freePeriodsPerTrip,
                long billCap, String expiration, boolean emailAuthRequired, boolean adminAuthRequired,
                ArrayList<String> validEmails) {
        this.id = id;
        this.freePeriodRefill = freePeriodRefill;
        this.state = state;
        this.maxRentals = maxRentals;
        this.cost = cost;
        this.rentalBasePrice = rentalBasePrice;
        this.rentalRate = rentalRate;
        this.duration = duration;
        this.gracePeriod = gracePeriod;
        this.freePeriodRefillPeriod = freePeriodRefillPeriod;
        this.rentalIncrement = rentalIncrement;
        this.billFrequency = billFrequency;
        this.description = description;
        this.name = name;
        this.autoRenewal = autoRenewal;
        this.freePeriodsPerTrip = freePeriodsPerTrip;
        this.billCap = billCap;
        this.expiration = expiration;
        this.emailAuthRequired = emailAuthRequired;
        this.adminAuthRequired = adminAuthRequired;
        this.validEmails = validEmails;
    }

    public int getId() {
        return id;
    }

    public int getFreePeriodRefill() {
        return freePeriodRefill;
    }

    public int getState() {
        return state;
    }

    public int getMaxRentals() {
        return maxRentals;
    }

    public int getCost() {
        return cost;
    }

    public int getRentalBasePrice() {
        return rentalBasePrice;
    }

    public int getRentalRate() {
        return rentalRate;
    }

    public String getDuration() {
        return duration;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    public String getFreePeriodRefillPeriod() {
        return freePeriodRefillPeriod;
    }

    public String getLongDescription() { return longDescription; }

    public long getRentalIncrement() {
        return rentalIncrement;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getFreePeriodsPerTrip() {
        return freePeriodsPerTrip;
    }

    public String getBillFrequency() {
        return billFrequency;
    }

    public long getBillCap() {
        return billCap;
    }

    /**
     * Returns the stored int unchanged rather than a boolean.
     */
    public int isAutoRenewal() {
        return autoRenewal;
    }

    public String getExpiration() {
        return expiration;
    }

    /**
     * Returns the same field as isEmailAuthRequired.
     */
    public boolean requiresSpecificEmail(){
        return emailAuthRequired;
    }

    /**
     * Returns the plan's own list rather than a copy, so changes a caller makes to it show up in
     * this plan.
     */
    public ArrayList<String> getValidEmails(){
        return this.validEmails;
    }

    /**
     * Opens a new DatabaseManager on each call. It updates the plan when planInDatabase reports it
     * present, and otherwise inserts it.
     */
    public static void addToDatabase(Plan plan, Context context){
        DatabaseManager dbManager = new DatabaseManager(context);

        if (dbManager.planInDatabase(plan)){
            dbManager.updatePlan(plan);
        }
        else {
            dbManager.addPlan(plan);
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them: eight ints, duration, three longs,
     * six strings, autoRenewal, then the admin and email flags as bytes, then the email list. Any
     * mismatch shifts every later read.
     */
    protected Plan(Parcel in) {
        id = in.readInt();
        freePeriodRefill = in.readInt();
        state = in.readInt();
        maxRentals = in.readInt();
        cost = in.readInt();
        rentalBasePrice = in.readInt();
        rentalRate = in.readInt();
        freePeriodsPerTrip = in.readInt();
        duration = in.readString();
        gracePeriod = in.readLong();
        rentalIncrement = in.readLong();
        billCap = in.readLong();
        description = in.readString();
        name = in.readString();
        freePeriodRefillPeriod = in.readString();
        billFrequency = in.readString();
        expiration = in.readString();
        longDescription = in.readString();
        autoRenewal = in.readInt();

        // Here and in writeToParcel the admin flag comes before the email flag, the reverse of the
        // constructor's order. Any nonzero byte reads as true.
        adminAuthRequired = in.readByte() != 0;

        emailAuthRequired = in.readByte() != 0;
        validEmails = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the plan holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(freePeriodRefill);
        dest.writeInt(state);
        dest.writeInt(maxRentals);
        dest.writeInt(cost);
        dest.writeInt(rentalBasePrice);
        dest.writeInt(rentalRate);
        dest.writeInt(freePeriodsPerTrip);
        dest.writeString(duration);
        dest.writeLong(gracePeriod);
        dest.writeLong(rentalIncrement);
        dest.writeLong(billCap);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeString(freePeriodRefillPeriod);
        dest.writeString(billFrequency);
        dest.writeString(expiration);
        dest.writeString(longDescription);
        dest.writeInt(autoRenewal);
        dest.writeByte((byte) (adminAuthRequired ? 1 : 0));
        dest.writeByte((byte) (emailAuthRequired ? 1 : 0));

        dest.writeStringList(validEmails);
    }

    /**
     * Maps the flag to 1 for true and 0 for false.
     */
    public int getEmailAuthRequiredInt() {
        return (emailAuthRequired ? 1 : 0);
    }

    public int getAdminAuthRequiredInt() {
        return (adminAuthRequired ? 1 : 0);
    }

    /**
     * Appends each email followed by a comma, so ["a", "b"] gives "a,b," with a trailing comma,
     * and an empty list gives an empty string. The loop needs validEmails to be non-null.
     */
    public String getValidEmailsDBString() {
        String returnString = "";
        for (String email : validEmails){
            returnString += email + ",";
        }
        return returnString;
    }

    public boolean isEmailAuthRequired() {
        return emailAuthRequired;
    }

    public boolean isAdminAuthRequired() {
        return adminAuthRequired;
    }

    /**
     * Android uses this to rebuild a Plan from a parcel; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };
}
