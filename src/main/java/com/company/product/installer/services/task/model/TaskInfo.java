/*
 * Pairs a task with the thread that runs it, so the service can check whether the thread is alive
 * and still reach the task.
 */
package com.company.product.installer.services.task.model;

import com.company.product.installer.services.task.RunnableTask;

public class TaskInfo {

    private Thread thread;

    private RunnableTask task;

    public TaskInfo(Thread thread, RunnableTask task) {
        this.task = task;
        this.thread = thread;
    }

    public RunnableTask getTask() {
        return task;
    }

    public Thread getThread() {
        return thread;
    }
}
