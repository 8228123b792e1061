/*
 * Checks four ways the example configuration turns @QuartzJob into stored Quartz jobs: an imported
 * Job class, a Job bean method, a plain bean method, and a Job class with
 * disallowConcurrentExecution. Each job records its name and thread in a shared Recorder. The
 * tests read job_class_name from the JDBC job store to see which job class each registration
 * stored. A @Before step waits for all four runs and for the listener, and one test re-sends the
 * refresh event.
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivofen.scheduler.example.ExampleConfiguration;
import com.mivofen.scheduler.quartz.DelegatingQuartzJob;
import com.mivofen.scheduler.quartz.MethodInvokingQuartzJob;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Matcher;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The scheduler starts 10 s after the context, so the first test waits for it.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = QuartzJobTest.Config.class)
@DirtiesContext
public class QuartzJobTest {

	@Configuration
	@Import({ExampleConfiguration.class, ClassJob.class, NonConcurrentJob.class})
	public static class Config {
		@Bean
		public Recorder recorder() {
			return new Recorder();
		}

		@Bean
		public MethodJobs methodJobs() {
			return new MethodJobs();
		}

		// The annotation sits on a bean method whose bean is itself a Job, which the test expects
		// to be stored as DelegatingQuartzJob.
		@Bean
		@QuartzJob(name = "interfaceJob")
		public Job interfaceJob(final Recorder recorder) {
			return new Job() {
				@Override
				public void execute(JobExecutionContext context) {
					recorder.record("interfaceJob");
				}
			};
		}

		@Bean
		public ClassJobListener classJobListener() {
			return new ClassJobListener();
		}

		@Bean
		public Trigger classJobTrigger() {
			return trigger("classJob");
		}

		@Bean
		public Trigger methodJobTrigger() {
			return trigger("methodJob");
		}

		@Bean
		public Trigger interfaceJobTrigger() {
			return trigger("interfaceJob");
		}

		@Bean
		public Trigger nonConcurrentJobTrigger() {
			return trigger("nonConcurrentJob");
		}

		/** Repeats, so that it stays in the store after firing. */
		private static Trigger trigger(String jobName) {
			// Starting now, with fire-now misfire handling, lets a trigger that came due before
			// the scheduler started fire as soon as it does start.
			return TriggerBuilder.newTrigger().withIdentity(jobName + "Trigger").forJob(jobName).startNow()
					.withSchedule(SimpleScheduleBuilder.repeatHourlyForever().withMisfireHandlingInstructionFireNow()).build();
		}
	}

	/** Job name to the thread it ran on. */
	public static class Recorder {
		/**
		 * A concurrent map, because jobs record from Quartz worker threads while the test thread
		 * reads.
		 */
		final Map<String, String> runs = new ConcurrentHashMap<String, String>();

		void record(String jobName) {
			runs.put(jobName, Thread.currentThread().getName());
		}
	}

	@QuartzJob(name = "classJob")
	public static class ClassJob implements Job {
		/**
		 * Quartz creates a new ClassJob for each firing, so this field is filled by autowiring
		 * that instance.
		 */
		@Autowired
		private Recorder recorder;

		@Override
		public void execute(JobExecutionContext context) {
			recorder.record("classJob");
		}
	}

	/**
	 * The test expects this flag to store the job as DelegatingQuartzJob.NonConcurrent rather than
	 * as this class.
	 */
	@QuartzJob(name = "nonConcurrentJob", disallowConcurrentExecution = true)
	public static class NonConcurrentJob implements Job {
		@Autowired
		private Recorder recorder;

		@Override
		public void execute(JobExecutionContext context) {
			recorder.record("nonConcurrentJob");
		}
	}

	public static class MethodJobs {
		@Autowired
		private Recorder recorder;

		@QuartzJob(name = "methodJob")
		public void run() {
			recorder.record("methodJob");
		}
	}

	/** Hears only classJob, since it is also the Matcher that selects it. */
	public static class ClassJobListener extends JobListenerSupport implements Matcher<JobKey> {
		/**
		 * A concurrent set, because Quartz calls the listener on its worker threads.
		 */
		static final Set<String> HEARD = new CopyOnWriteArraySet<String>();

		@Override
		public String getName() {
			return "classJobListener";
		}

		@Override
		public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
			HEARD.add(context.getJobDetail().getKey().getName());
		}

		@Override
		public boolean isMatch(JobKey key) {
			return key.getName().equals("classJob");
		}
	}

	@Autowired
	private Recorder recorder;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private QuartzJobScanner quartzJobScanner;

	@Autowired
	private ApplicationContext applicationContext;

	@Before
	public void waitForAllJobs() throws InterruptedException {
		// Checks every 100 ms for up to 600 rounds, about 60 s, until all four jobs have recorded
		// a run and the listener has heard one; on timeout it simply falls through and the
		// assertions fail.
		for (int i = 0; i < 600 && (recorder.runs.size() < 4 || ClassJobListener.HEARD.isEmpty()); i++) {
			Thread.sleep(100);
		}
	}

	private String storedJobClass(String jobName) {
		// Reads the Quartz JDBC job store table in the sti schema, where the stored class name
		// shows which job class was registered.
		return new JdbcTemplate(dataSource).queryForObject(
				"SELECT job_class_name FROM sti.qrtz_job_details WHERE job_name = ?", String.class, jobName);
	}

	@Test
	public void jobClassRunsWithItsFieldAutowiredOnTheQuartzPool() {
		assertTrue(recorder.runs.get("classJob").startsWith("example-quartz-"));
		assertEquals(ClassJob.class.getName(), storedJobClass("classJob"));
	}

	@Test
	public void beanMethodRunsThroughMethodInvokingQuartzJob() {
		assertTrue(recorder.runs.containsKey("methodJob"));
		assertEquals(MethodInvokingQuartzJob.class.getName(), storedJobClass("methodJob"));
	}

	@Test
	public void interfaceJobAndMissingFlagRunThroughDelegatingQuartzJob() {
		assertTrue(recorder.runs.containsKey("interfaceJob"));
		assertEquals(DelegatingQuartzJob.class.getName(), storedJobClass("interfaceJob"));
		assertTrue(recorder.runs.containsKey("nonConcurrentJob"));
		assertEquals(DelegatingQuartzJob.NonConcurrent.class.getName(), storedJobClass("nonConcurrentJob"));
	}

	@Test
	public void existingTriggerIsRescheduledOnTheNextRefresh() throws InterruptedException {
		// Removing the entry first means the entry found after the wait comes from a new run.
		recorder.runs.remove("classJob");
		// Sends a refresh event by hand, so the scanner handles jobs whose triggers already exist
		// in the store.
		quartzJobScanner.onApplicationEvent(new ContextRefreshedEvent(applicationContext));
		waitForAllJobs();
		assertTrue(recorder.runs.containsKey("classJob"));
	}

	@Test
	public void matcherListenerHearsOnlyItsOwnJob() {
		// All four jobs have run by now, so any name other than classJob would already show up
		// here.
		assertEquals(1, ClassJobListener.HEARD.size());
		assertTrue(ClassJobListener.HEARD.contains("classJob"));
	}
}
