/*
 * Checks that @Sync moves calls onto the executor a SyncConfigurer supplies, while the caller
 * still gets the return value or the thrown exception. It tests both an annotated method and an
 * annotated injection point. The nested Config wires the executor and the service, worker and
 * client beans the tests call. Each test recognises the executor by its "sync-" thread prefix,
 * read back through Thread.currentThread().
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = SyncTest.Config.class)
public class SyncTest {

	@Configuration
	@EnableSync
	public static class Config implements SyncConfigurer {
		@Override
		@Bean
		public TaskExecutor taskExecutor() {
			ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
			// The tests recognise the executor's threads by this prefix, so changing it means
			// changing both startsWith assertions.
			executor.setThreadNamePrefix("sync-");
			return executor;
		}

		@Override
		public Executor getSyncExecutor() {
			// Inside a @Configuration class this call goes through the container, so it returns
			// the taskExecutor singleton bean rather than building a second pool.
			return taskExecutor();
		}

		@Override
		@Bean
		public TaskScheduler taskScheduler() {
			return new ThreadPoolTaskScheduler();
		}

		@Bean
		public SyncService syncService() {
			return new SyncService();
		}

		@Bean
		public Worker worker() {
			return new Worker();
		}

		@Bean
		public Client client() {
			return new Client();
		}
	}

	public static class SyncService {
		@Sync
		public String threadName() {
			return Thread.currentThread().getName();
		}

		@Sync
		public void fail() {
			throw new IllegalStateException("failed");
		}
	}

	public static class Worker {
		public String threadName() {
			return Thread.currentThread().getName();
		}
	}

	public static class Client {
		@Autowired
		@Sync
		Worker worker;

		@Value("${java.version}")
		String javaVersion;
	}

	@Autowired
	private SyncService syncService;

	@Autowired
	private Client client;

	@Test
	public void syncMethodRunsOnTheConfigurersExecutorAndReturnsItsValueAndException() {
		assertTrue(syncService.threadName().startsWith("sync-"));
		try {
			syncService.fail();
			// Reached only if the exception did not come back to the caller.
			fail();
		} catch (IllegalStateException ex) {
			assertEquals("failed", ex.getMessage());
		}
	}

	@Test
	public void syncInjectionPointRunsOnTheExecutorAndValueStillResolves() {
		assertTrue(client.worker.threadName().startsWith("sync-"));
		assertEquals(System.getProperty("java.version"), client.javaVersion);
	}
}
