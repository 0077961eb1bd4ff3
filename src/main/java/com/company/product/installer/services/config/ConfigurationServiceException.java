package com.company.product.installer.services.config;

/**
 * Checked wrapper for failures while reading or substituting the install script.
 */
public class ConfigurationServiceException extends Exception {

    /**
     * This is for failures the installer finds itself, with no cause.
     */
    public ConfigurationServiceException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public ConfigurationServiceException(Throwable cause) {
        super(cause);
    }
}
