/*
 * Holds the analytics screen names as an enum, so callers pass a fixed constant rather than free
 * text.
 */
package utils;

public class AnalyticsEvents {

    /** The screens that report a view. */
    public enum AnalyticsScreen {
        CALL_LOG
    }
}
