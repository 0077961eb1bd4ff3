package com.company.product.installer.services.config;

/**
 * Checked wrapper for failures of the environment check.
 */
public class EnvironmentServiceException extends Exception {

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public EnvironmentServiceException(Throwable cause) {
        super(cause);
    }
}
