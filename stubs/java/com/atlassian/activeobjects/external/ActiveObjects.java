// Stand-in for Atlassian's ActiveObjects service (Confluence can't be had here): hands on to net.java.ao's EntityManager over HSQLDB.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import org.hsqldb.jdbc.JDBCDataSource;

import java.sql.SQLException;

/**
 * This stub is a concrete class built around an EntityManager over HSQLDB, whereas Atlassian's
 * ActiveObjects is an interface whose instance the host supplies to each plug-in.
 */
public class ActiveObjects {
	/** Like Atlassian's AO_<last 6 hex digits of md5(plug-in key)>_ table prefix. */
	private static final String TABLE_PREFIX = "AO_" + md5Tail("com.bravelix.calendar-integrations") + "_";

	private final EntityManager entityManager;

	public ActiveObjects(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/** Tables AO_xxxxxx_CI_GOOGLE_CALENDAR and columns ID, CALENDAR_ID, NAME, USER_ID, as Atlassian's converters make them. */
	public static ActiveObjects forDatabase(String jdbcUrl) {
		JDBCDataSource hsqldb = new JDBCDataSource();
		hsqldb.setUrl(jdbcUrl);
		hsqldb.setUser("SA");
		hsqldb.setPassword("");
		return new ActiveObjects(new EntityManager(new HSQLDatabaseProvider(new HsqlDataSource(hsqldb)), new Configuration()));
	}

	public void migrate(Class<? extends RawEntity<?>>... entities) {
		try {
			entityManager.migrate(entities);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	/** The entity with this primary key, or null when there is no such row. */
	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		try {
			T[] found = entityManager.get(type, toArray(key));
			return (found.length == 0) ? null : found[0];
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		try {
			return entityManager.create(type, params);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	public void delete(RawEntity<?>... entities) {
		try {
			entityManager.delete(entities);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		try {
			return entityManager.find(type);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		try {
			return entityManager.find(type, query);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
		try {
			return entityManager.count(type, query);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	@SafeVarargs
	private static <K> K[] toArray(K... keys) {
		return keys;
	}

	/**
	 * SQL failures surface as IllegalStateException in this stub, while Atlassian's service wraps
	 * them in its own ActiveObjectsException types.
	 */
	private static RuntimeException failed(SQLException ex) {
		return new IllegalStateException("ActiveObjects: " + ex.getMessage(), ex);
	}

	private static String md5Tail(String text) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("MD5")
					.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			String hex = String.format("%032X", new java.math.BigInteger(1, digest));
			return hex.substring(hex.length() - 6);
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static class Configuration implements EntityManagerConfiguration, NameConverters {
		private final TableNameConverter tableNames = new AtlassianTableNameConverter(name -> TABLE_PREFIX + name);
		private final FieldNameConverter fieldNames = new AtlassianFieldNameConverter();
		private final SequenceNameConverter sequenceNames = new AtlassianSequenceNameConverter();
		private final TriggerNameConverter triggerNames = new AtlassianTriggerNameConverter();
		private final IndexNameConverter indexNames = new AtlassianIndexNameConverter();
		private final UniqueNameConverter uniqueNames = new AtlassianUniqueNameConverter();
		private final EntityInfoResolverFactory entityInfoResolverFactory = new CachingEntityInfoResolverFactory();

		public boolean useWeakCache() {
			return false;
		}

		public NameConverters getNameConverters() {
			return this;
		}

		public SchemaConfiguration getSchemaConfiguration() {
			return new DefaultSchemaConfiguration();
		}

		public EntityInfoResolverFactory getEntityInfoResolverFactory() {
			return entityInfoResolverFactory;
		}

		public TableNameConverter getTableNameConverter() {
			return tableNames;
		}

		public FieldNameConverter getFieldNameConverter() {
			return fieldNames;
		}

		public SequenceNameConverter getSequenceNameConverter() {
			return sequenceNames;
		}

		public TriggerNameConverter getTriggerNameConverter() {
			return triggerNames;
		}

		public IndexNameConverter getIndexNameConverter() {
			return indexNames;
		}

		public UniqueNameConverter getUniqueNameConverter() {
			return uniqueNames;
		}
	}

	private static class HsqlDataSource implements DisposableDataSource {
		private final JDBCDataSource dataSource;

		HsqlDataSource(JDBCDataSource dataSource) {
			this.dataSource = dataSource;
		}

		public java.sql.Connection getConnection() throws SQLException {
			return dataSource.getConnection();
		}

		public java.sql.Connection getConnection(String user, String password) throws SQLException {
			return dataSource.getConnection(user, password);
		}

		public java.io.PrintWriter getLogWriter() throws SQLException {
			return dataSource.getLogWriter();
		}

		public void setLogWriter(java.io.PrintWriter out) throws SQLException {
			dataSource.setLogWriter(out);
		}

		public void setLoginTimeout(int seconds) throws SQLException {
			dataSource.setLoginTimeout(seconds);
		}

		public int getLoginTimeout() throws SQLException {
			return dataSource.getLoginTimeout();
		}

		public java.util.logging.Logger getParentLogger() {
			return java.util.logging.Logger.getLogger("org.hsqldb");
		}

		public <T> T unwrap(Class<T> type) throws SQLException {
			return dataSource.unwrap(type);
		}

		public boolean isWrapperFor(Class<?> type) throws SQLException {
			return dataSource.isWrapperFor(type);
		}

		public void dispose() {
		}
	}
}
