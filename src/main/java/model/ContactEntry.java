/*
 * A mutable holder for one PDF table row: setters store their arguments as given and getters
 * return them unchanged, with no validation. A contact with several numbers gives several entries,
 * one per number and its type.
 */
package model;

/** One row of the Contacts to PDF table: a contact's name, one of its numbers with the number's type, and its email. */
public class ContactEntry {

    private String initials;
    private String starred;
    private String name;
    /**
     * Stays null until setEmail runs, so a row without an email reads back as null.
     */
    private String email;
    private int id;
    private String number;
    private String type;

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public void setStarred(String starred) {
        this.starred = starred;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
