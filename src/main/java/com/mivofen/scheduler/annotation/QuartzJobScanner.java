/*
 * Turns QuartzJob annotations into Quartz job details and registers them with the context's
 * Scheduler once the context is refreshed. During bean factory post-processing it reads the
 * annotation from each concrete bean class or @Bean factory method. For Quartz jobs and Spring
 * Batch jobs it builds a JobDetail whose job class is either the bean class itself or a wrapper
 * that receives the bean name. After bean initialization it does the same for annotated plain
 * methods, using a method-invoking wrapper. All details go into one map keyed by JobKey; on
 * refresh, listeners are attached, then jobs are stored, then trigger beans are scheduled, so each
 * trigger finds its job already stored.
 */
package com.mivofen.scheduler.annotation;

import com.mivofen.scheduler.batch.BatchQuartzJobBean;
import com.mivofen.scheduler.quartz.DelegatingQuartzJob;
import com.mivofen.scheduler.quartz.MethodInvokingQuartzJob;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.ExecuteInJTATransaction;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.ListenerManager;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.JobDetailImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.CannotLoadBeanClassException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.StandardMethodMetadata;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class QuartzJobScanner implements
		BeanFactoryPostProcessor, BeanPostProcessor, Ordered,
		BeanClassLoaderAware, ApplicationContextAware,
		ApplicationListener<ContextRefreshedEvent> {

	private static final Logger LOG = LoggerFactory.getLogger(QuartzJobScanner.class);

	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

	/**
	 * Shared between the post-processing phases and the refresh listener; keyed by the
	 * annotation's name and group, so a later job with the same key replaces the earlier one.
	 */
	private final Map<JobKey, JobDetail> jobDetails = new ConcurrentHashMap<JobKey, JobDetail>();

	private ApplicationContext applicationContext;

	@Override
	public int getOrder() {
		// Lowest precedence places this after ordered post-processors, so a bean may already be
		// proxied when it reaches postProcessAfterInitialization, which is why the target class is
		// looked up there.
		return Ordered.LOWEST_PRECEDENCE;
	}

	@Override
	public void setBeanClassLoader(ClassLoader beanClassLoader) {
		this.beanClassLoader = beanClassLoader;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext; 
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		for (String beanName: beanFactory.getBeanDefinitionNames()) {
			BeanDefinition bd = beanFactory.getBeanDefinition(beanName);

			// Abstract definitions are templates that never produce a bean of their own, so they
			// are skipped.
			if (!bd.isAbstract() && bd instanceof AbstractBeanDefinition) {
				AbstractBeanDefinition abd = (AbstractBeanDefinition) bd;
				Class<?> beanClass = null;

				QuartzJob annot = null;

				// @Bean factory methods carry the annotation on the method itself
				if (bd.getSource() instanceof StandardMethodMetadata) {
					StandardMethodMetadata methodMetadata = (StandardMethodMetadata) bd.getSource();
					Method method = methodMetadata.getIntrospectedMethod();

					// The declared return type stands in for the bean class; if it is an interface
					// or abstract type, the job later falls to the delegating wrapper.
					beanClass = method.getReturnType();
					annot = AnnotationUtils.findAnnotation(method, QuartzJob.class);
				} else {
					if (abd.hasBeanClass()) {
						beanClass = abd.getBeanClass();
					}

					if (beanClass == null) {
						try {
							// Resolving may load the class through the bean class loader; a
							// definition without a class name yields null, and the bean is then
							// skipped because no annotation can be found.
							beanClass = abd.resolveBeanClass(beanClassLoader);
						} catch (ClassNotFoundException ex) {
							throw new CannotLoadBeanClassException(abd.getResourceDescription(),
									beanName, abd.getBeanClassName(), ex);
						}
					}

					if (beanClass != null) {
						annot = AnnotationUtils.findAnnotation(beanClass, QuartzJob.class);
					}
				}

				if (annot != null) {
					JobDetailImpl jobDetail = createJobDetail(annot);

					if (Job.class.isAssignableFrom(beanClass)) {
						// Prototype scope makes each request for this bean yield a new instance.
						bd.setScope(ConfigurableBeanFactory.SCOPE_PROTOTYPE);

						// Quartz instantiates the job class itself and reads
						// DisallowConcurrentExecution and ExecuteInJTATransaction from it, so an
						// abstract class, an interface, or a class missing an annotation that a
						// flag asks for is not used directly. For example, a concrete job with
						// disallowConcurrentExecution=true but no DisallowConcurrentExecution gets
						// the NonConcurrent delegate.
						if (Modifier.isAbstract(beanClass.getModifiers()) || beanClass.isInterface() ||
								(annot.disallowConcurrentExecution() && !beanClass.isAnnotationPresent(DisallowConcurrentExecution.class)) ||
								(annot.executeInJTATransaction() && !beanClass.isAnnotationPresent(ExecuteInJTATransaction.class))) {
							jobDetail.setJobClass(delegateJobClass(annot));
							jobDetail.setJobDataMap(DelegatingQuartzJob.buildDataMap(beanName));
						} else {
							@SuppressWarnings("unchecked")
							Class<? extends Job> concreteJobClass = (Class<? extends Job>) beanClass;
							jobDetail.setJobClass(concreteJobClass);
						}
					} else if (org.springframework.batch.core.Job.class.isAssignableFrom(beanClass)) {
						// Spring Batch jobs are not Quartz jobs, so they always run through the
						// batch wrapper, which receives the bean name in its data map.
						jobDetail.setJobClass(batchJobClass(annot));
						jobDetail.setJobDataMap(BatchQuartzJobBean.buildDataMap(beanName));
					} else {
						// Any other annotated type stops context startup here rather than failing
						// at the first run.
						throw new IllegalStateException("QuartzJob annotations are not supported on bean of type: " + beanClass);
					}

					jobDetails.put(jobDetail.getKey(), jobDetail);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends DelegatingQuartzJob> delegateJobClass(QuartzJob annot) {
		if (annot.disallowConcurrentExecution() && annot.executeInJTATransaction()) {
			return DelegatingQuartzJob.NonConcurrentAndInTransaction.class;
		}
		else if (annot.disallowConcurrentExecution()) {
			return DelegatingQuartzJob.NonConcurrent.class;
		}
		else if (annot.executeInJTATransaction()) {
			return DelegatingQuartzJob.InTransaction.class;
		}

		return DelegatingQuartzJob.class;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends BatchQuartzJobBean> batchJobClass(QuartzJob annot) {
		if (annot.disallowConcurrentExecution() && annot.executeInJTATransaction()) {
			return BatchQuartzJobBean.NonConcurrentAndInTransaction.class;
		}
		else if (annot.disallowConcurrentExecution()) {
			return BatchQuartzJobBean.NonConcurrent.class;
		}
		else if (annot.executeInJTATransaction()) {
			return BatchQuartzJobBean.InTransaction.class;
		}

		return BatchQuartzJobBean.class;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends MethodInvokingQuartzJob> methodInvokingJobClass(QuartzJob annot) {
		if (annot.disallowConcurrentExecution() && annot.executeInJTATransaction()) {
			return MethodInvokingQuartzJob.NonConcurrentAndInTransaction.class;
		}
		else if (annot.disallowConcurrentExecution()) {
			return MethodInvokingQuartzJob.NonConcurrent.class;
		}
		else if (annot.executeInJTATransaction()) {
			return MethodInvokingQuartzJob.InTransaction.class;
		}

		return MethodInvokingQuartzJob.class;
	}

	private JobDetailImpl createJobDetail(QuartzJob annot) {
		JobDetailImpl jobDetail = new JobDetailImpl();
		// Name and group form the JobKey used both in the map and in the scheduler's store.
		jobDetail.setName(annot.name());
		jobDetail.setGroup(annot.group());
		jobDetail.setDurability(annot.durable());
		jobDetail.setRequestsRecovery(annot.requestsRecovery());

		String description = annot.description();
		// An empty description is left unset rather than stored as an empty string.
		if (!"".equals(description)) {
			jobDetail.setDescription(description);
		}
		
		return jobDetail;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
		// Methods are read from the target class so that annotations on a proxied bean's class are
		// found; the bean itself is returned unchanged.
		Class<?> targetClass = AopUtils.getTargetClass(bean);

		ReflectionUtils.doWithMethods(targetClass, new ReflectionUtils.MethodCallback() {
			@Override
			public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
				// Only reached for methods the filter below accepted, so the annotation is present
				// here.
				QuartzJob annot = method.getAnnotation(QuartzJob.class);

				JobDetailImpl jobDetail = createJobDetail(annot);
				jobDetail.setJobClass(methodInvokingJobClass(annot));
				// Only the method name and the bean name go into the data map, not the bean
				// instance.
				jobDetail.setJobDataMap(MethodInvokingQuartzJob.buildDataMap(method.getName(), beanName));
				jobDetails.put(jobDetail.getKey(), jobDetail);
			}
		}, new ReflectionUtils.MethodFilter() {
			@Override
			public boolean matches(Method method) {
				// Methods also marked @Bean were already handled as factory methods in
				// postProcessBeanFactory, so they are excluded to avoid a second job for the same
				// annotation.
				return (AnnotationUtils.findAnnotation(method, Bean.class) == null) && method.isAnnotationPresent(QuartzJob.class);
			}
		});

		return bean;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Child contexts publish their own refresh events; only this scanner's own context
		// triggers registration.
		if (event.getApplicationContext() != applicationContext) {
			return;
		}

		// Fails if the context holds no Scheduler or more than one.
		Scheduler scheduler = applicationContext.getBean(Scheduler.class);

		ListenerManager listenerManager = null;

		try {
			listenerManager = scheduler.getListenerManager();
		} catch (SchedulerException ex) {
			// The failure is logged and only listener registration is skipped; jobs and triggers
			// are still processed below.
			LOG.error(ex.getMessage(), ex);
		}

		if (listenerManager != null) {
			Map<String,SchedulerListener> schedulerListeners = applicationContext.getBeansOfType(SchedulerListener.class);

			for (SchedulerListener listener: schedulerListeners.values()) {
				listenerManager.addSchedulerListener(listener);
			}

			Map<String,JobListener> jobListeners = applicationContext.getBeansOfType(JobListener.class);

			for (JobListener listener: jobListeners.values()) {
				// A listener that also implements Matcher selects its own jobs; otherwise it is
				// registered without a matcher and receives events for all jobs.
				if (listener instanceof Matcher) {
					listenerManager.addJobListener(listener, (Matcher) listener);
				} else {
					listenerManager.addJobListener(listener);
				}
			}

			Map<String,TriggerListener> triggerListeners = applicationContext.getBeansOfType(TriggerListener.class);

			for (TriggerListener listener: triggerListeners.values()) {
				if (listener instanceof Matcher) {
					listenerManager.addTriggerListener(listener, (Matcher) listener);
				} else {
					listenerManager.addTriggerListener(listener);
				}
			}
		}

		for (JobDetail jobDetail: this.jobDetails.values()) {
			try {
				// Replaces any stored job with the same key and keeps non-durable jobs stored
				// before any trigger points at them, which the trigger loop below relies on.
				scheduler.addJob(jobDetail, true, true);
			} catch (SchedulerException ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}

		Map<String,Trigger> triggers = applicationContext.getBeansOfType(Trigger.class);
		for (Trigger trigger: triggers.values()) {
			try {
				// A persistent store may already hold a trigger with this key from an earlier
				// start, so it is replaced instead of added again, which would fail on the
				// duplicate key.
				if (scheduler.checkExists(trigger.getKey())) {
					scheduler.rescheduleJob(trigger.getKey(), trigger);
				} else {
					scheduler.scheduleJob(trigger);
				}
			} catch (SchedulerException ex) {
				// Each trigger fails on its own; one failing trigger does not stop the rest from
				// being scheduled.
				LOG.error(ex.getMessage(), ex);
			}
		}
	}

	private static class QuartzJobWrapper {
		private String name;
		private String group;
		private String description;
		private boolean requestsRecovery;
		private boolean durable;
		private boolean disallowConcurrentExecution;
		private boolean executeInJTATransaction;

		@SuppressWarnings("unused")
		public QuartzJobWrapper(AnnotationAttributes attrs) {
			this.name = attrs.getString("name");
			this.group = attrs.getString("group");
			this.description = attrs.getString("description");
			this.requestsRecovery = attrs.getBoolean("requestsRecovery");
			this.durable = attrs.getBoolean("durable");
			this.disallowConcurrentExecution = attrs.getBoolean("disallowConcurrentExecution");
			this.executeInJTATransaction = attrs.getBoolean("executeInJTATransaction");
		}
	}
}
