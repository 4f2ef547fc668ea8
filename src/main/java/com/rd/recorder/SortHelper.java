/*
 * Sorting support: a comparator for strings holding whole numbers, in ascending or descending
 * order.
 */
package com.rd.recorder;

import java.util.Comparator;

class SortHelper {
    /**
     * Orders numeric strings by value ("4" before "111"); non-numbers sort as text after them.
     */
    static class NumericStringComparator implements Comparator<String> {
        private final boolean reverse;

        NumericStringComparator(boolean reverse) {
            this.reverse = reverse;
        }

        @Override
        public int compare(String a, String b) {
            int r;
            try {
                r = Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException e) {
                // Reached when either side fails to parse, so a mixed pair is compared as text:
                // "10" vs "9a" puts "10" first.
                r = a.compareTo(b);
            }
            return reverse ? -r : r;
        }
    }
}
