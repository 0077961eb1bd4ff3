package com.company.product.utils;

import java.util.Base64;

public class Base64Utils {

    /**
     * Decodes Base64 text that may hold line breaks or other non-alphabet characters.
     */
    public static byte[] decodeFromMimeSafeString(String text) {
        // The MIME decoder skips characters outside the Base64 alphabet instead of throwing.
        return Base64.getMimeDecoder().decode(text);
    }
}
