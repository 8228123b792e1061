package com.mivofen.scheduler.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to run once when scheduling starts.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RunOnce {
	/**
	 * When false, a failed run is not repeated.
	 */
	boolean retryOnFailure() default true;

	/**
	 * The delay in milliseconds between the end of one run and the start of the next <i>on failure</i>.
	 */
	int retryDelayMillis() default 5000;
}
