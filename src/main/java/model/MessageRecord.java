/*
 * A mutable holder that keeps every message column as text, exactly as set, so a provider row and
 * a backup entry map onto it field by field without any parsing. Nothing is validated or
 * converted: a column that was never set reads back as null.
 */
package model;

/** One SMS as the provider and the XML backup hold it: every column as a String. */
public class MessageRecord {

    private String threadId;
    private String address;
    /**
     * Kept as text, so a millisecond time stays a string of digits; nothing here parses or formats
     * it.
     */
    private String date;
    private String body;
    /**
     * The provider's message type as text, for example "1" for a received and "2" for a sent
     * message.
     */
    private String type;
    /**
     * The read flag as text; the backup test's rows use "1" for read and "0" for unread.
     */
    private String read;
    private String person;
    /**
     * Set separately from read, so a message can be seen but unread.
     */
    private String seen;
    private String serviceCenter;
    private String status;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
