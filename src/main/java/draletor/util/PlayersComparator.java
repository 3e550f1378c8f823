/*
 * Orders strings such as "12 / 30" by the integer before " / ", with a null first argument placed
 * before the other.
 */
package draletor.util;

import java.util.Comparator;

public class PlayersComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        String[] seq1 = o1.split(" / ");
        String[] seq2 = o2.split(" / ");
        // For example "3 / 8" against "12 / 8" compares 3 with 12 and returns -1. A first part
        // that is not a number throws NumberFormatException.
        if (Integer.parseInt(seq1[0]) > Integer.parseInt(seq2[0])) {
            return 1;
        } else if (o1.startsWith("0/") && o2.startsWith("0/")) {
            return 0;
        } else {
            if (Integer.parseInt(seq1[0]) < Integer.parseInt(seq2[0])) {
                return -1;
            } else {
                return 0;
            }
        }

    }
}
