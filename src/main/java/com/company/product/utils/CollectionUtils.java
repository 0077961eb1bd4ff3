package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionUtils {

    /**
     * A new, modifiable ArrayList of the given items.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items) {
        // Copied, because Arrays.asList alone is fixed-size and writes through to the array.
        return new ArrayList<>(Arrays.asList(items));
    }
}
