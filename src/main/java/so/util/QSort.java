package so.util;

/**
 * In-place quicksort for int and String arrays. It partitions around the middle element's value
 * and is not stable.
 */
public final class QSort {

    private static void quickSortINT(int[] a, int lo0, int hi0) {
        int lo = lo0;
        int hi = hi0;
        // Ranges under two elements return at once. This also covers empty arrays, where sort
        // passes hi0 = -1.
        if (hi0 > lo0) {
            // Arbitrarily establishing partition element as the midpoint
            // of
            // the array.
            int mid = a[(lo0 + hi0) >>> 1];
            // loop through the array until indices cross
            while (lo <= hi) {
                // find the first element that is greater than or equal to
                // the partition element
                // starting from the left Index.
                while ((lo < hi0) && (a[lo] < mid)) {
                    ++lo;
                }

                // find an element that is smaller than or equal to
                // the partition element starting from the right Index.
                while ((hi > lo0) && (a[hi] > mid)) {
                    --hi; // from the right
                }
                // if the indexes have not crossed, swap
                if (lo <= hi) {
                    // Elements equal to mid stop both scans and get swapped, which keeps
                    // partitions balanced when values repeat.
                    swapINT(a, lo, hi);
                    ++lo;
                    --hi;
                }
            }
            // If the right index has not reached the left side of array
            // must now sort the left partition
            if (lo0 < hi) {
                quickSortINT(a, lo0, hi);
            }
            // If the left index has not reached the right side of array
            // must now sort the right partition
            if (lo < hi0) {
                quickSortINT(a, lo, hi0);
            }
        }
    }

    private static void quickSortSTR(String[] s, int lo0, int hi0) {
        int lo = lo0;
        int hi = hi0;
        if (hi0 > lo0) {
            // Arbitrarily establishing partition element as the midpoint
            // of
            // the array.
            String mid = s[(lo0 + hi0) >>> 1];
            // loop through the array until indices cross
            while (lo <= hi) {
                // find the first element that is greater than or equal to
                // the partition element
                // starting from the left Index.
                while ((lo < hi0) && (s[lo].compareTo(mid) < 0)) {
                    ++lo;
                }

                // find an element that is smaller than or equal to
                // the partition element starting from the right Index.
                while ((hi > lo0) && (s[hi].compareTo(mid) > 0)) {
                    --hi; // from the right
                }
                // if the indexes have not crossed, swap
                if (lo <= hi) {
                    swapSTR(s, lo, hi);
                    ++lo;
                    --hi;
                }
            }
            // If the right index has not reached the left side of array
            // must now sort the left partition
            if (lo0 < hi) {
                quickSortSTR(s, lo0, hi);
            }
            // If the left index has not reached the right side of array
            // must now sort the right partition
            if (lo < hi0) {
                quickSortSTR(s, lo, hi0);
            }
        }

    }

    private static void swapINT(int[] a, int i, int j) {
        int tmp = a[i];
        a[i] = a[j];
        a[j] = tmp;
    }

    private static void swapSTR(String[] s, int i, int j) {
        String tmp = s[i];
        s[i] = s[j];
        s[j] = tmp;
    }

    /**
     * Sorts the given array in place and returns that same array. A null array throws
     * NullPointerException.
     */
    public static int[] sort(int[] i) {
        quickSortINT(i, 0, i.length - 1);
        return i;
    }

    public static String[] sort(String[] s) {
        quickSortSTR(s, 0, s.length - 1);
        return s;
    }

    /**
     * Sorts a shallow copy, so the argument's order is left untouched.
     */
    public static String[] copyAndSort(String[] s) {
        final String[] s1 = new String[s.length];
        System.arraycopy(s, 0, s1, 0, s.length);
        return sort(s1);
    }

    public static int[] copyAndSort(int[] i) {
        final int[] i1 = new int[i.length];
        System.arraycopy(i, 0, i1, 0, i.length);
        return sort(i1);
    }

    private QSort() {
    }
}
