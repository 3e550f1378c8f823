/*
 * Orders Strings ignoring case, null first, so airtime, Bunker, cyclone rather than Bunker before
 * airtime.
 */
package draletor.util;

import java.util.Comparator;

public class StringComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return o1.compareToIgnoreCase(o2);
    }
}
