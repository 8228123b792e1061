/*
 * Starts a context from Config, calls one @Sync method from the main thread, then blocks until the
 * Quartz trigger has run the @QuartzJob method or 60 s pass. The static latch is how the job
 * thread signals main. The context is closed in every case so the scheduler's threads stop.
 */
package com.mivofen.scheduler.example;

import com.mivofen.scheduler.annotation.QuartzJob;
import com.mivofen.scheduler.annotation.Sync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A caller of the library: one @Sync method and one @QuartzJob method with its trigger. Run it with
 * mvn -q test-compile exec:exec
 */
public class Example {

	@Configuration
	@Import(ExampleConfiguration.class)
	public static class Config {
		@Bean
		public ExampleService exampleService() {
			return new ExampleService();
		}

		@Bean
		public Trigger exampleTrigger() {
			// startNow with no schedule fires once; forJob must name the job declared by
			// @QuartzJob below.
			return TriggerBuilder.newTrigger().withIdentity("exampleTrigger").forJob("exampleJob").startNow().build();
		}
	}

	public static class ExampleService {
		static final CountDownLatch JOB_RAN = new CountDownLatch(1);

		@Sync
		public String hello(String name) {
			// The thread name in the result shows where the call ran, to compare with the caller
			// thread that main prints.
			return "hello " + name + " from " + Thread.currentThread().getName();
		}

		@QuartzJob(name = "exampleJob")
		public void job() {
			System.out.println("quartz job ran on " + Thread.currentThread().getName());
			JOB_RAN.countDown();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
		try {
			ExampleService service = context.getBean(ExampleService.class);
			System.out.println(service.hello("caller") + ", called from " + Thread.currentThread().getName());
			System.out.println("waiting for the quartz scheduler, which starts 10 s after the context");
			// A false result means 60 s passed with the latch still at one.
			if (!ExampleService.JOB_RAN.await(60, TimeUnit.SECONDS)) {
				throw new IllegalStateException("the quartz job did not run");
			}
		} finally {
			context.close();
		}
	}
}
