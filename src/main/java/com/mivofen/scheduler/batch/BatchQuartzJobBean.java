/*
 * Quartz job that looks up a Spring Batch Job bean by the name stored under the beanName key and
 * runs it through the context's JobLauncher. The trigger's fire time is the only job parameter, so
 * firings at different times give different parameters. buildDataMap writes the job data this
 * lookup reads. The nested subclasses add Quartz's no-concurrency and JTA-transaction annotations,
 * alone or together, without changing how the job runs.
 */
package com.mivofen.scheduler.batch;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.ExecuteInJTATransaction;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Launches the Spring Batch job bean named in the job data, with the fire time as job parameter so
 * each firing is a new job instance.
 */
public class BatchQuartzJobBean extends QuartzJobBean {
	private static final String BEAN_NAME = "beanName";

	/**
	 * Quartz creates the job instance, so this field is filled only if the job factory autowires
	 * that instance, as AutowiringSpringBeanJobFactory does; without it executeInternal fails on a
	 * null.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	public static JobDataMap buildDataMap(String beanName) {
		JobDataMap dataMap = new JobDataMap();
		dataMap.put(BEAN_NAME, beanName);
		return dataMap;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		Job job = applicationContext.getBean(context.getMergedJobDataMap().getString(BEAN_NAME), Job.class);
		JobParameters parameters = new JobParametersBuilder().addDate("fireTime", context.getFireTime()).toJobParameters();
		try {
			// Any exception from launching is wrapped in JobExecutionException, so Quartz records
			// the firing as failed.
			applicationContext.getBean(JobLauncher.class).run(job, parameters);
		} catch (Exception ex) {
			throw new JobExecutionException(ex);
		}
	}

	@DisallowConcurrentExecution
	public static class NonConcurrent extends BatchQuartzJobBean {
	}

	@ExecuteInJTATransaction
	public static class InTransaction extends BatchQuartzJobBean {
	}

	@DisallowConcurrentExecution
	@ExecuteInJTATransaction
	public static class NonConcurrentAndInTransaction extends BatchQuartzJobBean {
	}
}
