/*
 * Placeholder station with id -1, which isNullStation reports as true; it is built without a
 * Context.
 */
package com.tornetia.userapp.DatabaseObjects;

public class NullStation extends Station {
    public NullStation() {
        super(-1, 0, 0, 0, "", 0, null);
    }
}
