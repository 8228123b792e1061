package com.mivofen.scheduler.annotation;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.interceptor.AsyncExecutionInterceptor;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Runs the intercepted call on the executor and waits for it: the caller gets the method's own
 * return value, and its exception.
 */
public class SyncExecutionInterceptor extends AsyncExecutionInterceptor {

    /**
     * @param defaultExecutor the executor to use, or {@code null} to look up the default
     * TaskExecutor in the bean factory
     */
    public SyncExecutionInterceptor(Executor defaultExecutor) {
        super(defaultExecutor);
    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // Without a target, the declared method selects the executor.
        Class<?> targetClass = (invocation.getThis() != null ? AopUtils.getTargetClass(invocation.getThis()) : null);
        // The implementation's unbridged method, not the interface's, is what selects the
        // executor.
        Method specificMethod = ClassUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        AsyncTaskExecutor executor = determineAsyncExecutor(BridgeMethodResolver.findBridgedMethod(specificMethod));
        if (executor == null) {
            throw new IllegalStateException("No executor specified and no default executor set on SyncExecutionInterceptor either");
        }

        Future<Object> result = executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    return invocation.proceed();
                }
                catch (Throwable ex) {
                    // Exceptions and Errors pass through unchanged; any other Throwable becomes an
                    // UndeclaredThrowableException, so the return below is never reached.
                    ReflectionUtils.rethrowException(ex);
                    return null;
                }
            }
        });
        try {
            // Blocks with no timeout. An interrupt while waiting throws InterruptedException to
            // the caller and leaves the task running.
            return result.get();
        }
        catch (ExecutionException ex) {
            // Unwrapped so the caller sees the method's own exception rather than
            // ExecutionException.
            throw ex.getCause();
        }
    }

}
