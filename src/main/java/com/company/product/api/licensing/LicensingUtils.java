package com.company.product.api.licensing;

/**
 * Maintenance end date (MED) rules of the licence; dates are epoch milliseconds.
 */
public class LicensingUtils {

    /**
     * The maintenance end date is enforced whenever a licence uuid is recorded.
     */
    public static boolean shouldEnforceMed(String licenseUuid) {
        return licenseUuid != null && !licenseUuid.isEmpty();
    }

    /**
     * With a known release date, a missing maintenance end date or one before the release date is
     * invalid.
     */
    public static boolean isInvalidMed(Long med, Long releaseDate) {
        // A null med passes only when releaseDate is also null; med 1000 with release 2000 is
        // invalid, and equal values are valid.
        return releaseDate != null && (med == null || med < releaseDate);
    }
}
