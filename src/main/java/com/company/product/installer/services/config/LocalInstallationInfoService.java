/*
 * Reads per-installation settings from <installationFolder>/userdata/config.properties and keeps
 * the properties of the most recently read folder, so repeated lookups for one folder read the
 * file once. The public getters are synchronized because they share the cached folder and
 * Properties fields through loadConfig.
 */
package com.company.product.installer.services.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LocalInstallationInfoService {

    private String loadedFolder = null;
    private Properties config = null;

    public synchronized Integer getDirectorPort(String installationFolder) {
        if (loadConfig(installationFolder)) {
            String webUiPort = config.getProperty("webui.port", null);
            // A missing key gives null, but a non-numeric value throws NumberFormatException to
            // the caller, since the parse runs outside loadConfig's catch.
            return webUiPort == null ? null : Integer.valueOf(webUiPort);
        }
        return null;
    }

    public synchronized Long getMaintenanceEndDate(String installationFolder) {
        if (loadConfig(installationFolder)) {
            String med = config.getProperty("med", null);
            // A blank med counts as unset; any other value must parse as a long.
            return StringUtils.isBlank(med) ? null : Long.valueOf(med);
        }
        return null;
    }

    public synchronized String getLicenseUuid(String installationFolder) {
        if (loadConfig(installationFolder)) {
            return config.getProperty("licenseUuid", null);
        }
        return null;
    }

    private boolean loadConfig(String installationFolder) {
        try {
            // The properties are cached for the last installation folder read; another folder is
            // loaded anew.
            if (!installationFolder.equals(loadedFolder)) {
                config = new Properties();
                File configFile = new File(getUserdataFile(installationFolder, "config.properties"));
                // A missing config file still counts as loaded, leaving empty properties so every
                // getter returns null; a null folder or a read error makes loadConfig return
                // false.
                if (configFile.exists()) {
                    try (InputStreamReader fr = new InputStreamReader(new FileInputStream
                            (configFile), StandardCharsets.UTF_8)) {

                        config.load(fr);
                    }
                }
                // The folder is recorded only after a successful load, so a failed read is retried
                // on the next call.
                loadedFolder = installationFolder;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    private static String getUserdataFile(String installationFolder, String fileName) {
        return installationFolder + "/" + "userdata" + "/" + fileName;
    }

}
