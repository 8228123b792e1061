/*
 * Job factory that lets Quartz job instances receive @Autowired fields. The context's bean factory
 * is stored when Spring hands the context over, and each job instance the parent factory builds is
 * autowired from it before being returned to Quartz.
 */
package com.mivofen.scheduler.quartz;

import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * A job factory that autowires each job instance it creates from the application context.
 */
public class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory implements ApplicationContextAware {
	private AutowireCapableBeanFactory beanFactory;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.beanFactory = applicationContext.getAutowireCapableBeanFactory();
	}

	@Override
	protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
		Object job = super.createJobInstance(bundle);
		// setApplicationContext must have run first; until then beanFactory is null here.
		beanFactory.autowireBean(job);
		return job;
	}
}
