/*
 * Applies DelayedExecutionInterceptor to beans whose class or methods carry the Delayed
 * annotation, or a custom annotation set beforehand. The advisor is built in setBeanFactory, so
 * the scheduler and annotation type must be set before Spring calls it; otherwise the defaults
 * apply.
 */
package com.mivofen.scheduler.annotation;

import java.lang.annotation.Annotation;

import org.springframework.aop.Pointcut;
import org.springframework.aop.framework.AbstractAdvisingBeanPostProcessor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.util.Assert;

public class DelayedAnnotationBeanPostProcessor extends AbstractAdvisingBeanPostProcessor implements BeanFactoryAware {

    private TaskScheduler scheduler;

    private Class<? extends Annotation> syncAnnotationType;


    /**
     * Create a new {@code DelayedAnnotationBeanPostProcessor} whose advisor is applied
     * before any existing advisors.
     */
    public DelayedAnnotationBeanPostProcessor() {
        // Puts this advisor ahead of any already on a proxied bean, so the delay wraps other
        // advice.
        setBeforeExistingAdvisors(true);

    }

    /**
     * Set the annotation type that marks methods (or all methods of a given class)
     * to be handled by this post-processor.
     * @param asyncAnnotationType the desired annotation type
     */
    public void setSyncAnnotationType(Class<? extends Annotation> asyncAnnotationType) {
        Assert.notNull(asyncAnnotationType, "'asyncAnnotationType' must not be null");
        this.syncAnnotationType = asyncAnnotationType;
    }


    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // With no custom type set, Delayed is matched.
        Class<? extends Annotation> annotationType = (this.syncAnnotationType != null ? this.syncAnnotationType : Delayed.class);
        // A null scheduler makes the interceptor look up a TaskScheduler bean on first use.
        DelayedExecutionInterceptor interceptor = new DelayedExecutionInterceptor(this.scheduler);
        interceptor.setBeanFactory(beanFactory);
        // The first pointcut matches classes annotated directly or through inheritance; the union
        // adds beans with the annotation only on individual methods.
        Pointcut pointcut = new ComposablePointcut(new AnnotationMatchingPointcut(annotationType, true))
                .union(AnnotationMatchingPointcut.forMethodAnnotation(annotationType));
        this.advisor = new DefaultPointcutAdvisor(pointcut, interceptor);
    }

}
