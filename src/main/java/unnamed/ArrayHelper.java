/*
 * Static array helpers: shared empty arrays, capacity rounding that picks element counts filling a
 * byte size of the form 2^i − 12, a null-tolerant equality test, and binary searches over the
 * first size entries of sorted int or long arrays.
 */
package unnamed;

class ArrayHelper {
    static final int[] emptyIntArray = new int[0];
    static final long[] emptyLongArray = new long[0];
    static final Object[] emptyObjectArray = new Object[0];

    /**
     * Converts the count to bytes, rounds up with idealByteSize and converts back; for example 6
     * ints need 24 bytes, which round up to 52, giving 13.
     */
    public static int idealIntCount(int n) {
        return idealByteSize(n * 4) / 4;
    }

    public static int idealLongCount(int n) {
        return idealByteSize(n * 8) / 8;
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    static int binarySearchInts(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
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
        // A missing value returns the bitwise complement of its insertion point, which is
        // negative; searching 5 in {1, 3, 7} ends with lo = 2 and returns -3.
        return ~lo;
    }

    static int binarySearchLongs(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    // Smallest size of the form 2^i - 12 (i from 4 to 31) that holds the requested bytes
    public static int idealByteSize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        // Requests larger than 2^31 − 12 bytes are returned unchanged.
        return need;
    }
}
