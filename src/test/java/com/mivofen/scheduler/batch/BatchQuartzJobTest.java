/*
 * Runs a Spring Batch job through the Quartz scheduler from ExampleConfiguration and checks that
 * two firings of one trigger give two completed, separate job instances. The tasklet pushes each
 * job execution id into the shared static queue, and the test takes the ids from that queue in
 * firing order. For each id, completed() polls the JobExplorer until that execution stops running.
 * Batch tables are created in the example's PostgreSQL database so the job repository has
 * somewhere to write.
 */
package com.mivofen.scheduler.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mivofen.scheduler.annotation.QuartzJob;
import com.mivofen.scheduler.example.ExampleConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = BatchQuartzJobTest.Config.class)
@DirtiesContext
public class BatchQuartzJobTest {
	/**
	 * Static so the tasklet, which runs on a scheduler thread, and the test instance share it; a
	 * blocking queue lets the test wait for each firing with a timeout.
	 */
	static final BlockingQueue<Long> JOB_EXECUTION_IDS = new LinkedBlockingQueue<Long>();

	/**
	 * Spring Batch's configuration and the example's both name a bean "transactionManager", so the
	 * context holds one transaction manager, as quartzScheduler needs.
	 */
	@Configuration
	@EnableBatchProcessing
	@Import(ExampleConfiguration.class)
	public static class Config {
		@Bean
		public DataSourceInitializer batchTables(DataSource dataSource) {
			DataSourceInitializer initializer = new DataSourceInitializer();
			initializer.setDataSource(dataSource);
			// The two true flags continue on errors and ignore failed drops, so running the script
			// against a database that already has the tables does not stop the context from
			// starting.
			initializer.setDatabasePopulator(new ResourceDatabasePopulator(true, true, "UTF-8",
					new ClassPathResource("org/springframework/batch/core/schema-postgresql.sql")));
			return initializer;
		}

		@Bean
		@QuartzJob(name = "batchJob")
		public Job batchJob(JobBuilderFactory jobs, StepBuilderFactory steps) {
			// The job name matches the trigger's forJob target and the @QuartzJob name.
			return jobs.get("batchJob").start(steps.get("step").tasklet(new Tasklet() {
				@Override
				public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
					JOB_EXECUTION_IDS.add(chunkContext.getStepContext().getStepExecution().getJobExecutionId());
					return RepeatStatus.FINISHED;
				}
			}).build()).build();
		}

		@Bean
		public Trigger batchTrigger() {
			// Fires now and repeats once after 1000 ms, so there are two firings in all, one for
			// each poll in the test.
			return TriggerBuilder.newTrigger().forJob("batchJob").startNow()
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(1000).withRepeatCount(1))
					.build();
		}
	}

	@Autowired
	private JobExplorer jobExplorer;

	@Test
	public void eachFiringLaunchesANewCompletedJobInstance() throws InterruptedException {
		// The first wait is longer to leave room for the scheduler to start; the second firing
		// follows about a second after the first.
		JobExecution first = completed(JOB_EXECUTION_IDS.poll(60, TimeUnit.SECONDS));
		JobExecution second = completed(JOB_EXECUTION_IDS.poll(30, TimeUnit.SECONDS));
		// Different instance ids show that each firing launched a new job instance rather than
		// rerunning the first one.
		assertNotEquals(first.getJobInstance().getId(), second.getJobInstance().getId());
	}

	private JobExecution completed(Long jobExecutionId) throws InterruptedException {
		JobExecution execution = jobExplorer.getJobExecution(jobExecutionId);
		// Up to 100 checks 100 ms apart give the execution about 10 s to finish before its status
		// is asserted.
		for (int i = 0; i < 100 && execution.isRunning(); i++) {
			Thread.sleep(100);
			execution = jobExplorer.getJobExecution(jobExecutionId);
		}
		assertEquals(BatchStatus.COMPLETED, execution.getStatus());
		return execution;
	}
}
