/*
 * Holds one process-wide data source. It is built by whichever createInstance overload runs first:
 * an embedded H2 database under a path, or, from app configuration, an H2 or pooled PostgreSQL
 * source chosen by a substring of the URL. getConnection goes through the stored connection
 * provider, so createInstance must have succeeded before any connection is requested. The class
 * also provides a database health check that reuses recent success, and a helper that builds SQL
 * SET clauses.
 */
package com.melrara.kadeck.database;

import com.melrara.kadeck.AppConfiguration;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.microprofile.health.HealthCheckResponse;
import org.eclipse.microprofile.health.HealthCheckResponseBuilder;
import org.h2.jdbcx.JdbcDataSource;
import org.postgresql.Driver;

public class DatabaseController {
	private final static Logger log = LogManager.getLogger(DatabaseController.class);

	private final static String H2_DB = ":h2:";
	private final static String POSTGRESQL_DB = ":postgresql:";

	/**
	 * Both fields are written only inside the synchronized createInstance methods; volatile lets
	 * unsynchronized readers such as getConnection see the published values.
	 */
	private static volatile DataSource datasource;
	private static volatile ConnectionProvider connectionProvider;

	/**
	 * Starts as true and is cleared only when a PostgreSQL URL is configured.
	 */
	public static volatile boolean isH2 = true;

	private DatabaseController() {
		// Singleton hides constructor
	}

	/**
	 * Creates a single instance of the database connection for embedded database
	 */
	public synchronized static DataSource createInstance(final String path) {
		// Later calls return the first source, whatever path they pass.
		if (datasource != null)
			return datasource;

		try {
			startEmbedded(path);
		} catch (final RuntimeException e) {
			// Failures are only logged, so the caller gets whatever datasource holds, which may be
			// null.
			log.error(e);
		}

		return datasource;
	}

		/**
	 * Starts the service in embedded mode.
	 */
	private static void startEmbedded(final String path) {
		// "kadeck" is appended directly to path, so path needs a trailing separator: "./data/"
		// gives jdbc:h2:./data/kadeck.
		datasource = new JdbcDataSource();
		((JdbcDataSource) datasource).setURL(String.format("jdbc:h2:%skadeck", path));
		((JdbcDataSource) datasource).setUser("admin");
		((JdbcDataSource) datasource).setPassword("<EMBEDDED_DB_PASSWORD>");
		// The lambda ignores its argument and reads the static datasource field.
		connectionProvider = (dataSource) ->{
			return datasource.getConnection();
		};
	}

	public static Connection getConnection() throws SQLException {
		// If neither createInstance has set the provider, connectionProvider is null and this
		// throws NullPointerException.
		return connectionProvider.provide(datasource);
	}

	public static DataSource getDataSource() {
		return datasource;
	}

	/**
	 * Creates a single instance of the database connection.
	 */
	public synchronized static DataSource createInstance(final AppConfiguration config) {
		if (datasource != null)
			return datasource;

		final String url = config.getConfig(AppConfiguration.KEY_DB_URL).asString().get();
		// An absent user or password becomes null and is then left unset on the data source.
		final String user = config.getConfig(AppConfiguration.KEY_DB_USERNAME).asString().orElse(null);
		final String password = config.getConfig(AppConfiguration.KEY_DB_PASSWORD).asString().orElse(null);
		final boolean ssl = config.getConfig(AppConfiguration.KEY_DB_SSL).asBoolean().orElse(false);

		// The database type is chosen by substring, so "jdbc:h2:mem:test" matches H2. A URL
		// matching neither type leaves datasource null, and a later createInstance call will try
		// again.
		if (isDatabase(url, H2_DB)) {
			try {
				datasource = new JdbcDataSource();
				((JdbcDataSource) datasource).setURL(url);

				if (user != null)
					((JdbcDataSource) datasource).setUser(user);

				if (password != null)
					((JdbcDataSource) datasource).setPassword(password);

				connectionProvider = (dataSource) ->{
					return datasource.getConnection();
				};
			} catch (final RuntimeException e) {
				log.error(e);
			}
			return datasource;
		} 	else if (isDatabase(url, POSTGRESQL_DB)) {
			isH2 = false;

			// DBCP's BasicDataSource pools connections, with the PostgreSQL driver set explicitly.
			datasource = new BasicDataSource();
			((BasicDataSource) datasource).setDriver(new Driver());
			((BasicDataSource) datasource).setUrl(url);

			if (user != null)
				((BasicDataSource) datasource).setUsername(user);

			if (password != null)
				((BasicDataSource) datasource).setPassword(password);

			connectionProvider = (dataSource) ->{
				return datasource.getConnection();
			};
		}
		return datasource;
	}

	private static boolean isDatabase(final String url, final String dbName) {
		return url.contains(dbName);
	}

	public static String generateUpdateStatementsFromArguments(String columnList) {
		// Column names are uppercased, stripped of whitespace and split on commas: " name, age "
		// becomes "SET NAME = ?,AGE = ?".
		return "SET " + Arrays
				.stream(columnList
						.toUpperCase()
						.replaceAll("\\s+", "")
						.split(","))
				.map((column) -> String.format("%1$s = ?",column))
				.reduce((left, right) -> String.format("%s,%s", left, right))
				.get();
	}

	protected interface ConnectionProvider {
		Connection provide(final DataSource datasource) throws SQLException;
	}


	/**
	 * Epoch milliseconds of the last successful connection check; 0 means no check has succeeded
	 * yet.
	 */
	public static AtomicLong CHECK_LAST_SUCCESS = new AtomicLong(0L);

	public static long CHECK_INTERVAL = Duration.ofSeconds(5L).toMillis();

	public static HealthCheckResponse checkDatabaseStatus() {
		final HealthCheckResponseBuilder database = HealthCheckResponse.named("database");
		/*
		 * Skip the connection check while the last successful check is recent enough
		 */
		if (System.currentTimeMillis() < CHECK_LAST_SUCCESS.get() + CHECK_INTERVAL) {
			// After a success at t=1000 ms, calls before t=6000 report up without opening a
			// connection.
			return database.up().build();
		}
		if (getDataSource() != null) {
			// try-with-resources closes the connection, which hands it back to the pool when DBCP
			// is in use.
			try (final Connection connection = getConnection()) {
				if (connection != null) {
					CHECK_LAST_SUCCESS.set(System.currentTimeMillis());

					return database.up().build();
				}
			} catch (final Exception e) {
				log.error("HealthCheck for database failed. Reason: ", e);
				log.error(e);
			}
		} else {
			log.error("HealthCheck for database failed. No datasource.");
		}
		// Reached when there is no datasource, the connection is null, or opening it threw.
		return database.down().build();
	}
}
