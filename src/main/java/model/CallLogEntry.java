/*
 * A plain holder for one call log row, with every field kept as a string.
 */
package model;

/**
 * One call of the call log. The type is kept as the text the call log and the backup file hold;
 * CallLog compares it as the platform's int code (1 incoming, 2 outgoing, 3 missed, 5 rejected).
 */
public class CallLogEntry {
    private String id;
    private String contactId;
    private String name;
    private String number;
    private String date;
    private String duration;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * The type is parsed on every call; a null or non-numeric type throws NumberFormatException.
     */
    public int getType() {
        return Integer.parseInt(type);
    }

    /**
     * Both setters store text, so setType(3) and setType("3") give the same getType of 3.
     */
    public void setType(int type) {
        this.type = String.valueOf(type);
    }

    public void setType(String type) {
        this.type = type;
    }
}
