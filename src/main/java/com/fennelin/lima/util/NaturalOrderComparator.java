package com.fennelin.lima.util;

import java.util.Comparator;

/**
 * Orders digit runs by value, so "file2" comes before "file10". Spaces and zeros are skipped
 * wherever they appear, so "a b" and "ab" compare equal. Arguments are compared through toString.
 */
public class NaturalOrderComparator implements Comparator {

    /**
     * Returns 0 past the end; callers treat char 0 as the end of the string.
     */
    private static char charAt(String s, int i) {
        if (i >= s.length())
            return 0;
        else
            return s.charAt(i);
    }

    /* Interface method that the comparison will be based on */
    public int compare(final Object o1, final Object o2) {

        final String strA = o1.toString();
        final String strB = o2.toString();

        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;

        // The counts are reset on every pass, so only the zeros skipped in the last pass decide a
        // tie.
        while (true) {
            // Only count the number of zeroes leading the last number compared
            nza = nzb = 0;

            ca = charAt(strA, ia);
            cb = charAt(strB, ib);

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    nza++;
                } else {
                    // Only count consecutive zeroes
                    nza = 0;
                }

                ca = charAt(strA, ++ia);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    // Only count consecutive zeroes
                    nzb = 0;
                }

                cb = charAt(strB, ++ib);
            }

            // Process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // A run that compares equal falls through, and the loop then goes on one character
                // at a time.
                if ((result = compareNumericRuns(strA.substring(ia), strB.substring(ib))) != 0) {
                    return result;
                }
            }

            if (ca == 0 && cb == 0) {
                // The strings compare the same; the leading zero counts break the tie.
                return nza - nzb;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ia;
            ++ib;
        }
    }

    /**
     * Compares two numeric runs from two strings
     */
    private int compareNumericRuns(String strA, String strB) {
        // Stops at the first position where neither string has a digit. "2" against "10" gives -1
        // because "2" ends first. "12" against "13" gives -1 from the first differing digit.
        int ia = 0, ib = 0;
        int result = 0;
        char ca, cb;

        while (true) {
            ca = charAt(strA, ia);
            cb = charAt(strB, ib);

            if (Character.isDigit(ca) || Character.isDigit(cb)) {

                // The run that ends first is the smaller number; for runs of
                // equal length only the first differing digit is remembered.
                if (!Character.isDigit(ca)) {
                    return -1;
                } else if (!Character.isDigit(cb)) {
                    return +1;
                } else {
                    if (ca < cb) {
                        if (result == 0) {
                            result = -1;
                        }
                    } else if (ca > cb) {
                        if (result == 0) {
                            result = +1;
                        }
                    } else if (ca == 0 && cb == 0) {
                        return result;
                    }
                }
            } else {
                return result;
            }

            ++ia;
            ++ib;
        }
    }
}
