/*
 * Holds one scan result: the reported value, station, timestamp, scan cycle, device MAC and
 * voltage, plus the wall-clock time at which the record was built. Two records match when their
 * value and station agree and their timestamps lie within 30 minutes of each other.
 */
package com.tornetia.userapp.DatabaseObjects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScanRecord {
    private String reportedValue;
    private int stationId;
    private long timeStamp;
    private int btleScanCycle;
    private String strDate;
    private String deviceMac;
    private short voltage;

    public ScanRecord(String value, int station_id, long timeStamp,int scanCycle, String deviceMac, short voltage) {
        this.reportedValue = value;
        this.stationId = station_id;
        this.timeStamp = timeStamp;
        this.btleScanCycle = scanCycle;
        this.deviceMac = deviceMac;
        this.voltage = voltage;
        // strDate holds the time this object was created, formatted with a fixed US locale; it is
        // not the timeStamp argument.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        this.strDate = sdfDate.format(now);

    }

    public String getRecordedTime() { return this.strDate; }

    public short getVoltage() {
        return voltage;
    }

    public String getReportedValue() {
        return reportedValue;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getStationId() {
        return stationId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getBtleScanCycle() {
        return btleScanCycle;
    }

    public void updateBtleScanCycle(int newBtleScanCycle) {
        this.btleScanCycle = newBtleScanCycle;
    }

    /**
     * This overloads Object.equals rather than overriding it, so collections and calls typed as
     * Object still use identity. MAC, voltage and scan cycle are ignored. For example, timestamps
     * 1,000,000 and 2,700,000 differ by 1,700,000 and so match.
     */
    public boolean equals(ScanRecord otherScanRecord) {
        if (this.reportedValue.equals(otherScanRecord.getReportedValue()) && this.stationId == otherScanRecord.getStationId()) {
            // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes, either way in time.
            if (Math.abs(otherScanRecord.timeStamp - this.timeStamp) <= 30 * 60 * 1000) {
                return true;
            }
        }

        return false;
    }

}
