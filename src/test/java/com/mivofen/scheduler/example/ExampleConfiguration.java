/*
 * Supplies a PostgreSQL DataSource built from the db.url, db.user and db.password placeholders, a
 * JDBC transaction manager on that same DataSource, and the project.name property. It then imports
 * the scheduler configuration that uses them.
 */
package com.mivofen.scheduler.example;

import com.mivofen.scheduler.annotation.DefaultSchedulerConfiguration;

import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.Driver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * What a caller supplies to DefaultSchedulerConfiguration: a DataSource, a transaction manager and
 * project.name. The tests start from it too.
 */
@Configuration
@Import(DefaultSchedulerConfiguration.class)
public class ExampleConfiguration {

	/**
	 * Static, because DefaultSchedulerConfiguration is created while post-processors are
	 * registered and reads ${project.name} then.
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		Properties properties = new Properties();
		// Only project.name is set locally; the db placeholders are looked up in the environment's
		// property sources, such as system properties.
		properties.setProperty("project.name", "example");
		PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
		configurer.setProperties(properties);
		return configurer;
	}

	@Bean
	public DataSource dataSource(@Value("${db.url}") String url, @Value("${db.user}") String user,
			@Value("${db.password}") String password) {
		// SimpleDriverDataSource opens a new connection on each request, with no pool.
		return new SimpleDriverDataSource(new Driver(), url, user, password);
	}

	@Bean
	public PlatformTransactionManager transactionManager(DataSource dataSource) {
		// Built on the same DataSource, so transactions it starts cover JDBC work done through
		// that DataSource.
		return new DataSourceTransactionManager(dataSource);
	}
}
