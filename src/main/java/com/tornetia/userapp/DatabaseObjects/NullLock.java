/*
 * Placeholder lock with an empty MAC and bike number -1, which isLockNull reports as true.
 */
package com.tornetia.userapp.DatabaseObjects;

public class NullLock extends Lock{


    public NullLock() {
        super("", -1);
    }
}
