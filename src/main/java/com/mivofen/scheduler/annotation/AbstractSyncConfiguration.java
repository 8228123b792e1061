/*
 * Reads the @EnableSync attributes of the importing class and takes an executor from at most one
 * SyncConfigurer bean. Once Spring has set these and the bean factory, it installs a
 * SyncAnnotationAutowireCandidateResolver on that factory, carrying the executor and the
 * proxyTargetClass flag. Subclasses reuse enableSync and executor to build their own beans.
 */
package com.mivofen.scheduler.annotation;

import java.util.Collection;
import java.util.concurrent.Executor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Configuration
public abstract class AbstractSyncConfiguration implements ImportAware, BeanFactoryAware, InitializingBean {

    protected AnnotationAttributes enableSync;

    protected Executor executor;

    protected DefaultListableBeanFactory beanFactory;

    public void setImportMetadata(AnnotationMetadata importMetadata) {
        this.enableSync = AnnotationAttributes.fromMap(
                importMetadata.getAnnotationAttributes(EnableSync.class.getName(), false));
        Assert.notNull(this.enableSync,
                "@EnableSync is not present on importing class " + importMetadata.getClassName());
    }

    /**
     * Optional injection: with no SyncConfigurer beans the executor stays null, and two or more
     * stop startup with an IllegalStateException.
     */
    @Autowired(required = false)
    void setConfigurers(Collection<SyncConfigurer> configurers) {
        if (CollectionUtils.isEmpty(configurers)) {
            return;
        }
        if (configurers.size() > 1) {
            throw new IllegalStateException("Only one SyncConfigurer may exist");
        }
        SyncConfigurer configurer = configurers.iterator().next();
        this.executor = configurer.getSyncExecutor();
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The cast assumes a DefaultListableBeanFactory, since afterPropertiesSet needs its
        // setAutowireCandidateResolver; another factory type fails here with a ClassCastException.
        this.beanFactory = (DefaultListableBeanFactory) beanFactory;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (this.executor == null) {
        }

        // In Spring's lifecycle, injection, BeanFactoryAware and ImportAware callbacks all precede
        // afterPropertiesSet, so executor, beanFactory and enableSync are set by now.
        SyncAnnotationAutowireCandidateResolver resolver = new SyncAnnotationAutowireCandidateResolver();
        resolver.setExecutor(this.executor);
        resolver.setProxyTargetClass(enableSync.getBoolean("proxyTargetClass"));
        this.beanFactory.setAutowireCandidateResolver(resolver);

    }

}
