/*
 * Checks that the imported example configuration sends @Async calls to its executor and @Scheduled
 * methods to its scheduler, by matching the prefixes of recorded thread names. The scheduled
 * method writes into a static queue because the scheduler calls it, not the test. The test then
 * polls that queue with a timeout.
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertTrue;

import com.mivofen.scheduler.example.ExampleConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = AsyncAndScheduledTest.Config.class)
@DirtiesContext
public class AsyncAndScheduledTest {

	@Configuration
	@Import(ExampleConfiguration.class)
	public static class Config {
		@Bean
		public Tasks tasks() {
			return new Tasks();
		}
	}

	public static class Tasks {
		static final BlockingQueue<String> SCHEDULED_THREADS = new LinkedBlockingQueue<String>();

		@Async
		public Future<String> asyncThreadName() {
			return new AsyncResult<String>(Thread.currentThread().getName());
		}

		/**
		 * A fixed delay with no initial delay fires right after startup, and the next run is 60 s
		 * later, so a short test sees only the first run.
		 */
		@Scheduled(fixedDelay = 60000)
		public void scheduled() {
			SCHEDULED_THREADS.add(Thread.currentThread().getName());
		}
	}

	@Autowired
	private Tasks tasks;

	@Test
	public void asyncRunsOnTheExecutorAndScheduledOnTheScheduler() throws Exception {
		// Waiting on the future with a timeout makes a hang fail the test after 10 s instead of
		// blocking forever.
		assertTrue(tasks.asyncThreadName().get(10, TimeUnit.SECONDS).startsWith("example-executor-"));
		assertTrue(Tasks.SCHEDULED_THREADS.poll(10, TimeUnit.SECONDS).startsWith("example-scheduler-"));
	}
}
