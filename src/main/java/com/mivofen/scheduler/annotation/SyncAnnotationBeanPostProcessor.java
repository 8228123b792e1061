/*
 * Builds the advisor that proxies beans carrying Sync methods, or methods with the configured
 * annotation type. The setters only store the annotation type and executor, and setBeanFactory
 * then creates the advisor from them. Both setters must therefore run before the bean factory is
 * set, or the advisor never receives their values.
 */
package com.mivofen.scheduler.annotation;

import java.lang.annotation.Annotation;
import java.util.concurrent.Executor;

import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.beans.factory.BeanFactory;

/**
 * Proxies beans with {@link Sync} methods (or the custom annotation type) through a
 * {@link SyncAnnotationAdvisor} on the given executor.
 */
public class SyncAnnotationBeanPostProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor {

    private Class<? extends Annotation> syncAnnotationType;

    private Executor executor;

    public SyncAnnotationBeanPostProcessor() {
        // Puts this advisor ahead of any advisors that an already proxied bean has, so the
        // executor hop wraps them.
        setBeforeExistingAdvisors(true);
    }

    public void setSyncAnnotationType(Class<? extends Annotation> syncAnnotationType) {
        this.syncAnnotationType = syncAnnotationType;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        super.setBeanFactory(beanFactory);

        SyncAnnotationAdvisor advisor = new SyncAnnotationAdvisor(this.executor);
        // When no type was set, the advisor keeps whatever annotation type it was built with.
        if (this.syncAnnotationType != null) {
            advisor.setAsyncAnnotationType(this.syncAnnotationType);
        }
        advisor.setBeanFactory(beanFactory);
        this.advisor = advisor;
    }

}
