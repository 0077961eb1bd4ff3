/*
 * Checked exception raised by the service-manager strategies and their dispatcher; its four
 * constructors only pass message and cause to Exception.
 */
package com.company.product.installer.services.service;

public class ServiceManagerServiceException extends Exception {

	public ServiceManagerServiceException() {
	}

	public ServiceManagerServiceException(String message) {
		super(message);
	}

	public ServiceManagerServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceManagerServiceException(Throwable cause) {
		super(cause);
	}

}
