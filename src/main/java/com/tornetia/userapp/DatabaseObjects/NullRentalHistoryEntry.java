/*
 * Placeholder entry with rental id "-1", which isRentalHistoryNull reports as true; its duration
 * works out to 0.
 */
package com.tornetia.userapp.DatabaseObjects;

public class NullRentalHistoryEntry extends RentalHistoryEntry {
    public NullRentalHistoryEntry() {
        super("-1", "", 0, 0, 0, 0, 0.0, 0);
    }
}
