/*
 * A plain mutable holder for one contact tile: each setter stores its argument as given, with no
 * check or copy, and each getter returns the field unchanged. Until a setter runs, every String
 * field and the photo stay null and id stays 0, so readers must allow for unset values.
 */
package model;

import android.graphics.Bitmap;

/** One tile of the contact grid: a contact with one of its numbers, its starred flag ("0"/"1") and its tile colour ("#RRGGBB"). */
public class Contact {

    private String initials;
    private String photoUri;
    /**
     * Kept as the text "0" or "1" rather than a boolean, so callers compare strings, not flags.
     */
    private String starred;
    private String name;
    private String label;
    private int id;
    private String number;
    private String incomingNumber;
    /**
     * The Bitmap reference itself is stored, so this tile and whoever set it hold the same bitmap
     * object.
     */
    private Bitmap photo;
    private String type;
    private String color;

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getStarred() {
        return starred;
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

    public void setLabel(String label) {
        this.label = label;
    }

    public int getId() {
        return id;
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

    public String getIncomingNumber() {
        return incomingNumber;
    }

    public void setIncomingNumber(String incomingNumber) {
        this.incomingNumber = incomingNumber;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    /**
     * No format check is made here; a value that is not "#RRGGBB" is stored as it is.
     */
    public void setColor(String color) {
        this.color = color;
    }
}
