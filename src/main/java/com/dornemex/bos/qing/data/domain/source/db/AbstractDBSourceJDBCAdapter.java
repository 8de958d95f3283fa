package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.bos.qing.data.domain.source.db.util.SQLHelper;
import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.db.AbstractDBConnectException;
import com.dornemex.bos.qing.data.exception.db.DBExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSQLExcuseException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedure;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedureParameter;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.FlyDBTable;
import com.dornemex.bos.qing.data.model.runtime.Table;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.FolderNode;
import com.dornemex.bos.qing.data.model.vo.LeafNode;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The JDBC strategy of one database type: connections, identifier delimiters, metadata and the
 * reading of column values. The domain builds the SQL itself.
 */
public abstract class AbstractDBSourceJDBCAdapter {

	/**
	 * Seconds a statement may run, from the system property qing.db.queryTimeout.
	 */
	private static final int QUERY_TIMEOUT = Integer.getInteger("qing.db.queryTimeout", 600);

	/**
	 * Shared by every adapter and thread; the convertor has no fields, so there is no state to
	 * share.
	 */
	private static final IResultSetDataConvertor DATA_CONVERTOR = new ResultSetDataConvertor();

	public static interface QueryResultHandler<T> {
		T handle(ResultSet rs) throws SQLException;
	}

	private final String delimiter;
	private final boolean storedProcedureSupported;
	private IConnectionFactory connectionFactory;

	/**
	 * The one delimiter is used on both sides of an identifier.
	 */
	protected AbstractDBSourceJDBCAdapter(String delimiter, boolean storedProcedureSupported) {
		this.delimiter = delimiter;
		this.storedProcedureSupported = storedProcedureSupported;
	}

	public static AbstractDBSourceJDBCAdapter newInstance(AbstractSource source) throws UnSupportDataSourceException {
		// Anything but a DBSource, or a DBSource without a type, is refused rather than given the
		// common adapter.
		DBSource.DBType dbType = source instanceof DBSource ? ((DBSource) source).getDbType() : null;
		if (dbType == null) {
			throw new UnSupportDataSourceException("unsupport DBType:" + dbType);
		}
		switch (dbType) {
			case MYSQL:
				return new MySQLAdapter();
			case KYLIN:
				// Kylin: port 7070 when none is set; no stored procedures.
				return new UrlAdapter("jdbc:kylin://", 7070);
			case OPENLOOKENG:
				return new OpenLookengAdapter();
			case FLYDB:
				return new FlyDBAdapter();
			default:
				// Every other type gets the common URL form with default port 5432 and stored
				// procedure support.
				return new CommonAdapter();
		}
	}

	/**
	 * The JDBC URL built from the source's connection fields.
	 */
	protected abstract String getUrl(DBSource dbSource);

	protected static String getHostPort(DBSource dbSource, int defaultPort) {
		// A port of 0 or less means unset: host db1 with port 0 and default 3306 gives db1:3306.
		return dbSource.getHost() + ":" + (dbSource.getPort() > 0 ? dbSource.getPort() : defaultPort);
	}

