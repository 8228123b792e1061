/*
 * Registers the sync annotation post-processor, configured from the @EnableSync attributes and the
 * executor gathered by AbstractSyncConfiguration.
 */
package com.mivofen.scheduler.annotation;

import java.lang.annotation.Annotation;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;

@Configuration
public class ProxySyncConfiguration extends AbstractSyncConfiguration {

    @Bean(name = "com.mivofen.scheduler.annotation.internalSyncAnnotationProcessor")
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public SyncAnnotationBeanPostProcessor syncAdvisor() {
        Assert.notNull(this.enableSync, "@EnableSync annotation metadata was not injected");
        SyncAnnotationBeanPostProcessor bpp = new SyncAnnotationBeanPostProcessor();
        Class<? extends Annotation> customSyncAnnotation = this.enableSync.getClass("annotation");
        // Sets the annotation type only when it differs from the attribute's default, leaving the
        // post-processor's own default otherwise.
        if (customSyncAnnotation != AnnotationUtils.getDefaultValue(EnableSync.class, "annotation")) {
            bpp.setSyncAnnotationType(customSyncAnnotation);
        }
        // A null executor is not passed on, keeping the post-processor's own executor choice.
        if (this.executor != null) {
            bpp.setExecutor(this.executor);
        }
        bpp.setProxyTargetClass(this.enableSync.getBoolean("proxyTargetClass"));
        // The order attribute decides where this advisor sits among other post-processors.
        bpp.setOrder(this.enableSync.<Integer>getNumber("order"));
        return bpp;
    }

}
