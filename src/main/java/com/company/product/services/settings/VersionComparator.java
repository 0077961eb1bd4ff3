package com.company.product.services.settings;

/**
 * Compares dot-separated versions part by part as numbers; a missing part counts as 0, so "5.1"
 * equals "5.1.0".
 */
public class VersionComparator {

    /**
     * Returns a negative number, zero or a positive number as v1 is lower than, equal to or higher
     * than v2.
     */
    public static int compare(String v1, String v2) {
        // Splits on a literal dot, so "5.2.0.2210" gives four parts and "5..1" gives an empty
        // part.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Parsed as numbers, so "5.10" is higher than "5.9". An empty or non-numeric part
            // throws NumberFormatException.
            long p1 = i < parts1.length ? Long.parseLong(parts1[i]) : 0;
            long p2 = i < parts2.length ? Long.parseLong(parts2[i]) : 0;
            if (p1 != p2) {
                return Long.compare(p1, p2);
            }
        }
        return 0;
    }
}
