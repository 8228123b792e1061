/*
 * Marks a type or method as a Quartz job, carrying its name, group and job flags; the @Component
 * meta-annotation makes component scanning register an annotated class as a bean.
 */
package com.mivofen.scheduler.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface QuartzJob {

    String name();

    String group() default "DEFAULT";

    String description() default "";

    boolean requestsRecovery() default false;

    boolean durable() default true;

    boolean disallowConcurrentExecution() default false;

    boolean executeInJTATransaction() default false;

}
