package com.company.product.services.util.logging;

/**
 * Checked failure of a logging service operation.
 */
public class LoggingServiceException extends Exception {
}
