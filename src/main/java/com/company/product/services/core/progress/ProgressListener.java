package com.company.product.services.core.progress;

/**
 * Progress of one running job, kept within min..max, together with the job's stop flag.
 */
public class ProgressListener {

    private final int min;
    private final int max;
    private final ProgressWriter writer;
    /**
     * These are volatile so a value written by one thread is seen by others without locking.
     */
    private volatile int currentProgress;
    private volatile boolean stopped;

    public static ProgressListener create(int min, int max, ProgressWriter writer) {
        return new ProgressListener(min, max, writer);
    }

    private ProgressListener(int min, int max, ProgressWriter writer) {
        this.min = min;
        this.max = max;
        this.writer = writer;
        // Progress starts at min, and the writer is not called before the first report.
        this.currentProgress = min;
    }

    /**
     * Values outside min..max are clamped, e.g. 120 with max 100 is reported as 100.
     */
    public void report(int progress) {
        // With min above max, every value becomes min.
        currentProgress = Math.max(min, Math.min(max, progress));
        // Every report is persisted, even an unchanged value.
        writer.persist(currentProgress);
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
