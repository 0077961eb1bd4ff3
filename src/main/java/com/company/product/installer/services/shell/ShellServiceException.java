/*
 * Checked exception for shell strategy failures; its constructors forward an optional message and
 * cause to Exception.
 */
package com.company.product.installer.services.shell;

public class ShellServiceException extends Exception {

	public ShellServiceException() {
	}

	public ShellServiceException(String message) {
		super(message);
	}

	public ShellServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ShellServiceException(Throwable cause) {
		super(cause);
	}

}
