/*
 * Supplies the executor that runs Quartz jobs and Quartz properties.
 */
package com.mivofen.scheduler.annotation;

import java.util.Properties;
import java.util.concurrent.Executor;

public interface QuartzConfigurer {

    Executor getQuartzJobExecutor();

    Properties getQuartzProperties();
}
