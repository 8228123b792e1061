/*
 * Checks @RunOnce methods through the example configuration. A plain method runs a single time
 * when scheduling starts, and so does one on a bean proxied through its interface. A failing
 * method is retried after retryDelayMillis until it succeeds, while one with retryOnFailure false
 * is not retried. Each method appends its call time to a static list, and one sleep before the
 * first test gives the retries time to happen.
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivofen.scheduler.example.ExampleConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = RunOnceTest.Config.class)
@DirtiesContext
public class RunOnceTest {
	/**
	 * Milliseconds between a failed run and its retry.
	 */
	private static final int RETRY_DELAY = 500;

	@Configuration
	@Import(ExampleConfiguration.class)
	public static class Config {
		@Bean
		public Tasks tasks() {
			return new Tasks();
		}

		@Bean
		public Runnable proxiedTask() {
			return new ProxiedTask();
		}
	}

	/**
	 * Its @Delayed method gets it an interface-based proxy, made before @RunOnce methods are found.
	 */
	public static class ProxiedTask implements Runnable {
		static final List<Long> RUNS = new CopyOnWriteArrayList<Long>();

		@Override
		@RunOnce(retryDelayMillis = RETRY_DELAY)
		public void run() {
			RUNS.add(System.currentTimeMillis());
		}

		@Delayed(delay = 0)
		public void later() {
		}
	}

	public static class Tasks {
		static final List<Long> ONCE = new CopyOnWriteArrayList<Long>();
		static final List<Long> FAILS_FIRST = new CopyOnWriteArrayList<Long>();
		static final List<Long> NO_RETRY = new CopyOnWriteArrayList<Long>();

		@RunOnce
		public void once() {
			ONCE.add(System.currentTimeMillis());
		}

		@RunOnce(retryDelayMillis = RETRY_DELAY)
		public void failsFirst() {
			FAILS_FIRST.add(System.currentTimeMillis());
			// Only the first call throws; the second appends a second entry and succeeds, so
			// retries stop at two.
			if (FAILS_FIRST.size() == 1) {
				throw new IllegalStateException("first run fails");
			}
		}

		@RunOnce(retryOnFailure = false, retryDelayMillis = RETRY_DELAY)
		public void noRetry() {
			NO_RETRY.add(System.currentTimeMillis());
			throw new IllegalStateException("always fails");
		}
	}

	/**
	 * Static because JUnit creates a new test instance for each test method, so the sleep happens
	 * once per class.
	 */
	private static boolean waited;

	@Before
	public void letTheRetriesHappen() throws InterruptedException {
		if (!waited) {
			// 4 × 500 + 1000 = 3000 ms, room for several retry delays; a retry of noRetry in that
			// window would show as a second entry.
			Thread.sleep(4 * RETRY_DELAY + 1000);
			waited = true;
		}
	}

	@Test
	public void runsOnceWhenSchedulingStarts() {
		assertEquals(1, Tasks.ONCE.size());
	}

	@Test
	public void runsOnceThroughAnInterfaceBasedProxy() {
		assertEquals(1, ProxiedTask.RUNS.size());
	}

	@Test
	public void failedRunIsRetriedAfterTheDelayUntilItSucceeds() {
		assertEquals(2, Tasks.FAILS_FIRST.size());
		// The retry must come at least RETRY_DELAY after the failed run.
		assertTrue(Tasks.FAILS_FIRST.get(1) - Tasks.FAILS_FIRST.get(0) >= RETRY_DELAY);
	}

	@Test
	public void failedRunIsNotRetriedWithoutRetryOnFailure() {
		assertEquals(1, Tasks.NO_RETRY.size());
	}
}
