package com.mivofen.scheduler.annotation;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureTask;

public class DelayedExecutionInterceptor implements MethodInterceptor, Ordered, BeanFactoryAware {

    /**
     * The bean name of the default {@link TaskScheduler}: {@value}.
     */
    public static final String DEFAULT_TASK_SCHEDULER_BEAN_NAME = "taskScheduler";

    /**
     * Per-method cache of delay and scheduler. It is concurrent because invoke runs on many caller
     * threads, and entries are never removed.
     */
    private final Map<Method, MethodSchedule> schedulers =
            new ConcurrentHashMap<Method, MethodSchedule>(16);

    protected final Log logger = LogFactory.getLog(getClass());

    private TaskScheduler defaultScheduler;

    private BeanFactory beanFactory;


    /**
     * Create a new {@link DelayedExecutionInterceptor} without a default scheduler;
     * it will be looked up in the bean factory when first needed.
     */
    public DelayedExecutionInterceptor() {
        // With a null default, the scheduler is looked up lazily in determineMethodSchedule.
        this.defaultScheduler = null;
    }

    /**
     * Create a new {@link DelayedExecutionInterceptor} with the given default scheduler.
     * @param defaultExecutor a {@link TaskScheduler} or {@link ScheduledExecutorService},
     * or {@code null} to look up the default scheduler in the bean factory
     */
    public DelayedExecutionInterceptor(Object defaultExecutor) {
        // A ScheduledExecutorService is adapted through ConcurrentTaskScheduler; any other
        // non-null type is rejected.
        if (defaultExecutor == null) {
            this.defaultScheduler = null;
        }
        else if (defaultExecutor instanceof TaskScheduler) {
            this.defaultScheduler = (TaskScheduler) defaultExecutor;
        }
        else if (defaultExecutor instanceof ScheduledExecutorService) {
            this.defaultScheduler = new ConcurrentTaskScheduler((ScheduledExecutorService) defaultExecutor);
        }
        else {
            throw new IllegalArgumentException(
                    "Unsupported scheduler type: " + defaultExecutor.getClass());
        }
    }


    /**
     * Intercept the given method invocation, schedule the actual calling of the method
     * on the correct task scheduler after the configured delay and return immediately to the caller.
     * @param invocation the method to intercept and delay
     * @return {@link Future} if the original method returns {@code Future}; otherwise {@code null}.
     */
    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // Resolves the method on the target class and through bridge methods, so annotations on
        // the implementation are found. targetClass is null when there is no target object.
        Class<?> targetClass = (invocation.getThis() != null ? AopUtils.getTargetClass(invocation.getThis()) : null);
        Method specificMethod = ClassUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        final Method userDeclaredMethod = BridgeMethodResolver.findBridgedMethod(specificMethod);

        MethodSchedule methodSchedule = determineMethodSchedule(userDeclaredMethod);
        if (methodSchedule == null) {
            throw new IllegalStateException("No scheduler specified and no default scheduler set on DelayedExecutionInterceptor either");
        }

