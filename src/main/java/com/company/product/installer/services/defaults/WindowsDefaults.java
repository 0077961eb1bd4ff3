/*
 * Returns installer default values by option name, asking ShellService for the folders and drives.
 * For the full target path it also adds the product name from ConfigurationService. Both
 * collaborators are injected through setters and must be present before getValue runs.
 */
package com.company.product.installer.services.defaults;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

@Service
public class WindowsDefaults
{
    static {
        // Runs once when the class loads, before any bean method, so JNA searches native/win32 for
        // its native libraries.
        System.setProperty("jna.library.path", "native/win32");
    }

    private ConfigurationService configurationService;
    private ShellService shell;

    public String getValue(Constants.DEFAULT_OPTIONS name) throws ShellServiceException {
        switch (name) {
            case TARGET_PATH: return shell.getDefaultInstallationFolder();
            case REPOSITORY_PATH: return shell.getMostFreeSizeVolume();
            // Joins the two parts with a backslash; for example, folder C:\Apps and product name
            // Tool give C:\Apps\Tool.
            case FULL_TARGET_PATH: return shell.getDefaultInstallationFolder() + "\\" + configurationService.getConfig().getProduct().getName();
            case ROOT_OS_DRIVE:
                return shell.getRootOsPath();
            default:
                // Any option not handled above yields null, so callers must cope with a missing
                // default.
                return null;
        }
    }

    @Autowired
    @Required
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Autowired
    @Required
    public void setShell(ShellService shell) {
        this.shell = shell;
    }
}
