package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the bundle i18n/messages in the default locale.
 */
public class Lang {

    /**
     * This starts as the JVM default locale; it is volatile so a change from setDefaultLocale is
     * seen by all threads.
     */
    private static volatile Locale defaultLocale = Locale.getDefault();

    /**
     * Formats the key's text with MessageFormat; an unknown key gives the key itself.
     */
    public static String get(String key, Object... args) {
        String text;
        try {
            // getBundle falls back to the base bundle when the locale has none.
            text = ResourceBundle.getBundle("i18n.messages", defaultLocale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        // MessageFormat treats single quotes as quoting even with no args, so a literal ' in the
        // text must be doubled.
        return new MessageFormat(text, defaultLocale).format(args);
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }
}