        // The real call runs on the scheduler thread. A Future returned by the method is unwrapped
        // with get(), so the outer handle yields the plain value; exceptions are rethrown so the
        // handle completes with them.
        Callable<Object> task = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    Object result = invocation.proceed();
                    if (result instanceof Future) {
                        return ((Future<?>) result).get();
                    }
                }
                catch (Throwable ex) {
                    ReflectionUtils.rethrowException(ex);
                }
                return null;
            }
        };

        // The start time is now plus the delay in milliseconds. For example, a delay of 5000
        // schedules the call five seconds after invoke; a delay of 0 runs as soon as the scheduler
        // can.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendar.getTimeInMillis() + methodSchedule.delay);
        // The handle type follows the intercepted method's declared return type, not
        // userDeclaredMethod's.
        return doSubmit(task, methodSchedule.scheduler, calendar.getTime(), invocation.getMethod().getReturnType());
    }

    /**
     * Delegate for actually scheduling the given task with the chosen scheduler.
     * @param task the task to execute
     * @param scheduler the chosen scheduler
     * @param startTime the task should not start until this date
     * @param returnType the declared return type (potentially a {@link Future} variant)
     * @return the execution result (potentially a corresponding {@link Future} handle)
     */
    protected Object doSubmit(final Callable<Object> task, TaskScheduler scheduler, Date startTime, Class<?> returnType) {
        // ListenableFuture is checked before Future because every ListenableFuture is also a
        // Future.
        if (ListenableFuture.class.isAssignableFrom(returnType)) {
            ListenableFutureTask<Object> listenableFutureTask = new ListenableFutureTask<>(task);
            scheduler.schedule(listenableFutureTask, startTime);
            return listenableFutureTask;
        }
        else if (Future.class.isAssignableFrom(returnType)) {
            FutureTask<Object> futureTask = new FutureTask<Object>(task);
            scheduler.schedule(futureTask, startTime);
            return futureTask;
        }
        else {
            // For non-Future return types the task is still scheduled, but the caller receives
            // null. A failure is rethrown so the scheduler's error handler sees it.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.call();
                    }
                    catch (Exception ex) {
                        ReflectionUtils.rethrowRuntimeException(ex);
                    }
                }
            }, startTime);
            return null;
        }
    }


    /**
     * This implementation returns {@code Ordered.HIGHEST_PRECEDENCE}.
     */
    @Override
    public int getOrder() {
        // As highest precedence, this interceptor is placed outermost among ordered interceptors.
        return Ordered.HIGHEST_PRECEDENCE;
    }


    /**
     * Determine delay & scheduler for the specified method.
     */
    protected MethodSchedule determineMethodSchedule(Method method) {
        // This check is not locked. Two threads may both resolve the same method, and the later
        // put replaces the earlier entry with an equal one.
        MethodSchedule schedule = this.schedulers.get(method);
        if (schedule == null) {
            TaskScheduler targetScheduler = null;
            // Precondition: the method or its declaring class carries @Delayed, because the result
            // is dereferenced right away.
            Delayed delayed = getDelayedAnnotation(method);
            String qualifier = delayed.scheduler();
            // A non-empty qualifier selects a qualified or named scheduler bean; an empty one uses
            // the default scheduler.
            if (StringUtils.hasLength(qualifier)) {
                targetScheduler = findQualifiedScheduler(this.beanFactory, qualifier);
            }
            else
            {
                targetScheduler = this.defaultScheduler;
                if (targetScheduler == null) {
                    // The default scheduler is looked up once under the cache's lock and then
                    // reused by all methods.
                    synchronized (this.schedulers) {
                        if (this.defaultScheduler == null) {
                            this.defaultScheduler = getDefaultScheduler(this.beanFactory);
                        }
                        targetScheduler = this.defaultScheduler;
                    }
                }
            }
            // Nothing is cached in this case, so the lookup is retried on the next call.
            if (targetScheduler == null) {
                return null;
            }
            schedule = new MethodSchedule(delayed.delay(), targetScheduler);
            this.schedulers.put(method, schedule);
        }
        return schedule;
    }

    /**
     * Return the default task scheduler to use for executing delayed methods.
     * @param beanFactory the beanFactory
     * @return the task scheduler to use, or {@code null} if none could be found
     * @see #DEFAULT_TASK_SCHEDULER_BEAN_NAME
     */
    protected TaskScheduler getDefaultScheduler(BeanFactory beanFactory) {
        // Lookup order is the single TaskScheduler bean, then the one named "taskScheduler". It
        // returns null when the factory is unset or neither is found.
        if (beanFactory != null) {
            try {
                // Search for a unique TaskScheduler bean first, then fall back to the default bean name.
                return beanFactory.getBean(TaskScheduler.class);
            }
            catch (NoUniqueBeanDefinitionException ex) {
                try {
                    return beanFactory.getBean(DEFAULT_TASK_SCHEDULER_BEAN_NAME, TaskScheduler.class);
                }
                catch (NoSuchBeanDefinitionException ex2) {
                    if (logger.isInfoEnabled()) {
                        logger.info("More than one TaskExecutor bean found within the context, and none is named " +
                                "'taskExecutor'. Mark one of them as primary or name it 'taskExecutor' (possibly " +
                                "as an alias) in order to use it for async processing: " + ex.getNumberOfBeansFound());
                    }
                }
            }
            catch (NoSuchBeanDefinitionException ex) {
                logger.debug("Could not find default TaskExecutor bean", ex);
                logger.info("No TaskExecutor bean found for async processing");
            }
        }
        return null;
    }

    /**
     * Determine a qualified scheduler for the given method.
     */
    protected TaskScheduler findQualifiedScheduler(BeanFactory beanFactory, String qualifier) {
        // A qualified scheduler needs the bean factory, so a missing one fails here with the
        // qualifier named in the message.
        if (beanFactory == null) {
            throw new IllegalStateException("BeanFactory must be set on " + getClass().getSimpleName() +
                    " to access qualified executor '" + qualifier + "'");
        }
        // Matches on qualifier or bean name, and throws when no TaskScheduler matches.
        return BeanFactoryAnnotationUtils.qualifiedBeanOfType(beanFactory, TaskScheduler.class, qualifier);
    }

    /**
     * Return the {@linkplain Delayed annotation value} for the
     * specified {@linkplain Method method} or its enclosing
     * {@linkplain Class class}.
     * <p>If the {@linkplain Delayed annotation} is not found
     * on the specified {@linkplain Method method} itself,
     * the {@linkplain Class class} of the method will be
     * searched.
     */
    private Delayed getDelayedAnnotation(Method method) {
        // findAnnotation also searches meta-annotations and overridden methods. The class-level
        // annotation applies only when the method has none.
        Delayed delayed = AnnotationUtils.findAnnotation(method, Delayed.class);
        if (delayed == null) {
            delayed = AnnotationUtils.findAnnotation(method.getDeclaringClass(), Delayed.class);
        }
        return delayed;
    }

    /**
     * Set the BeanFactory to be used to resolve the {@link TaskScheduler} by qualifier.
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }


    /**
     * The delay and scheduler cached per method. Both fields are set only in the constructor.
     */
    protected static class MethodSchedule {
        private long delay;
        private TaskScheduler scheduler;

        public MethodSchedule(long delay, TaskScheduler scheduler) {
            this.delay = delay;
            this.scheduler = scheduler;
        }
    }

}