	public IConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(IConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * A connection from the injected factory, or one opened from the source's fields. The caller
	 * closes it.
	 */
	public Connection getConnection(DBSource dbSource) throws AbstractDBConnectException {
		try {
			if (connectionFactory != null) {
				// An injected factory replaces the URL, user and password handling, and its
				// connections skip the setAutoCommit call below.
				return connectionFactory.getConnection(dbSource);
			}
			Properties props = new Properties();
			// Set only when present: Properties rejects a null value with NullPointerException.
			if (dbSource.getUser() != null) {
				props.setProperty("user", dbSource.getUser());
			}
			if (dbSource.getPassword() != null) {
				props.setProperty("password", dbSource.getPassword());
			}
			Connection conn = DriverManager.getConnection(getUrl(dbSource), props);
			// Reads only; PostgreSQL streams a result set by fetch size only inside a transaction.
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			throw new DBConnectException(e);
		}
	}

	public boolean checkConnection(QingContext qingContext, AbstractSource source) throws AbstractDBConnectException {
		// Opening and closing a connection is the whole test; failure surfaces as the exception,
		// never as false.
		CloseUtil.close(getConnection((DBSource) source));
		return true;
	}

	/**
	 * Macro connections and their permissions belong to the host's macro module; a macro this
	 * module cannot resolve fails later with MacroNotFoundException.
	 */
	public void checkEntityMacroValPermission(QingContext qingContext, List<String> macroIds) {
	}

	public String getLeftDelimiter() {
		return delimiter;
	}

	public String getRightDelimiter() {
		return delimiter;
	}

	/**
	 * Qualifies the table with the source's schema when one is set: schema R . L table.
	 */
	public String wrapTableAssociateName(DBSource dbSource, String associateName) {
		// A blank or whitespace-only schema counts as none.
		if (dbSource.getSchema() == null || dbSource.getSchema().trim().isEmpty()) {
			return associateName;
		}
		// Schema sales, table orders on MySQL gives sales`.`orders, which reads `sales`.`orders`
		// once wrapped in the outer delimiters.
		return dbSource.getSchema() + getRightDelimiter() + '.' + getLeftDelimiter() + associateName;
	}

	public boolean supportHint() {
		return false;
	}

	public boolean isConnSupportKsql() {
		return false;
	}

	public boolean needCalculateTotalCount() {
		return true;
	}

	public PreparedStatement wrapPrepareStatement(String sql, PreparedStatement ps) throws SQLException {
		return ps;
	}

	public void setQueryTimeout(QingContext qingContext, PreparedStatement ps) throws SQLException {
		try {
			// 600 s unless the property says otherwise; 0 means no limit under JDBC, and a
			// negative value throws SQLException, which is not caught.
			ps.setQueryTimeout(QUERY_TIMEOUT);
		} catch (SQLFeatureNotSupportedException e) {
			LogUtil.debug("query timeout not supported", e);
		}
	}

	public IResultSetDataConvertor getDataConvertor() {
		return DATA_CONVERTOR;
	}

	public AbstractDBTableCreator createDBTableCreator(DBSource dbSource, String associateName) throws AbstractDBSourceException {
		return new AbstractDBTableCreator(this, dbSource, associateName) {
			@Override
			protected Table createTable(Connection conn) {
				// The base creator gives a plain Table; FlyDB overrides this to add entries.
				return new Table();
			}
		};
	}

	public String getStoredProcedureExecSql(DBSource dbSource, StoredProcedure storedProcedure, List<Integer> outTypes) throws DBSPNotSupportException {
		checkStoredProcedureSupported(dbSource);
		StringBuilder sql = new StringBuilder("{call ").append(storedProcedure.getName()).append('(');
		for (int i = 0, size = outTypes.size(); i < size; i++) {
			// One placeholder per entry of outTypes, IN and OUT alike: three entries give {call
			// name(?,?,?)}.
			sql.append(i == 0 ? "?" : ",?");
		}
		return sql.append(")}").toString();
	}

	/**
	 * One entry for each IN, INOUT and OUT column of the procedure, in order: null for an IN or
	 * INOUT column, which takes the next stored value, the SQL type of an OUT one. A callable
	 * function's OUT columns are the columns of the rows it returns, so they get no entry.
	 */
	public List<Integer> getStoredProcedureOutTypes(Connection conn, DBSource dbSource, String storedProcedureName) throws DBSPNotSupportException, SQLException {
		checkStoredProcedureSupported(dbSource);
		List<Integer> outTypes = new ArrayList<Integer>();
		String[] catalogSchema = getCatalogSchema(conn, dbSource);
		ResultSet rs = conn.getMetaData().getProcedureColumns(catalogSchema[0], catalogSchema[1], storedProcedureName, "%");
		try {
			while (rs.next()) {
				// For a callable function OUT columns are left out, so only the placeholders the
				// call takes are counted.
				if (isParameterColumn(rs, storedProcedureName, !isFunctionCallable())) {
					// null marks a place to bind the next value; an Integer marks an OUT parameter
					// to register with that SQL type.
					outTypes.add(rs.getInt("COLUMN_TYPE") == DatabaseMetaData.procedureColumnOut ? rs.getInt("DATA_TYPE") : null);
				}
			}
		} finally {
			CloseUtil.close(rs);
		}
		return outTypes;
	}

	/**
	 * Whether the procedure column row is an IN or INOUT column (withOut, an OUT one too) of that
	 * very procedure.
	 */
	private static boolean isParameterColumn(ResultSet rs, String storedProcedureName, boolean withOut) throws SQLException {
		int columnType = rs.getInt("COLUMN_TYPE");
		// The name is a pattern: '_' matches any character, so other procedures' rows are skipped.
		return storedProcedureName.equals(rs.getString("PROCEDURE_NAME"))
				&& (columnType == DatabaseMetaData.procedureColumnIn || columnType == DatabaseMetaData.procedureColumnInOut || withOut && columnType == DatabaseMetaData.procedureColumnOut);
	}

	/**
	 * Whether functions are called like procedures: in PostgreSQL a procedure returns no rows, a
	 * function does.
	 */
	protected boolean isFunctionCallable() {
		return false;
	}

	private void checkStoredProcedureSupported(DBSource dbSource) throws DBSPNotSupportException {
		if (!storedProcedureSupported) {
			throw new DBSPNotSupportException("stored procedures are not supported for " + dbSource.getDbType());
		}
	}

	/**
	 * The catalog and schema the source's objects are listed from: the connection's own, or the
	 * source's schema when one is set.
	 */
	private static String[] getCatalogSchema(Connection conn, DBSource dbSource) throws SQLException {
		String schema = dbSource.getSchema();
		if (schema == null || schema.trim().isEmpty()) {
			// Falls back to the connection's current schema; if that is null too, JDBC metadata
			// calls do not narrow by schema.
			schema = conn.getSchema();
		}
		// The catalog always comes from the connection, never from the source.
		return new String[] { conn.getCatalog(), schema };
	}

	private static FolderNode newRoot(DBSource dbSource) {
		FolderNode root = new FolderNode();
		root.setName(dbSource.getName());
		root.setDisplayName(dbSource.getName());
		return root;
	}

	private static LeafNode newLeaf(String name, String comment, String type) {
		LeafNode leaf = new LeafNode();
		leaf.setName(name);
		leaf.setDisplayName(name);
		leaf.setCommentInfo(comment);
		leaf.setType(type);
		return leaf;
	}

	/**
	 * The tables and views of the source, then its user SQLs.
	 */
	public AbstractNode getUsableEntities(QingContext qingContext, AbstractSource source) throws AbstractSourceException {
		DBSource dbSource = (DBSource) source;
		FolderNode root = newRoot(dbSource);
		Connection conn = getConnection(dbSource);
		ResultSet rs = null;
		try {
			String[] catalogSchema = getCatalogSchema(conn, dbSource);
			rs = conn.getMetaData().getTables(catalogSchema[0], catalogSchema[1], "%", new String[] { "TABLE", "VIEW" });
			while (rs.next()) {
				// TABLE rows become table leaves, VIEW rows view leaves.
				root.addChild(newLeaf(rs.getString("TABLE_NAME"), rs.getString("REMARKS"), "VIEW".equals(rs.getString("TABLE_TYPE")) ? "view" : "table"));
			}
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} finally {
			// Closed before the user SQLs are added, since those need no connection.
			CloseUtil.close(rs, conn);
		}
		// A null list means the source has no user SQLs.
		if (dbSource.getUserSqls() != null) {
			for (DBSource.UserSQL userSQL : dbSource.getUserSqls()) {
				root.addChild(newLeaf(userSQL.getName(), null, "sql"));
			}
		}
		return root;
	}

	public Map<String, String> getUsableSchemas(QingContext qingContext, DBSource dbSource) throws AbstractSourceException {
		Map<String, String> schemas = new LinkedHashMap<String, String>();
		for (String schema : readNames(dbSource, false)) {
			// Each name maps to itself; the map keeps the driver's order and holds a repeated name
			// once.
			schemas.put(schema, schema);
		}
		return schemas;
	}

	public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
		return readNames((DBSource) source, true);
	}

