/*
 * An immutable value: all four fields are final and set once by the constructor, so a drawer row
 * cannot change after it is built and can be shared freely.
 */
package model;

/** One row of the Dashboard's drawer: what DrawerItemAdapter shows. */
public class DrawerMenuItem {

    /**
     * A boxed Integer, so it may be null, unlike iconRes, which is a primitive int.
     */
    private final Integer id;
    private final String title;
    private final String description;
    private final int iconRes;

    public DrawerMenuItem(Integer id, String title, String description, int iconRes) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconRes() {
        return iconRes;
    }
}
