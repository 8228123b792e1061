package com.mivofen.scheduler.annotation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.util.ReflectionUtils;

/**
 * Registers methods annotated with {@link RunOnce} as trigger tasks that run once,
 * optionally retrying after a delay when the run fails.
 */
public class RunOnceAnnotationBeanPostProcessor implements BeanPostProcessor, SchedulingConfigurer {
	/**
	 * Filled while beans are post-processed. Only tasks collected before configureTasks runs get
	 * registered.
	 */
	private List<RunOnceRunnable> tasks = new ArrayList<>();

	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		return bean;
	}

	public Object postProcessAfterInitialization(final Object bean, String beanName) {
		Class<?> targetClass = AopUtils.getTargetClass(bean);

		ReflectionUtils.doWithMethods(targetClass, new ReflectionUtils.MethodCallback() {
			@Override
			public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
				RunOnce runOnce = AnnotationUtils.getAnnotation(method, RunOnce.class);

				if (runOnce != null) {
					// The method is called on the bean as given, so a proxy's interface method is used.
					tasks.add(new RunOnceRunnable(bean, AopUtils.selectInvocableMethod(method, bean.getClass()), runOnce));
				}
			}
		});

		return bean;
	}

	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		for (RunOnceRunnable task: tasks) {
			// The same object is task and trigger, so the trigger sees the time that run() just
			// set.
			taskRegistrar.addTriggerTask(task, task);
		}
	}

	private static class RunOnceRunnable extends ScheduledMethodRunnable implements Trigger {
		private final RunOnce runInfo;
		/**
		 * Starts at construction time, so the first run is due as soon as scheduling begins.
		 */
		private Date nextExecutionTime = new Date();

		public RunOnceRunnable(Object bean, Method method, RunOnce runInfo) {
			super(bean, method);
			this.runInfo = runInfo;
		}

		@Override
		public void run() {
			// a null next execution time ends the schedule unless a retry is set below
			nextExecutionTime = null;

			try {
				super.run();
			} catch (RuntimeException ex) {
				if (runInfo.retryOnFailure()) {
					// Measured from the failure. With the default 5000, the retry is due 5 s after
					// the failed run ends.
					nextExecutionTime = LocalDateTime.now().plusMillis(runInfo.retryDelayMillis()).toDate();
				}

				// Rethrown so the scheduler's error handling still sees the failure. The retry
				// time is already set.
				throw ex;
			}
		}

		@Override
		public Date nextExecutionTime(TriggerContext triggerContext) {
			return nextExecutionTime;
		}
	}
}
