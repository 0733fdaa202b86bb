/*
 * Sorts an Object array in place with recursive quicksort, using the last element of each range as
 * the pivot. Order comes from comparing the toString values of keys, so "10" sorts before "9". A
 * subclass changes the order by overriding keyOf, lessThan or greaterThan.
 */
package com.util.sort;

public class QuickSort {
    /**
     * Defaults to ascending; when false, partition runs its mirrored branch so larger keys come
     * first.
     */
    private boolean ascending = true;

    // Partitions d[start..end] around the key of d[end] and returns the pivot's final index.
    private int partition(Object[] d, int start, int end) {
        int i = start - 1;
        Object v = keyOf(d[end]);
        if (ascending) {
            int j = end;
            while (true) {
                i++;
                // i stops at the first key not below the pivot; it cannot pass end because the
                // pivot is never less than itself.
                if (!lessThan(keyOf(d[i]), v)) {
                    do {
                        j--;
                    } while (lessThan(v, keyOf(d[j])) && j != start);
                    if (i >= j) {
                        break;
                    }
                    swap(d, i, j);
                }
            }
        } else {
            int j = end;
            while (true) {
                i++;
                if (!greaterThan(keyOf(d[i]), v)) {
                    do {
                        j--;
                    } while (greaterThan(v, keyOf(d[j])) && j != start);
                    if (i >= j) {
                        break;
                    }
                    swap(d, i, j);
                }
            }
        }
        swap(d, i, end);
        return i;
    }

    protected Object keyOf(Object d) {
        return d;
    }

    /**
     * start and end are both inclusive, so a whole array is sorted with sort(d, 0, d.length - 1);
     * a range of zero or one element returns at once.
     */
    public void sort(Object[] d, int start, int end) {
        if (end > start) {
            int pivot = partition(d, start, end);
            sort(d, start, pivot - 1);
            sort(d, pivot + 1, end);
        }
    }

    // A non-null value counts as less than null; null is never less than anything.
    protected boolean lessThan(Object o1, Object o2) {
        boolean result = true;
        if (o1 == null || o2 != null) {
            if (o1 == null) {
                result = false;
            } else if (o1.toString().compareTo(o2.toString()) >= 0) {
                result = false;
            }
        }
        return result;
    }

    protected void swap(Object[] d, int i, int j) {
        Object tmp = d[i];
        d[i] = d[j];
        d[j] = tmp;
    }

    // A non-null value counts as greater than null; null is never greater than anything.
    protected boolean greaterThan(Object o1, Object o2) {
        boolean result = true;
        if (o1 == null || o2 != null) {
            if (o1 == null) {
                result = false;
            } else if (o1.toString().compareTo(o2.toString()) <= 0) {
                result = false;
            }
        }
        return result;
    }
}
