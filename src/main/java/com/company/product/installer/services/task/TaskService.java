/*
 * Starts each task on a new thread under a caller-chosen id, passes stop requests to every tracked
 * task, and answers status queries by id. Every method holds the shared LOCK, so the live map and
 * the history map change together. A finished task stays in the live map until the next run or
 * status query for its id moves its final status into history.
 */
package com.company.product.installer.services.task;

import com.company.product.installer.services.task.model.TaskInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskService {

    @Autowired
    private Logger logger;


    /**
     * Public and static, so one monitor is shared by every instance and is reachable from outside
     * the class.
     */
    public static final Object LOCK = new Object();

    private final Map<String,TaskInfo> tasks = new HashMap<>(2);

    private final Map<String, TaskStatus> history = new HashMap<>(2);

    public void runTask( String uuid, RunnableTask task, TaskParameters parameters) throws TaskServiceException {
        try {
            Thread thread;
            synchronized (LOCK) {
                // If the earlier task under this id has ended, its final status is archived before
                // the new entry replaces it.
                retireIfNeeded(uuid);
                thread = new Thread(task);
                tasks.put(uuid, new TaskInfo(thread,task));
                // Parameters are set and the thread started inside the lock, so the thread never
                // runs without them and no status query sees the entry half set up.
                task.setTaskParameters(parameters);
                thread.start();
            }
        } catch (Throwable t) {
            // Any Throwable, errors included, reaches the caller wrapped in TaskServiceException.
            throw new TaskServiceException(t);
        }
    }

    public void sendStopSignal() {
        synchronized (LOCK) {
            for ( TaskInfo ti : tasks.values()) {
                // Reaches every live entry, including ones whose thread has ended but has not yet
                // been retired.
                ti.getTask().stop();
            }
        }
    }

    public TaskStatus getTaskStatus( String uuid) {
        synchronized (LOCK) {
            retireIfNeeded(uuid);
            TaskInfo taskInfo = tasks.get(uuid);
            // A live entry answers from the task itself; otherwise the archived status is
            // returned, or null for an id never run.
            return taskInfo != null ? taskInfo.getTask().getTaskStatus() : history.get(uuid);
        }
    }

    private void retireIfNeeded(String uuid) {
        TaskInfo taskInfo = tasks.get(uuid);
        // Only an entry whose thread has ended is archived, and its status is read before removal
        // so it stays queryable.
        if ( taskInfo != null &&  ! taskInfo.getThread().isAlive() ) {
            TaskStatus taskStatus = taskInfo.getTask().getTaskStatus();
            history.put(uuid, taskStatus);
            tasks.remove(uuid);
        }
    }


}
