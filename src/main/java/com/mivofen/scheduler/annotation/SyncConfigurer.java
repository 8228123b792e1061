package com.mivofen.scheduler.annotation;

import java.util.concurrent.Executor;

import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;

/**
 * Supplies the executor that runs {@link Sync} calls; at most one may exist.
 */
public interface SyncConfigurer {

    /**
     * Every Sync call waits on this executor; with one thread, a Sync call made from another waits
     * forever.
     */
    Executor getSyncExecutor();

    TaskExecutor taskExecutor();

    TaskScheduler taskScheduler();
}