	private List<String> readNames(DBSource dbSource, boolean catalogs) throws AbstractDBSourceException {
		Connection conn = getConnection(dbSource);
		ResultSet rs = null;
		try {
			DatabaseMetaData metaData = conn.getMetaData();
			rs = catalogs ? metaData.getCatalogs() : metaData.getSchemas();
			List<String> names = new ArrayList<String>();
			while (rs.next()) {
				// Column 1 is TABLE_CAT for catalogs and TABLE_SCHEM for schemas, so one read
				// serves both.
				names.add(rs.getString(1));
			}
			return names;
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(rs, conn);
		}
	}

	public String getDbVersion(DBSource dbSource) {
		Connection conn = null;
		try {
			conn = getConnection(dbSource);
			return conn.getMetaData().getDatabaseProductVersion();
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
			return null;
		} finally {
			CloseUtil.close(conn);
		}
	}

	public AbstractNode getStoredProcedures(QingContext qingContext, AbstractSource source) throws AbstractSourceException {
		DBSource dbSource = (DBSource) source;
		checkStoredProcedureSupported(dbSource);
		FolderNode root = newRoot(dbSource);
		Connection conn = getConnection(dbSource);
		ResultSet rs = null;
		try {
			String[] catalogSchema = getCatalogSchema(conn, dbSource);
			rs = conn.getMetaData().getProcedures(catalogSchema[0], catalogSchema[1], "%");
			while (rs.next()) {
				root.addChild(newLeaf(rs.getString("PROCEDURE_NAME"), rs.getString("REMARKS"), "procedure"));
			}
			// Where functions are called like procedures they are listed too, as procedure leaves.
			if (isFunctionCallable()) {
				// Closed here because rs is reused; the finally closes only the last result set.
				CloseUtil.close(rs);
				rs = conn.getMetaData().getFunctions(catalogSchema[0], catalogSchema[1], "%");
				while (rs.next()) {
					root.addChild(newLeaf(rs.getString("FUNCTION_NAME"), rs.getString("REMARKS"), "procedure"));
				}
			}
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(rs, conn);
		}
		return root;
	}

