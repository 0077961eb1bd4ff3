/*
 * Exposes a task's lifecycle state as one of the five STATE values.
 */
package com.company.product.installer.services.task;

public interface TaskStatus {

    public STATE getState();


    public static enum STATE {CREATED,RUNNING,FAILED,STOPPED,SUCCEEDED}
}
