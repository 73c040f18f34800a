/*
 * Lets the two adapters hand a tap back to their screen as a list position only.
 */
package ui.listeners;

/** A tap on an item of the theme or subscription list; both adapters report the tapped position. */
public interface ThemeClickListener {
    void onThemeClick(int position);
}
