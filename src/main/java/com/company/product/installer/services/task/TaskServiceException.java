package com.company.product.installer.services.task;

/**
 * Checked wrapper for failures while starting a task.
 */
public class TaskServiceException extends Exception {

    public TaskServiceException(Throwable cause) {
        super(cause);
    }
}
