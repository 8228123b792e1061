/*
 * Exercises @Delayed through the example configuration. A call returns at once while the method
 * runs later on a scheduler, and Future and ListenableFuture results carry the method's value. A
 * scheduler can be picked by bean name, an unknown name fails at the call, and a void method's
 * exception reaches the scheduler's error handler. Results come back through static queues because
 * the methods run on scheduler threads.
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivofen.scheduler.example.ExampleConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.util.ErrorHandler;
import org.springframework.util.concurrent.ListenableFuture;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = DelayedTest.Config.class)
@DirtiesContext
public class DelayedTest {
	/**
	 * Delay in milliseconds; the delayed run reports its own elapsed time so the test can check
	 * that it is at least this much.
	 */
	private static final long DELAY = 500;

	/**
	 * Shared between otherScheduler's error handler and the test, which reads it with a timed
	 * poll.
	 */
	static final BlockingQueue<Throwable> ERRORS = new LinkedBlockingQueue<Throwable>();

	@Configuration
	@Import(ExampleConfiguration.class)
	public static class Config {
		@Bean
		public Tasks tasks() {
			return new Tasks();
		}

		@Bean
		public TaskScheduler otherScheduler() {
			ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
			// The prefix lets the tests tell this scheduler's threads from the example scheduler's
			// threads.
			scheduler.setThreadNamePrefix("other-");
			scheduler.setErrorHandler(new ErrorHandler() {
				@Override
				public void handleError(Throwable t) {
					ERRORS.add(t);
				}
			});
			return scheduler;
		}
	}

	public static class Tasks {
		static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<String>();

		@Delayed(delay = DELAY)
		public void later(long calledAt) {
			// Joins the thread name and the milliseconds since the caller's timestamp with " after
			// ", so the test can split them apart again.
			RUNS.add(Thread.currentThread().getName() + " after " + (System.currentTimeMillis() - calledAt));
		}

		@Delayed(delay = 0)
		public Future<String> future() {
			return new AsyncResult<String>("future value");
		}

		@Delayed(delay = 0)
		public ListenableFuture<String> listenable() {
			return new AsyncListenableResult<String>("listenable value");
		}

		@Delayed(delay = 0, scheduler = "otherScheduler")
		public Future<String> onOtherScheduler() {
			return new AsyncResult<String>(Thread.currentThread().getName());
		}

		@Delayed(delay = 0, scheduler = "otherScheduler")
		public void failsOnOtherScheduler() {
			throw new IllegalStateException("delayed failure");
		}

		/**
		 * No bean has this name, so the test expects the lookup to fail in the caller's thread.
		 */
		@Delayed(delay = 0, scheduler = "missingScheduler")
		public void onMissingScheduler() {
		}
	}

	@Autowired
	private Tasks tasks;

	@Test
	public void callReturnsAtOnceAndTheMethodRunsOnTheSchedulerAfterTheDelay() throws InterruptedException {
		tasks.later(System.currentTimeMillis());
		// A poll that does not wait; the queue must still be empty because the method is not due
		// for DELAY ms.
		assertNull(Tasks.RUNS.poll());

		String[] run = Tasks.RUNS.poll(10, TimeUnit.SECONDS).split(" after ");
		assertTrue(run[0].startsWith("example-scheduler-"));
		// For example, a run recorded as "example-scheduler-1 after 503" passes, while 499 would
		// mean the delay was cut short.
		assertTrue(Long.parseLong(run[1]) >= DELAY);
	}

	@Test
	public void futureHandlesYieldTheMethodsValue() throws Exception {
		assertEquals("future value", tasks.future().get(10, TimeUnit.SECONDS));
		assertEquals("listenable value", tasks.listenable().get(10, TimeUnit.SECONDS));
	}

	@Test
	public void namedSchedulerRunsTheMethodAndAnUnknownNameFailsTheCall() throws Exception {
		assertTrue(tasks.onOtherScheduler().get(10, TimeUnit.SECONDS).startsWith("other-"));
		try {
			tasks.onMissingScheduler();
			// Reached only if the call returns normally, which would mean the missing scheduler
			// went unnoticed.
			fail();
		} catch (NoSuchBeanDefinitionException expected) {
		}
	}

	@Test
	public void failureOfAVoidMethodReachesTheSchedulersErrorHandler() throws InterruptedException {
		// The call itself returns normally; the exception surfaces only on the scheduler thread.
		tasks.failsOnOtherScheduler();
		assertEquals("delayed failure", ERRORS.poll(10, TimeUnit.SECONDS).getMessage());
	}
}
