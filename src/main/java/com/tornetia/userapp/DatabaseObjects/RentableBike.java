/*
 * Holds one bike seen during a scan: its MAC, duration text, signal strength, scan cycle, bike
 * number and voltage. Setters let each value be replaced after construction. Sorting compares the
 * bike number only.
 */
package com.tornetia.userapp.DatabaseObjects;

public class RentableBike implements Comparable<RentableBike> {
    private String mac, duration;
    private int rssi;
    private int scanCycle;
    private short bikeNum;
    private short voltage;

    public RentableBike(String mac, String duration, int rssi, int scanCycle, short bikeNum, short voltage) {
        this.mac = mac;
        this.duration = duration;
        this.rssi = rssi;
        this.scanCycle = scanCycle;
        this.bikeNum = bikeNum;
        this.voltage = voltage;
    }

    /**
     * Takes a boxed Short, so passing null throws NullPointerException when it is unboxed into the
     * short field.
     */
    public void setVoltage(Short voltage) {
        this.voltage = voltage;
    }
    public Short getVoltage(){ return this.voltage;}
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getScanCycle() {
        return scanCycle;
    }

    public void setScanCycle(int scanCycle) {
        this.scanCycle = scanCycle;
    }

    public short getBikeNum() {
        return bikeNum;
    }

    public void setBikeNum(short bikeNum) {
        this.bikeNum = bikeNum;
    }

    @Override
    public int compareTo(RentableBike another) {
        // Orders bikes by bike number ascending, for example 3 before 7. Two bikes with the same
        // number compare as 0, whatever their other fields hold.
        return (getBikeNum() < another.getBikeNum() ? -1 : (getBikeNum() == another.getBikeNum() ? 0 : 1)) ;
    }
}
