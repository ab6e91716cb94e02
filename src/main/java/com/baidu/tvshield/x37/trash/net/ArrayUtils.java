/*
 * Binary search over a sorted int array and an equality test that accepts nulls, both used by
 * array-backed map code; binarySearch encodes a miss as a negative number from which the insertion
 * point can be recovered.
 */
package com.baidu.tvshield.x37.trash.net;

/**
 * Array helpers of ArrayMap and KeyValueCollections.
 */
class ArrayUtils {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Searches the first size entries of a sorted array; a miss returns ~insertionPoint.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift halves lo + hi correctly even when the sum passes
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: searching 5 in {1, 3, 7} ends with lo at 2 and returns -3, and ~(-3) gives back
        // the insertion point 2.
        return ~lo;
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
