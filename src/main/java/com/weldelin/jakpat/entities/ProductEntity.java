/*
 * Holds a product's name, status, description and submission time as text, plus a color tag
 * derived from the status. statusColor has no setter and stays null until generateStatusColor
 * runs, so call that after setStatus and again whenever the status changes.
 */
package com.weldelin.jakpat.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProductEntity {

    public static final String PENDING = "pending";
    private static final String PENDING_COLOR = "color-orange";
    public static final String REJECTED = "rejected";
    private static final String REJECTED_COLOR = "color-red";
    public static final String APPROVED = "approved";
    private static final String APPROVED_COLOR = "color-green";
    public static final String OFFLINE = "offline";
    private static final String OFFLINE_COLOR = "color-light-blue";

    private String name;
    private String status;
    private String statusColor;
    private String desc;
    private String submittedAt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSubmittedAt() {
        return submittedAt;
    }

    /**
     * Formats the date as yyyy-MM-dd HH:mm:ss using the device's default locale and time zone,
     * then stores the text through the String overload.
     */
    public void setSubmittedAt(Date submittedAt) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = dateFormat.format(submittedAt);
        setSubmittedAt(date);
    }

    public void setSubmittedAt(String submittedAt) {
        this.submittedAt = submittedAt;
    }

    /**
     * A null status throws NullPointerException in the string switch; any value other than the
     * three named ones, OFFLINE or an unknown one alike, maps to color-light-blue.
     */
    public void generateStatusColor() {
        switch (status){
            case PENDING: {
                statusColor = PENDING_COLOR;
                break;
            }
            case REJECTED:{
                statusColor = REJECTED_COLOR;
                break;
            }
            case APPROVED: {
                statusColor = APPROVED_COLOR;
                break;
            }
            default: {
                statusColor = OFFLINE_COLOR;
            }
        }
    }

}
