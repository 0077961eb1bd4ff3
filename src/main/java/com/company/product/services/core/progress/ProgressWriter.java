package com.company.product.services.core.progress;

/**
 * Receives each progress value a ProgressListener accepts.
 */
public interface ProgressWriter {

    /**
     * This is called synchronously from report, with the value already clamped.
     */
    void persist(int progress);
}
