/*
 * Factories for raw ArrayList instances, one empty and one filled from varargs.
 */
package com.cz.common;

import java.util.ArrayList;
import java.util.Collections;

public class Lists {
    public static ArrayList newArrayList() {
        return new ArrayList();
    }
    public static ArrayList newArrayList(Object... elements) {
        // Capacity is 110% of the count plus 5. Ten elements give 11 + 5 = 16, and none give 5.
        int capacity = (elements.length * 110) / 100 + 5;
        ArrayList list = new ArrayList(capacity);
        Collections.addAll(list, elements);
        return list;
    }
}
