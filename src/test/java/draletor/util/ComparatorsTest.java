/*
 * Sorts small lists with each column comparator and checks that nulls come first and the rest
 * follow the column's order.
 */
package draletor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The column comparators order values as their columns need.
 */
public class ComparatorsTest {

    private static <T> List<T> sorted(Comparator<T> comparator, List<T> values) {
        // Sorting a copy leaves the asList argument unchanged.
        List<T> list = new ArrayList<T>(values);
        list.sort(comparator);
        return list;
    }

    @Test
    public void columnsSortNumbersCountsAndNamesWithNullsFirst() {
        assertEquals(Arrays.asList(null, 9, 40, 120), sorted(new IntegerComparator(), Arrays.asList(120, null, 9, 40)));
        // The expected order is by the count, not the text: as plain strings 12 / 16 would come
        // before 2 / 16.
        assertEquals(Arrays.asList(null, "2 / 16", "3 / 8", "12 / 16"),
                sorted(new PlayersComparator(), Arrays.asList("12 / 16", "3 / 8", null, "2 / 16")));
        // Case is ignored, so Bunker falls between airtime and cyclone.
        assertEquals(Arrays.asList(null, "airtime", "Bunker", "cyclone"),
                sorted(new StringComparator(), Arrays.asList("cyclone", "Bunker", null, "airtime")));
    }
}
