/*
 * Provides the default thread pools for async, sync, scheduled and Quartz work, and registers the
 * post-processors for run-once and delayed methods. As AsyncConfigurer and SyncConfigurer it hands
 * its executor to the async and sync infrastructure. Pool sizes come from the setters, which must
 * run before afterPropertiesSet or the bean methods read them. Every pool prefixes its thread
 * names with the project.name property.
 */
package com.mivofen.scheduler.annotation;

import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableAsync
@EnableSync
@EnableScheduling
public class DefaultSchedulerConfiguration extends QuartzSchedulerConfiguration implements
        AsyncConfigurer,
        SyncConfigurer,
        InitializingBean {

    @Value("${project.name}")
    private String projectName;

    private int executorThreadPoolSize = 10;

    private int quartzThreadPoolSize = 5;

    private int schedulerThreadPoolSize = 5;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Builds a Quartz pool only when none was supplied, with core size 1 and max size
        // quartzThreadPoolSize (5 by default). No bean owns this pool, so nothing shuts it down when
        // the context closes: its threads are daemons so that they do not keep the JVM alive.
        if(getQuartzJobExecutor() == null) {
            ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
            threadPoolTaskExecutor.setCorePoolSize(1);
            threadPoolTaskExecutor.setMaxPoolSize(quartzThreadPoolSize);
            threadPoolTaskExecutor.setThreadNamePrefix(projectName + "-quartz-");
            threadPoolTaskExecutor.setDaemon(true);
            threadPoolTaskExecutor.initialize();
            setQuartzJobExecutor(threadPoolTaskExecutor);
        }
    }

    /**
     * Core size 1 and max size executorThreadPoolSize (10 by default); Spring manages this bean,
     * so the pool shuts down with the context.
     */
    @Override
    @Bean(name = "taskExecutor")
    public TaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(1);
        threadPoolTaskExecutor.setMaxPoolSize(executorThreadPoolSize);
        threadPoolTaskExecutor.setThreadNamePrefix(projectName + "-executor-");
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    @Override
    public Executor getAsyncExecutor() {
        return taskExecutor();
    }

    @Override
    public Executor getSyncExecutor() {
        return taskExecutor();
    }

    /**
     * A fixed pool of schedulerThreadPoolSize threads (5 by default); under the name taskScheduler
     * it is also the default that DelayedExecutionInterceptor looks up.
     */
    @Override
    @Bean
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(schedulerThreadPoolSize);
        threadPoolTaskScheduler.setThreadNamePrefix(projectName + "-scheduler-");
        threadPoolTaskScheduler.initialize();
        return threadPoolTaskScheduler;
    }

    /**
     * Static so Spring can create this post-processor without first instantiating the
     * configuration class itself.
     */
    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static RunOnceAnnotationBeanPostProcessor runOnceAnnotationBeanPostProcessor() {
        return new RunOnceAnnotationBeanPostProcessor();
    }

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static DelayedAnnotationBeanPostProcessor delayedAnnotationBeanPostProcessor() {
        return new DelayedAnnotationBeanPostProcessor();
    }

    public void setQuartzThreadPoolSize(int quartzThreadPoolSize) {
        this.quartzThreadPoolSize = quartzThreadPoolSize;
    }

    public void setExecutorThreadPoolSize(int executorThreadPoolSize) {
        this.executorThreadPoolSize = executorThreadPoolSize;
    }

    public void setSchedulerThreadPoolSize(int schedulerThreadPoolSize) {
        this.schedulerThreadPoolSize = schedulerThreadPoolSize;
    }

    /**
     * Returning null leaves Spring's default handler in charge of exceptions from void async
     * methods.
     */
    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return null;
    }

}
