package collection;

import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * Number to the values looked up for it (display name, then contact id): every put adds to the
 * number's list, and get returns that list.
 */
public class ContactMap extends ArrayListValuedHashMap<String, String> {
}
