/*
 * Holds a theme as mutable fields that travel between screens by Java serialization; every field
 * is a primitive or a String, so the whole object serializes with no extra code. Several getters
 * are second names for one field (getId, getImageRes and getImageUrl; getAccessType and getPlan;
 * getSubtitle and getDefaultTitle), so setting that field changes every name. themeType chooses
 * the cover layout in addFrontPage, and a null title, description or fontPath still yields a cover
 * page.
 */
package themes;

import java.io.Serializable;

/**
 * One cover-page theme: its image (a drawable resource), where the title and image sit on the
 * page, the title font, and the text the user typed. FrontPageConfigurationActivity builds it and
 * returns it as the Serializable extra "userSelectedModel"; SignatureHelper.addFrontPage draws it.
 */
public class ThemeModel implements Serializable {

    /**
     * Read by getId, getImageRes and getImageUrl alike, so all three names return this one
     * resource id.
     */
    private int imageRes;
    /**
     * Points of space above a Centered Theme image; addFrontPage uses it as the spacing before the
     * image.
     */
    private int top;
    private int left;
    /**
     * With height, the size in points a Centered Theme image is scaled to; a Full Page Background
     * image ignores both and takes the page size.
     */
    private int width;
    private int height;
    /**
     * The title font's point size; titleFont passes it to the new Font.
     */
    private float fontSize;
    private boolean selected;
    /**
     * The text the user typed; addFrontPage writes an empty title when it is null.
     */
    private String title;
    private String subtitle;
    private String description;
    /**
     * addFrontPage compares it with "Full Page Background"; any other value, null included, gets
     * the centred layout.
     */
    private String themeType;
    private String accessType;
    /**
     * Read back only through getCategory.
     */
    private String availabilityText;
    /**
     * An asset path, with or without a leading "assets/", which titleFont removes before opening
     * it.
     */
    private String fontPath;

    /** The theme's image resource, which is unique to each theme and never 0 once set. */
    public int getId() {
        return imageRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getImageUrl() {
        return imageRes;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** The theme's own title, kept as the subtitle while the user edits the title. */
    public String getDefaultTitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }

    /** "PREMIUM" or "PROMOTIONAL_FREE". */
    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getPlan() {
        return accessType;
    }

    public void setAvailabilityText(String availabilityText) {
        this.availabilityText = availabilityText;
    }

    public String getCategory() {
        return availabilityText;
    }
}
