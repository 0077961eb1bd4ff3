/*
 * Holds the stored record of one installed product: uuid, folder, install type, name, version and
 * locale text. It has no setters and is built only through create. EMPTY is a shared instance
 * whose fields are all empty strings, and getLocale turns the locale text into a Locale.
 */
package com.company.product.installer.services.hive;

import java.util.Locale;

public class ProductMetadata
{
    private String uuid;
    private String folder;
    private String installTypeUuid;
    private String name;
    private String version;
    private String locale;

    /**
     * equals is not overridden, so a check for this value must compare references with EMPTY.
     */
    public final static ProductMetadata EMPTY = createEmpty();

    private static ProductMetadata createEmpty()
    {
        return create("", "", "", "", "", "");
    }

    public static ProductMetadata create(final String uuid, final String folder, final String installTypeUuid, final String name, final String version, final String locale)
    {
        return new ProductMetadata(uuid, folder, installTypeUuid, name, version, locale);
    }

    private ProductMetadata(final String uuid, final String folder, final String installTypeUuid, final String name, final String version, final String locale)
    {
        this.uuid = uuid;
        this.folder = folder;

        this.name = name;
        this.installTypeUuid = installTypeUuid;
        this.version = version;
        this.locale = locale;
    }

    /**
     * Expects language_COUNTRY text: "en_US" splits into "en" and "US" and gives new Locale("en",
     * "US"). The code reads parts[1], so the text must contain an underscore.
     */
    public Locale getLocale() {
        if (locale != null && !locale.isEmpty()) {
            String[] parts = locale.split("_");
            return new Locale(parts[0], parts[1]);
        }
        // Null or empty locale text gives null rather than a default locale.
        return null;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFolder() {
        return folder;
    }

    public String getInstallTypeUuid() {
        return installTypeUuid;
    }

    @Override
    public String toString()
    {
        return "ProductMetadata{" +
                "uuid='" + uuid + '\'' +
                ", folder='" + folder + '\'' +
                ", installTypeUuid='" + installTypeUuid + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", locale='" + locale + '\'' +
                '}';
    }
}
