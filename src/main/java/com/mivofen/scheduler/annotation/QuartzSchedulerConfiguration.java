/*
 * Builds the Quartz scheduler setup for the context: a SchedulerFactoryBean backed by the
 * context's DataSource and transaction manager, two database initializers that create and clean
 * the Quartz tables, the job factory, and the QuartzJobScanner. An optional single
 * QuartzConfigurer supplies the executor and extra Quartz properties, which are merged over
 * clustered job-store defaults when the scheduler bean is built.
 */
package com.mivofen.scheduler.annotation;

import com.mivofen.scheduler.quartz.AutowiringSpringBeanJobFactory;
import com.mivofen.scheduler.util.ValueResolvingClassPathResource;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Role;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringValueResolver;

@Configuration
public class QuartzSchedulerConfiguration implements EmbeddedValueResolverAware {
	/**
	 * Extra properties merged over the defaults in quartzScheduler; null means defaults only.
	 */
	private Properties quartzProperties;

	private Executor executor;

	@Value("tms2-scheduler")
	private String schedulerName;

	/**
	 * Selects which table scripts run: anything but validate runs the creation script, and create
	 * or create-drop also run the clean script, so with create both are enabled.
	 */
	@Value("create")
	private String hbm2ddlAuto;

	@Value("sti.qrtz_")
	private String quartzTablePrefix;
	
	private StringValueResolver resolver;
	
	@Override
	public void setEmbeddedValueResolver(StringValueResolver resolver) {
		this.resolver = resolver;
	}

	@Autowired(required=false)
	void setConfigurers(Collection<QuartzConfigurer> configurers) {
		// With no configurer the fields keep whatever the setters gave them; a configurer
		// overwrites both executor and properties, even with null.
		if (CollectionUtils.isEmpty(configurers)) {
			return;
		}

		if (configurers.size() > 1) {
			throw new IllegalStateException("Only one QuartzConfigurer may exist");
		}

		QuartzConfigurer configurer = configurers.iterator().next();

		this.executor = configurer.getQuartzJobExecutor();
		this.quartzProperties = configurer.getQuartzProperties();
	}

	/**
	 * Configures additional properties to apply to the Quartz Scheduler.
	 * 
	 * @param quartzProperties
	 */
	public void setQuartzProperties(Properties quartzProperties) {
		this.quartzProperties = quartzProperties;
	}

	/**
	 * Returns the configured Executor for all async tasks to be run on.
	 * 
	 * @return the configured {@link Executor}
	 */
	public Executor getQuartzJobExecutor() {
		return executor;
	}

	/**
	 * Allows explicitly registering a custom {@link Executor} to be used as the
	 * job/task executor for quartz job and task tasks. If left unconfigured,
	 * Quartz's own thread pool will be used.
	 * 
	 * @param executor the {@link Executor} to register
	 */
	public void setQuartzJobExecutor(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Depends on both table initializers so their scripts have run before the scheduler, which
	 * uses the JDBC job store, is created.
	 */
	@Bean
	@DependsOn({"quartzTablesInitializer", "quartzTablesCleaner"})
	public SchedulerFactoryBean quartzScheduler(DataSource dataSource, PlatformTransactionManager transactionManager) {
		SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();

		schedulerFactory.setJobFactory(autowiringSpringBeanJobFactory());
		schedulerFactory.setDataSource(dataSource);
		schedulerFactory.setTransactionManager(transactionManager);
		// A null executor leaves Quartz on its own thread pool.
		schedulerFactory.setTaskExecutor(executor);
		// The delay is in seconds, counted from when the factory is started.
		schedulerFactory.setStartupDelay(10);
		schedulerFactory.setWaitForJobsToCompleteOnShutdown(true);
		schedulerFactory.setSchedulerName(schedulerName);

		Properties defaultQuartzProperties = new Properties();

		defaultQuartzProperties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		defaultQuartzProperties.setProperty("org.quartz.scheduler.instanceId", "AUTO");

		defaultQuartzProperties.setProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate");
		defaultQuartzProperties.setProperty("org.quartz.jobStore.isClustered", "true");
		// Each clustered instance checks in every 2000 ms, and a trigger more than 6000 ms late
		// counts as misfired.
		defaultQuartzProperties.setProperty("org.quartz.jobStore.clusterCheckinInterval", "2000");
		defaultQuartzProperties.setProperty("org.quartz.jobStore.misfireThreshold", "6000");
		defaultQuartzProperties.setProperty("org.quartz.jobStore.tablePrefix", quartzTablePrefix);

		// This thread-pool setting only matters when Quartz runs its own pool, that is when no
		// executor was given.
		if (executor == null) {
			defaultQuartzProperties.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
		}

		defaultQuartzProperties.setProperty("org.quartz.scheduler.threadsInheritContextClassLoaderOfInitializer", "true");

		// Configured properties are copied over the defaults, so any key the configurer sets wins;
		// a null set leaves the defaults as they are.
		CollectionUtils.mergePropertiesIntoMap(quartzProperties, defaultQuartzProperties);
		schedulerFactory.setQuartzProperties(defaultQuartzProperties);

		return schedulerFactory;
	}

	@Bean
	public AutowiringSpringBeanJobFactory autowiringSpringBeanJobFactory() {
		return new AutowiringSpringBeanJobFactory();
	}

	@Bean
	@Role(RootBeanDefinition.ROLE_INFRASTRUCTURE)
	public static QuartzJobScanner quartzJobScanner() {
		return new QuartzJobScanner();
	}

	private DataSourceInitializer createDbInitializer(DataSource dataSource, boolean enabled, String path) {
		DataSourceInitializer init = new DataSourceInitializer();
		init.setDataSource(dataSource);
		init.setEnabled(enabled);

		ValueResolvingClassPathResource resource = new ValueResolvingClassPathResource(path);
		// The resolver is the one received through setEmbeddedValueResolver, which the context
		// sets before these bean methods are called.
		resource.setEmbeddedValueResolver(resolver);
		// continueOnError and ignoreFailedDrops are both true, so a failing statement in the
		// script is skipped instead of stopping startup.
		init.setDatabasePopulator(new ResourceDatabasePopulator(true, true, "UTF-8", resource));
		
		return init;
	}

	@Bean(name="quartzTablesInitializer")
	public DataSourceInitializer quartzTablesInitializer(DataSource dataSource) {
		return createDbInitializer(dataSource, !hbm2ddlAuto.equals("validate"), "/com/mivofen/scheduler/quartz.sql");
	}

	@Bean(name="quartzTablesCleaner")
	public DataSourceInitializer quartzTablesCleaner(DataSource dataSource) {
		return createDbInitializer(dataSource, hbm2ddlAuto.equals("create") || hbm2ddlAuto.equals("create-drop"),
			"/com/mivofen/scheduler/quartz-clean.sql");
	}
}
