/*
 * Checks that a configuration implementing QuartzConfigurer supplies both the Quartz properties
 * and the executor for job runs, in place of those from the imported example configuration. A
 * trigger that starts now fires the method job named configuredJob, which records its thread name.
 * The test then checks the scheduler's instance id and that thread's prefix.
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivofen.scheduler.example.ExampleConfiguration;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = QuartzConfigurerTest.Config.class)
@DirtiesContext
public class QuartzConfigurerTest {

	@Configuration
	@Import(ExampleConfiguration.class)
	public static class Config implements QuartzConfigurer {
		/**
		 * Also declared as a bean, so the container runs the executor's initialization and
		 * shutdown.
		 */
		@Override
		@Bean
		public ThreadPoolTaskExecutor getQuartzJobExecutor() {
			ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
			executor.setThreadNamePrefix("configured-");
			return executor;
		}

		@Override
		public Properties getQuartzProperties() {
			Properties properties = new Properties();
			properties.setProperty("org.quartz.scheduler.instanceId", "configured-instance");
			return properties;
		}

		@Bean
		public Tasks tasks() {
			return new Tasks();
		}

		@Bean
		public Trigger trigger() {
			// With no schedule given the trigger fires once, and forJob ties it to the job that
			// the @QuartzJob method registers under that name.
			return TriggerBuilder.newTrigger().forJob("configuredJob").startNow().build();
		}
	}

	public static class Tasks {
		static final BlockingQueue<String> THREADS = new LinkedBlockingQueue<String>();

		@QuartzJob(name = "configuredJob")
		public void run() {
			THREADS.add(Thread.currentThread().getName());
		}
	}

	@Autowired
	private Scheduler scheduler;

	@Test
	public void configurersPropertiesWinAndJobsRunOnItsExecutor() throws Exception {
		assertEquals("configured-instance", scheduler.getSchedulerInstanceId());
		// Allows up to 60 s for the trigger to fire.
		assertTrue(Tasks.THREADS.poll(60, TimeUnit.SECONDS).startsWith("configured-"));
	}
}
