package com.company.product.installer.constants;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The paths here are relative, so they resolve against the JVM's working folder.
 */
public class Constants {

    /**
     * Defaults that WindowsDefaults resolves for the target folder, repository and OS drive.
     */
    public enum DEFAULT_OPTIONS {
        TARGET_PATH,
        REPOSITORY_PATH,
        FULL_TARGET_PATH,
        ROOT_OS_DRIVE
    }

    /**
     * The installer image root: the installer runs from its own folder inside it.
     */
    public static final File PATH_DATA_FILES = new File("..");

    /**
     * The installer's own folder is copied, never moved, and kept on uninstall, because the
     * running installer lives in it.
     */
    public static final List<String> FOLDERS_TO_COPY = List.of("installer");

    /**
     * Locale("en", "US").toString() gives en_US, the one entry of SUPPORTED_LANGUAGES.
     */
    public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

    public static final List<String> SUPPORTED_LANGUAGES = List.of("en_US");
}