	/**
	 * The input parameters of a procedure, in order, each with its JDBC type name.
	 */
	public List<StoredProcedureParameter> getStoredProcedureParameters(QingContext qingContext, AbstractSource source, String storedProcedureName) throws AbstractSourceException {
		DBSource dbSource = (DBSource) source;
		checkStoredProcedureSupported(dbSource);
		List<StoredProcedureParameter> parameters = new ArrayList<StoredProcedureParameter>();
		Connection conn = getConnection(dbSource);
		ResultSet rs = null;
		try {
			String[] catalogSchema = getCatalogSchema(conn, dbSource);
			rs = conn.getMetaData().getProcedureColumns(catalogSchema[0], catalogSchema[1], storedProcedureName, "%");
			while (rs.next()) {
				// IN and INOUT only: OUT columns take no value from the user.
				if (isParameterColumn(rs, storedProcedureName, false)) {
					StoredProcedureParameter parameter = new StoredProcedureParameter();
					parameter.setName(rs.getString("COLUMN_NAME"));
					// An unknown type code makes JDBCType.valueOf throw IllegalArgumentException,
					// reported below as a database error.
					parameter.setDataType(JDBCType.valueOf(rs.getInt("DATA_TYPE")).getName());
					parameters.add(parameter);
				}
			}
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} catch (IllegalArgumentException e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(rs, conn);
		}
		return parameters;
	}

