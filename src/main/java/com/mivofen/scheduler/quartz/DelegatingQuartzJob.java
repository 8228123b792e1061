/*
 * Quartz job that forwards each execution to the Job bean whose name buildDataMap stored under the
 * beanName key, and passes the same execution context on. The nested subclasses only add Quartz's
 * no-concurrency and JTA-transaction annotations, so the same delegation can be scheduled with
 * those behaviours.
 */
package com.mivofen.scheduler.quartz;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.ExecuteInJTATransaction;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Runs the Job bean named in the job data, a new instance each time (prototype scope), with the
 * same execution context.
 */
public class DelegatingQuartzJob implements Job {
	private static final String BEAN_NAME = "beanName";

	/**
	 * Filled only when the job factory autowires each job instance; otherwise it is null in
	 * execute.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	public static JobDataMap buildDataMap(String beanName) {
		JobDataMap dataMap = new JobDataMap();
		dataMap.put(BEAN_NAME, beanName);
		return dataMap;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String beanName = context.getMergedJobDataMap().getString(BEAN_NAME);
		// The merged map overlays trigger data on job data, so a trigger can override the bean
		// name. Exceptions from the delegate reach Quartz unchanged.
		applicationContext.getBean(beanName, Job.class).execute(context);
	}

	@DisallowConcurrentExecution
	public static class NonConcurrent extends DelegatingQuartzJob {
	}

	@ExecuteInJTATransaction
	public static class InTransaction extends DelegatingQuartzJob {
	}

	@DisallowConcurrentExecution
	@ExecuteInJTATransaction
	public static class NonConcurrentAndInTransaction extends DelegatingQuartzJob {
	}
}
