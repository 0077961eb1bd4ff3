package com.company.product.utils;

public class ObjectUtils {

    /**
     * The first value that is not null, or null when all are.
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        // With no arguments the loop never runs and the method returns null.
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
