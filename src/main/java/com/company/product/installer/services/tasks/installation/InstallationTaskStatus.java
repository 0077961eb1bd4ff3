/*
 * Holds the state, description, progress, target dir and warnings of one installation run, written
 * by the task thread and read by status queries. Progress is not set directly: the constructor
 * creates a listener over 0 to 100 whose writer copies each persisted value into the progress
 * field, and addProgress reports the listener's current value plus a delta. setState, setTargetDir
 * and addProgress return this so calls can be chained.
 */
package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.ProgressWriter;

import java.util.ArrayList;
import java.util.List;

public class InstallationTaskStatus implements TaskStatus {
    /**
     * Volatile so values written on the task thread are seen by status-query threads without
     * locking.
     */
    private volatile STATE state;
    private volatile String description;
    private volatile int progress;
    private transient ProgressListener progressListener;
    private String targetDir;
    private List<WARNING> warnings;

    public enum WARNING {
        ADDON_NOT_INSTALLED
    }

    /**
     * Guards only the warnings list; getWarnings returns a copy taken under it so callers can
     * iterate without holding the lock.
     */
    private final transient Object LOCK = new Object();

    /**
     * The only way to build a status, since the constructor is private.
     */
    public static InstallationTaskStatus create(STATE state, String description) {
        return new InstallationTaskStatus( state, description);
    }

    private InstallationTaskStatus(STATE state, String description) {
        this.state = state;
        this.description = description;
        this.warnings = new ArrayList<WARNING>(2);
        progress = 0;
        progressListener = ProgressListener.create(0, 100, new ProgressWriter() {
            @Override
            public void persist(int reportedProgress) {
                // Runs whenever the listener persists a value, which is how getProgress follows
                // the listener.
                InstallationTaskStatus.this.progress = reportedProgress;
            }
        });
    }


    public void addWarning(WARNING warning) {
        synchronized (LOCK) {
            warnings.add(warning);
        }
    }

    public List<WARNING> getWarnings() {
        synchronized(LOCK) {
            return new ArrayList<>(warnings);
        }
    }

    public String getTargetDir() {
        return targetDir;
    }

    public InstallationTaskStatus setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public InstallationTaskStatus addProgress(int progress) {
        progressListener.report(progressListener.getCurrentProgress() + progress);
        return this;
    }


    @Override
    public STATE getState() {
        return state;
    }

    public InstallationTaskStatus setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public int getProgress() {
        return progress;
    }
}
