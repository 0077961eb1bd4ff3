/*
 * Reports the operating system from the os.name system property and opens URIs in the desktop
 * browser.
 */
package com.company.product.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

public class OsUtils {

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        // startsWith is case-sensitive, so only names beginning with a capital "Windows" match.
        return getOsName().startsWith("Windows");
    }

    /**
     * Linux, Mac OS, the BSDs, Solaris and AIX.
     */
    public static boolean isUnix() {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so a name such as
        // "AIX" still becomes "aix".
        String name = getOsName().toLowerCase(Locale.ROOT);
        return name.contains("linux") || name.contains("mac") || name.contains("bsd") || name.contains("sunos")
                || name.contains("solaris") || name.contains("aix");
    }

    /**
     * Opens the URI in the desktop's default browser.
     */
    public static void openBrowserWindow(URI uri) throws IOException {
        Desktop.getDesktop().browse(uri);
    }
}
