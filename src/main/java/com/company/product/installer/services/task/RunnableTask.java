/*
 * A task that runs on its own thread, can be stopped, and reports its status.
 */
package com.company.product.installer.services.task;

public interface RunnableTask extends Runnable {

    public void stop();

    public TaskStatus getTaskStatus();

    public void setTaskParameters(TaskParameters taskParameters);
}
