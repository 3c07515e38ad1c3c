package com.weldelin.jakpat.entities;

import java.util.Date;

/**
 * Contains information regarding jakpat's referral code
 */
public class ReferralEntity {

    private boolean status;
    /**
     * Seconds, not milliseconds; package-private, so classes in this package can write it
     * directly.
     */
    long time;

    /**
     * Instantiate ReferralEntity with status of false and time of 0 (1970),
     */
    public ReferralEntity() {
        this(false,0);
    }

    /**
     * ReferralEntity private constructor to inject status
     * @param status referral status
     * @param time timestamp in seconds since 01 Jan 1970.
     */
    private ReferralEntity(boolean status, long time) {
        this.status = status;
        this.time = time;
    }

    /**
     * get status
     * @return boolean status
     */
    public boolean isStatus() {
        return status;
    }

    /**
     * Set status
     * @param status new status
     */
    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Get time as timestamp in seconds since 01 Jan 1970 UTC.
     * @return timestamp in epoch with respect to seconds since January 1, 1970 UTC
     */
    public long getTime() {
        return time;
    }

    /**
     * Converts time to milliseconds since 01 Jan 1970.
     * @return time * 1000
     */
    public long getTimeInMillis() {
        // Seconds times 1000, e.g. 1500 becomes 1500000; the long multiply keeps large values from
        // int overflow.
        return time * 1000L;
    }

    /**
     * Set time as timestamp
     * @param time timestamp in seconds since 01 Jan 1970.
     */
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // The date part is formatted in the device default time zone.
        return "ReferralEntity{" +
                "status=" + status +
                ", time=" + time + ", time in date=" + new Date(getTimeInMillis()) +
                '}';
    }

}
