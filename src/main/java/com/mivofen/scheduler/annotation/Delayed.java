package com.mivofen.scheduler.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method, or every method of a type, to run later on a TaskScheduler. A method-level
 * annotation wins over the type-level one, and delay has no default, so it must always be given.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Delayed {

    /**
     * A qualifier value for the specific scheduler to use when executing the given method,
     * matching the qualifier value (or the bean name) of a specific
     * {@link org.springframework.scheduling.TaskScheduler} bean definition.
     * <p>When empty, the default scheduler is used.
     */
    String scheduler() default "";

    /**
     * The delay in milliseconds to trigger the execution of the method from now.
     * @return the delay in milliseconds
     */
    long delay();

}
