/*
 * A mutable holder for one thread row of the SMS list: setters store their arguments as given and
 * getters return them unchanged. threadId ties the row to its thread, while name, number and the
 * optional photo describe the other party.
 */
package model;

/** One SMS thread as SMS_screen lists it: the contact, the last body and its time. */
public class SmsConversation {

    private String threadId;
    private String name;
    private String number;
    private String body;
    /**
     * A String, so the time is kept in whatever form the caller stored it; nothing here converts
     * it.
     */
    private String time;
    /**
     * Set as text alongside photoUri, both with no check of their format.
     */
    private String color;
    private String photoUri;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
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

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