	/**
	 * Runs the user SQL once without rows to see that the database accepts it.
	 */
	public void checkSQLExecutable(QingContext qingContext, DBSource dbSource, DBSource.UserSQL.SQLType sqlType, String content) throws AbstractDBSourceException {
		DBSource.UserSQL userSQL = new DBSource.UserSQL();
		userSQL.setContent(content);
		userSQL.setSqlType(sqlType.name());
		SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSQL, dbSource.getDbType(), qingContext);
		Connection conn = getConnection(dbSource);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareUserSQLProbe(conn, runtimeUserSQL);
			// Running the SQL is the check; the empty result is closed unread.
			rs = ps.executeQuery();
		} catch (SQLException e) {
			throw new DBSQLExcuseException(e);
		} finally {
			CloseUtil.close(rs, ps, conn);
		}
	}

	/**
	 * The user SQL wrapped to give no rows, its values bound: run, it shows that the database
	 * accepts the SQL and which columns it gives.
	 */
	public PreparedStatement prepareUserSQLProbe(Connection conn, SQLHelper.RuntimeUserSQL runtimeUserSQL) throws SQLException {
		// select a from t becomes select * from (select a from t) T where 1=0, which the database
		// must accept yet returns no rows.
		PreparedStatement ps = conn.prepareStatement("select * from (" + runtimeUserSQL.getSQL() + ") T where 1=0");
		List<Object> params = runtimeUserSQL.getParam();
		for (int i = 0, size = params.size(); i < size; i++) {
			// JDBC parameter indexes count from 1.
			SQLHelper.setParams(ps, i + 1, params.get(i));
		}
		return ps;
	}

	public <T> T query(QingContext qingContext, DBSource dbSource, String sql, DBSource.UserSQL.SQLType sqlType, QueryResultHandler<T> queryResultHandler)
			throws AbstractDBSourceException, SQLException {
		// The SQL is turned into the database's dialect before it is prepared.
		String dbSQL = SQLHelper.ksqlToDialect(dbSource.getDbType(), sqlType, sql);
		Connection conn = getConnection(dbSource);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(dbSQL);
			// Set before execution, since a timeout set afterwards does not apply to that run.
			setQueryTimeout(qingContext, ps);
			// Subclasses may wrap or replace the statement here; by default it runs unchanged.
			rs = wrapPrepareStatement(dbSQL, ps).executeQuery();
			// The handler must consume the rows now, because the result set and connection close
			// as soon as it returns.
			return queryResultHandler.handle(rs);
		} finally {
			CloseUtil.close(rs, ps, conn);
		}
	}

	private static class DBConnectException extends AbstractDBConnectException {
		private static final long serialVersionUID = 1L;

		DBConnectException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Column values as the canonical types: String, Long, BigDecimal, Calendar and Boolean.
	 */
	private static class ResultSetDataConvertor implements IResultSetDataConvertor {
		@Override
		public Object getData(ResultSet rs, String columnLabel, DataType inputDataType) throws SQLException {
			Object value;
			switch (inputDataType) {
				case INT:
					// getLong and getBoolean give 0 and false for SQL NULL, so the wasNull check
					// below restores null.
					value = rs.getLong(columnLabel);
					break;
				case NUMBER:
					// These getters return null for SQL NULL themselves, so they return before the
					// wasNull check.
					return rs.getBigDecimal(columnLabel);
				case DATE:
					return toCalendar(rs.getDate(columnLabel));
				case DATETIME:
					return toCalendar(rs.getTimestamp(columnLabel));
				case BOOLEAN:
					value = rs.getBoolean(columnLabel);
					break;
				default:
					return rs.getString(columnLabel);
			}
			return rs.wasNull() ? null : value;
		}

		private static Calendar toCalendar(Date date) {
			if (date == null) {
				return null;
			}
			// The Calendar uses the JVM's default time zone and locale.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		}
	}

	/**
	 * MySQL (and MariaDB): backquotes; Connector/J streams by fetch size only with useCursorFetch.
	 */
	private static class MySQLAdapter extends AbstractDBSourceJDBCAdapter {
		MySQLAdapter() {
			// Backquotes; stored procedures supported.
			super("`", true);
		}

		@Override
		protected String getUrl(DBSource dbSource) {
			// Cursor fetch streams rows by fetch size; zero dates such as 0000-00-00 read as null
			// instead of failing.
			return "jdbc:mysql://" + getHostPort(dbSource, 3306) + "/" + dbSource.getDatabase()
					+ "?useCursorFetch=true&zeroDateTimeBehavior=CONVERT_TO_NULL&characterEncoding=utf8";
		}
	}

	/**
	 * PostgreSQL and any other type: double quotes, jdbc:<type>://host:port/database.
	 */
	private static class CommonAdapter extends AbstractDBSourceJDBCAdapter {
		CommonAdapter() {
			// Double quotes; stored procedures supported, with functions callable too.
			super("\"", true);
		}

		@Override
		protected String getUrl(DBSource dbSource) {
			// The lowercased type name becomes the URL scheme, so it must match the subprotocol of
			// an installed JDBC driver.
			return "jdbc:" + dbSource.getDbType().name().toLowerCase() + "://" + getHostPort(dbSource, 5432) + "/" + dbSource.getDatabase();
		}

		@Override
		protected boolean isFunctionCallable() {
			return true;
		}
	}

	/**
	 * Big-data servers without stored procedures: double quotes, a URL of their own.
	 */
	private static class UrlAdapter extends AbstractDBSourceJDBCAdapter {
		private final String prefix;
		private final int defaultPort;

		UrlAdapter(String prefix, int defaultPort) {
			// Stored procedure calls on these sources throw DBSPNotSupportException.
			super("\"", false);
			this.prefix = prefix;
			this.defaultPort = defaultPort;
		}

		@Override
		protected String getUrl(DBSource dbSource) {
			return prefix + getHostPort(dbSource, defaultPort) + "/" + dbSource.getDatabase();
		}
	}

	/**
	 * openLooKeng: jdbc:lk://host:port/catalog[/schema], the database field being the catalog.
	 */
	private static class OpenLookengAdapter extends UrlAdapter {
		OpenLookengAdapter() {
			super("jdbc:lk://", 8080);
		}

		@Override
		protected String getUrl(DBSource dbSource) {
			String schema = dbSource.getSchema();
			return super.getUrl(dbSource) + (schema == null || schema.trim().isEmpty() ? "" : "/" + schema);
		}
	}

	/**
	 * FlyDB: a table's entries are the tables whose _pid column refers to its id.
	 */
	private static class FlyDBAdapter extends UrlAdapter {
		FlyDBAdapter() {
			super("jdbc:flydb://", 6688);
		}

		@Override
		public AbstractDBTableCreator createDBTableCreator(final DBSource dbSource, final String associateName) throws AbstractDBSourceException {
			return new AbstractDBTableCreator(this, dbSource, associateName) {
				@Override
				protected Table createTable(Connection conn) throws SQLException {
					FlyDBTable table = new FlyDBTable();
					String[] catalogSchema = getCatalogSchema(conn, dbSource);
					DatabaseMetaData metaData = conn.getMetaData();
					Map<String, String> entries = new LinkedHashMap<String, String>();
					ResultSet rs = metaData.getExportedKeys(catalogSchema[0], catalogSchema[1], associateName);
					try {
						while (rs.next()) {
							// Only the link from id to _pid makes an entry; other foreign keys to
							// this table are ignored.
							if ("id".equals(rs.getString("PKCOLUMN_NAME")) && "_pid".equals(rs.getString("FKCOLUMN_NAME"))) {
								// Keyed by table name, so a table linked twice appears once; the
								// value starts as the name until a comment replaces it.
								entries.put(rs.getString("FKTABLE_NAME"), rs.getString("FKTABLE_NAME"));
							}
						}
					} finally {
						CloseUtil.close(rs);
					}
					// The display name of an entry is its table comment when it has one.
					for (Map.Entry<String, String> entry : entries.entrySet()) {
						// A null types array lists tables of every type.
						rs = metaData.getTables(catalogSchema[0], catalogSchema[1], entry.getKey(), null);
						try {
							// The name is a pattern, so only the row of that very table counts.
							while (rs.next()) {
								if (entry.getKey().equals(rs.getString("TABLE_NAME")) && rs.getString("REMARKS") != null && !rs.getString("REMARKS").isEmpty()) {
									entry.setValue(rs.getString("REMARKS"));
								}
							}
						} finally {
							CloseUtil.close(rs);
						}
					}
					// No entries gives null rather than an empty map.
					table.setEntries(entries.isEmpty() ? null : entries);
					return table;
				}
			};
		}
	}
}
