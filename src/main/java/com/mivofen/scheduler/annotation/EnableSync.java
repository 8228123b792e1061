package com.mivofen.scheduler.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * Enables {@link Sync} methods, types and injection points: their calls run on the sync executor
 * while the caller waits.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ProxySyncConfiguration.class)
public @interface EnableSync {

    /**
     * A custom annotation type to select methods by; the default means {@link Sync}.
     */
    Class<? extends Annotation> annotation() default Annotation.class;

    /**
     * Requests subclass-based proxies instead of interface-based ones.
     */
    boolean proxyTargetClass() default false;

    /**
     * Order of the sync advice among other advisors; the default sorts it last.
     */
    int order() default Ordered.LOWEST_PRECEDENCE;

}
