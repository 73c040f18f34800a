/*
 * Makes a new, empty ContactMap on each call; nothing is cached or shared.
 */
package collection;

public class ContactMapFactory {

    public static ContactMap create() {
        return new ContactMap();
    }
}
