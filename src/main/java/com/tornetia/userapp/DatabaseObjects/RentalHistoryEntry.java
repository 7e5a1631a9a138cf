/*
 * Records one rental: its lock, its bike, the checkout and check-in times and stations, and the
 * charge. The duration is derived once, at construction. RentalHistoryComparator sorts entries by
 * check-in time, and an id of "-1" marks the NullRentalHistoryEntry placeholder.
 */
package com.tornetia.userapp.DatabaseObjects;

import java.util.Comparator;

public class RentalHistoryEntry {

    private String rentalId;
    private String lockId;
    private long timeCheckedOut;
    private int stationCheckedOutFrom;
    private long timeCheckedIn;
    private int stationCheckedInAt;
    private double amountCharged;
    private int bikeNum;
    private long rentalDuration;

    /**
     * Sorts by timeCheckedIn ascending, so an entry still out, holding -1, comes before finished
     * ones, for example -1, 500, 900.
     */
    public static Comparator<RentalHistoryEntry> RentalHistoryComparator = new Comparator<RentalHistoryEntry>() {
        public int compare(RentalHistoryEntry rh1, RentalHistoryEntry rh2) {
            return Long.compare(rh1.timeCheckedIn, rh2.timeCheckedIn);
        }
    };

    public RentalHistoryEntry(String RentalId, String LockId, long timeCheckedOut, int stationCheckedOutFrom, long timeCheckedIn, int stationCheckedInAt, double amountCharged, int bikeNum) {
        this.rentalId = RentalId;
        this.lockId = LockId;
        this.timeCheckedOut = timeCheckedOut;
        this.stationCheckedOutFrom = stationCheckedOutFrom;
        this.timeCheckedIn = timeCheckedIn;
        this.stationCheckedInAt = stationCheckedInAt;
        this.amountCharged = amountCharged;
        this.bikeNum = bikeNum;

        // A check-in time of -1 means the bike is not checked in, so the duration is 0 rather than
        // a negative difference. Otherwise the duration is the plain difference, so out at 1000
        // and in at 4600 gives 3600, in the same unit as the times.
        if (timeCheckedIn == -1) {
            this.rentalDuration = 0;
        }
        else {
            this.rentalDuration = timeCheckedIn - timeCheckedOut;
        }
    }


    public long getTimeCheckedOut() {
        return timeCheckedOut;
    }

    public int getStationCheckedOutFrom() {
        return stationCheckedOutFrom;
    }

    public long getTimeCheckedIn() {
        return timeCheckedIn;
    }

    public int getStationCheckedInAt() {
        return stationCheckedInAt;
    }

    public double getAmountCharged() {
        return amountCharged;
    }

    public long getRentalDuration() {
        return rentalDuration;
    }

    public String getRentalId() {return rentalId; }

    public String getLockId() {
        return lockId;
    }

    public int getBikeNum() {
        return bikeNum;
    }

    public boolean isRentalHistoryNull(){
        // A null id counts as the placeholder, as does an id of "-1".
        return (rentalId == null ? true : rentalId.equalsIgnoreCase("-1"));
    }

    public void setAmountCharged(double amountCharged) { this.amountCharged = amountCharged; }

    /**
     * Does not recompute rentalDuration, which keeps the value the constructor set.
     */
    public void setTimeCheckedIn(long timeCheckedIn) { this.timeCheckedIn = timeCheckedIn; }

    public void setStationCheckedInAt(int stationCheckedInAt) { this.stationCheckedInAt = stationCheckedInAt; }
}
