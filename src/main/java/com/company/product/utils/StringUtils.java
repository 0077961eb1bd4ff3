/*
 * Treats null and "" alike as empty; a blank string is not.
 */
package com.company.product.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
