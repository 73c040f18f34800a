/*
 * A plain holder for one report row. dateTime is the only field ordering uses, while date and
 * duration are kept as text.
 */
package model;

import java.util.Date;

/**
 * One call or one SMS of a single contact's report. For a call, type is the call log type; for an SMS it is
 * 0 (sent) or 1 (received). Entries sort by their message time, oldest first.
 */
public class CallLogEntry2 implements Comparable<CallLogEntry2> {

    private String id;
    private int type;
    private String number;
    private String date;
    private String duration;
    private Date dateTime;
    private String body;

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Compares dateTime only, so both entries must have it set or this throws
     * NullPointerException; equal times compare as 0.
     */
    @Override
    public int compareTo(CallLogEntry2 other) {
        return dateTime.compareTo(other.dateTime);
    }
}
