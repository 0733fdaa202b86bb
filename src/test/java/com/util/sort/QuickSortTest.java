/*
 * Checks QuickSort's in-place sort(array, low, high) on an inclusive index range: the default
 * order, a keyOf override that ranks strings by length, a lessThan override that calls greaterThan
 * to sort descending, and that only the given range moves.
 */
package com.util.sort;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class QuickSortTest {

    @Test
    public void sortsAscendingByKeyAndDescendingThroughSubclass() {
        // The null and the repeated apple are the edge cases here: the null must end up last, and
        // both apples must stay side by side.
        Object[] words = {"pear", null, "apple", "fig", "apple", "kiwi"};
        new QuickSort().sort(words, 0, words.length - 1);
        assertArrayEquals(new Object[] {"apple", "apple", "fig", "kiwi", "pear", null}, words);

        QuickSort byLength = new QuickSort() {
            @Override
            protected Object keyOf(Object d) {
                return ((String) d).length();
            }
        };
        Object[] lengths = {"ccc", "a", "dddd", "bb"};
        byLength.sort(lengths, 0, lengths.length - 1);
        assertArrayEquals(new Object[] {"a", "bb", "ccc", "dddd"}, lengths);

        QuickSort descending = new QuickSort() {
            @Override
            protected boolean lessThan(Object o1, Object o2) {
                return super.greaterThan(o1, o2);
            }
        };
        Object[] numbers = {"3", "9", "1", "7", "5"};
        descending.sort(numbers, 0, numbers.length - 1);
        assertArrayEquals(new Object[] {"9", "7", "5", "3", "1"}, numbers);
    }

    @Test
    public void sortsOnlyTheGivenInclusiveRange() {
        Object[] d = {"z", "c", "b", "a", "y"};
        // Indices 1 to 3 hold c, b, a and must become a, b, c, while z and y stay at 0 and 4.
        new QuickSort().sort(d, 1, 3);
        assertArrayEquals(new Object[] {"z", "a", "b", "c", "y"}, d);
        // Low equal to high is a one-element range, so nothing may change.
        new QuickSort().sort(d, 4, 4);
        assertArrayEquals(new Object[] {"z", "a", "b", "c", "y"}, d);
    }
}
