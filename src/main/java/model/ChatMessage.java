/*
 * A plain holder for one chat line, with two readers for each value: getName and getSender,
 * getBody and getMessage, getDate and getTime, and isOutgoing and isMe return the same fields.
 * Code written against either name reads the same data.
 */
package model;

/**
 * One line of a chat: who sent it, its text, its time and, for WhatsApp exports, its type
 * (W2PDF_Activity: the sign tells the two sides apart, -999 is a title line). isMe marks an SMS
 * sent from this phone.
 */
public class ChatMessage {

    private String sender;
    private String message;
    private String time;
    private int type;
    private boolean me;

    /**
     * The empty constructor leaves type 0 and me false; the four-argument constructor also leaves
     * type 0.
     */
    public ChatMessage() {
    }

    public ChatMessage(String sender, String message, boolean me, String time) {
        this.sender = sender;
        this.message = message;
        this.me = me;
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getName() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isMe() {
        return me;
    }

    public boolean isOutgoing() {
        return me;
    }
}
