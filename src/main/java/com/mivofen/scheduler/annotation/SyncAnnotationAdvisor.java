package com.mivofen.scheduler.annotation;

import java.util.concurrent.Executor;

import org.aopalliance.aop.Advice;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.scheduling.annotation.AsyncAnnotationAdvisor;

/**
 * Simple subclass of {@link AsyncAnnotationAdvisor} that supports the
 * {@link Sync} annotation type.
 */
public class SyncAnnotationAdvisor extends AsyncAnnotationAdvisor {

	/**
	 * Creates a new {@link SyncAnnotationAdvisor} with the standard executors.
	 */
	public SyncAnnotationAdvisor() {
		super();
		// Only Sync annotations select methods for this advice, not @Async.
		setAsyncAnnotationType(Sync.class);
	}

	/**
	 * Creates a new {@link SyncAnnotationAdvisor} with the given executor.
	 * 
	 * @param executor
	 */
	public SyncAnnotationAdvisor(Executor executor) {
		// The handler is null because buildAdvice never uses it.
		super(executor, null);
		setAsyncAnnotationType(Sync.class);
	}

	@Override
	protected Advice buildAdvice(Executor executor, AsyncUncaughtExceptionHandler exceptionHandler) {
		// the exceptionHandler is not used in the sync case
		return new SyncExecutionInterceptor(executor);
	}
}
