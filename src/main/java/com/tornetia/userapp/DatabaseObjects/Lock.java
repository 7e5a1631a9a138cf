/*
 * Holds a lock's MAC address and bike number; a bike number of -1 marks the placeholder built by
 * NullLock.
 */
package com.tornetia.userapp.DatabaseObjects;

public class Lock {

    private String macAddress;
    private int bikeNumber;

    public Lock(String macAddress, int bikeNumber) {
        this.macAddress = macAddress;
        this.bikeNumber = bikeNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getBikeNumber() {
        return bikeNumber;
    }

    public boolean isLockNull(){
        return (bikeNumber==-1);
    }

}
