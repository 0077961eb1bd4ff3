/*
 * Checked exception for hive failures, with constructors for a message, a cause, both or neither,
 * each passed straight to Exception.
 */
package com.company.product.installer.services.hive;

public class InstallHiveServiceException extends Exception {

    public InstallHiveServiceException() {
        super();
    }

    public InstallHiveServiceException(String message) {
        super(message);
    }

    public InstallHiveServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstallHiveServiceException(Throwable cause) {
        super(cause);
    }
}
