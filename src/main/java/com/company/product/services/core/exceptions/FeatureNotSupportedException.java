package com.company.product.services.core.exceptions;

/**
 * Thrown when a feature, type or platform is not supported.
 */
public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException() {
        super();
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
