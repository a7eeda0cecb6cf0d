/*
 * Digit runs compare by value under NaturalOrderComparator, so file10 follows file2 though 1 sorts
 * before 2 as text; album comes first by its letter.
 */
package com.fennelin.lima.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class NaturalOrderComparatorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void folderListingOrdersNumbersByValue() {
        List<String> names = new ArrayList<>(Arrays.asList("file10.jpg", "file2.jpg", "file1.jpg", "album"));
        Collections.sort(names, new NaturalOrderComparator());
        assertEquals(Arrays.asList("album", "file1.jpg", "file2.jpg", "file10.jpg"), names);
    }
}
