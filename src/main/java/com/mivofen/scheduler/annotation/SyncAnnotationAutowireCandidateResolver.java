package com.mivofen.scheduler.annotation;

import java.util.concurrent.Executor;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;

/**
 * Keeps the context's resolution ({@code @Qualifier}, {@code @Value}, {@code @Lazy}) and injects
 * a proxy at each {@link Sync} injection point whose calls run through a
 * {@link SyncExecutionInterceptor}.
 */
public class SyncAnnotationAutowireCandidateResolver extends ContextAnnotationAutowireCandidateResolver {

    /**
     * Null lets each interceptor look up the default TaskExecutor in the bean factory.
     */
    private Executor executor;

    private boolean proxyTargetClass;

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setProxyTargetClass(boolean proxyTargetClass) {
        this.proxyTargetClass = proxyTargetClass;
    }

    @Override
    public Object getLazyResolutionProxyIfNecessary(DependencyDescriptor descriptor, String beanName) {
        // Injection points without Sync keep the context's own resolution, including @Lazy
        // proxies.
        if (descriptor.getAnnotation(Sync.class) == null) {
            return super.getLazyResolutionProxyIfNecessary(descriptor, beanName);
        }

        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) getBeanFactory();
        // The target is resolved now, so a missing required bean fails at injection rather than on
        // first call.
        Object target = beanFactory.doResolveDependency(descriptor, beanName, null, null);

        // A new interceptor for each injection point; with the bean factory it can find an
        // executor bean when none is set.
        SyncExecutionInterceptor interceptor = new SyncExecutionInterceptor(this.executor);
        interceptor.setBeanFactory(beanFactory);

        ProxyFactory proxyFactory = new ProxyFactory(target);
        // A JDK proxy is only assignable to an interface type.
        proxyFactory.setProxyTargetClass(this.proxyTargetClass || !descriptor.getDependencyType().isInterface());
        proxyFactory.addAdvice(interceptor);
        return proxyFactory.getProxy(beanFactory.getBeanClassLoader());
    }

}
