/*
 * Quartz job that calls a method by name on a context bean, with both names read from the merged
 * job data that buildDataMap writes. The method is looked up by name alone, with no parameter
 * types, and is invoked with no arguments. The subclasses add Quartz's no-concurrency and
 * JTA-transaction annotations to the same behaviour.
 */
package com.mivofen.scheduler.quartz;

import java.lang.reflect.Method;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.ExecuteInJTATransaction;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * Calls the no-argument method named in the job data on the named bean.
 */
public class MethodInvokingQuartzJob implements Job {
	private static final String METHOD_NAME = "methodName";

	private static final String BEAN_NAME = "beanName";

	@Autowired
	private ApplicationContext applicationContext;

	public static JobDataMap buildDataMap(String methodName, String beanName) {
		JobDataMap dataMap = new JobDataMap();
		dataMap.put(METHOD_NAME, methodName);
		dataMap.put(BEAN_NAME, beanName);
		return dataMap;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Object bean = applicationContext.getBean(dataMap.getString(BEAN_NAME));
		// Given only a name, findMethod searches the class and its superclasses and returns the
		// first match, or null; a null makes makeAccessible throw inside the try, and that failure
		// is wrapped like any other.
		Method method = ReflectionUtils.findMethod(bean.getClass(), dataMap.getString(METHOD_NAME));
		try {
			ReflectionUtils.makeAccessible(method);
			method.invoke(bean);
		} catch (Exception ex) {
			// Reflection wraps the method's own exception in InvocationTargetException, so that
			// wrapper becomes the cause seen by Quartz.
			throw new JobExecutionException(ex);
		}
	}

	@DisallowConcurrentExecution
	public static class NonConcurrent extends MethodInvokingQuartzJob {
	}

	@ExecuteInJTATransaction
	public static class InTransaction extends MethodInvokingQuartzJob {
	}

	@DisallowConcurrentExecution
	@ExecuteInJTATransaction
	public static class NonConcurrentAndInTransaction extends MethodInvokingQuartzJob {
	}
}
