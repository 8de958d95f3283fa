/*
 * Reads data from relational databases for the data-modeling layer: preview rows, row counts, full
 * extraction into a data source writer, and a uniqueness check on one column. The static factory
 * picks a dialect subclass by database type, and every instance shares one JDBC adapter that
 * supplies connections, identifier delimiters, timeouts, metadata and value conversion. For tables
 * and user SQL, initDBRuntimeParams builds the filter, the bind values and the SQL text. The read
 * methods then bind the user SQL's values before the filter's and send each row through
 * getPrimaryRowData, the optional in-memory filter, column-to-row expansion and per-row
 * calculation. Stored procedures take the StoredProcedureExec path instead, where the pushed-down
 * filter is applied in memory because no where clause can be added to the procedure call.
 */
package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.IDataSourceIterator;
import com.dornemex.bos.qing.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.bos.qing.data.domain.source.db.impl.CommonDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.impl.FlyDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.impl.KylinSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.impl.MySQLSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.impl.OpenLookengSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.util.SQLHelper;
import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.db.AbstractDBConnectException;
import com.dornemex.bos.qing.data.exception.db.DBExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLTranslateException;
import com.dornemex.bos.qing.data.exception.db.DBSQLMacroConnNoExistException;
import com.dornemex.bos.qing.data.exception.db.DBSQLMacroExecuteException;
import com.dornemex.bos.qing.data.exception.entity.NoEntityPermissionException;
import com.dornemex.bos.qing.data.exception.macro.MacroNotFoundException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedure;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedureParameter;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.designtime.source.IFileSavable;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.model.runtime.Table;
import com.dornemex.bos.qing.data.model.runtime.db.DBCompareFilter;
import com.dornemex.bos.qing.data.model.runtime.db.DBLogicalFilter;
import com.dornemex.bos.qing.data.model.runtime.db.IDBRuntimeFilter;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.SystemPropertyUtil;
import com.dornemex.bos.qing.util.ThreadPoolManage;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base domain for JDBC-backed sources; most metadata and connection work is delegated to
 * jdbcAdapter, while the query-building and row-processing loops live here and in the inner
 * classes.
 */
public abstract class AbstractDBSourceDomain extends AbstractDataSourceDomain implements IDBConnectionSupporter, IStoredProcedure {

	/**
	 * Wraps a complete row query so the background count task can count its rows; for example
	 * "select a from t" becomes "select count(1) from ( select a from t ) T".
	 */
	private static String COUNTSQLTEMPLATE = "select count(1) from ( %s ) T"; //模板

	/**
	 * Set once by the constructor and used by every query method; subclasses and the inner classes
	 * reach the database only through it.
	 */
	protected AbstractDBSourceJDBCAdapter jdbcAdapter;

	/**
	 * Filled with the table reference, the qualified column and the table reference again; the
	 * join yields a row only when the total row count equals the count of distinct column values,
	 * so a returned row means the column is unique.
	 */
	private static final String CHECK_DATA_FIELD_UNIQUE_SQL = "select t1.a from ( select count(1) as a from %s ) t1 INNER JOIN (select count(0) as a from ( select DISTINCT %s from %s) t) t2 on t1.a =t2.a";

	/**
	 * The source must be a DBSource; the adapter is created first, and the same adapter goes to
	 * whichever subclass matches the type, with CommonDBSourceDomain covering every type not
	 * listed.
	 */
	public static AbstractDBSourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException {
		AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(source);
		DBSource dataBase = (DBSource) source;
		DBSource.DBType dbType = dataBase.getDbType();
		if (DBSource.DBType.MYSQL == dbType) {
			return new MySQLSourceDomain(jdbcAdapter);        
		} else if (DBSource.DBType.KYLIN == dbType) {
			return new KylinSourceDomain(jdbcAdapter);
		} else if (DBSource.DBType.OPENLOOKENG == dbType) { 
			return new OpenLookengSourceDomain(jdbcAdapter);
		} else if (DBSource.DBType.FLYDB == dbType) {
			return new FlyDBSourceDomain(jdbcAdapter);
		} else {
			return new CommonDBSourceDomain(jdbcAdapter);
		}
	}

	public void setDBSource(AbstractSource dbSource) {}

	@Override
	public void initEntityTitle(QingContext qingContext, Entity entity, AbstractSource source) {
		// Only a DBSource whose user SQL and stored procedure lists are both present and empty
		// gets the title "initial name:associateName"; a null list or any entry leaves the title
		// unchanged.
		if (source instanceof DBSource) {
			DBSource dbSource = (DBSource) source;
			if (dbSource.getUserSqls() != null && dbSource.getUserSqls().isEmpty() &&
					dbSource.getStoredProcedures() != null && dbSource.getStoredProcedures().isEmpty()) {
				String title = Messages.getMLS(qingContext.getIi18nContext(), "initialName", "初始名称", Messages.ProjectName.QING_DATA);
				entity.setTitle(title + ":" + entity.getAssociateName());
			}
		}
	}

	@Override
	public void checkSourceLegality(QingContext qingContext, AbstractSource source, List<Entity> entityArrayList, AbstractDataSourceDomain domain) {
		// Reports problems by marking the given entities rather than throwing; a connection
		// failure from either branch is caught below and recorded as DB_CONNECT_FAILED.
		try {
			if (source instanceof DBSource) {
				jdbcAdapter.checkConnection(qingContext, source);
			} else if (source instanceof IFileSavable) {
				String tempFilePathName = ((IFileSavable) source).getFileUrl();
				IQingFileVisitor file = FileFactory.newFileVisitor(QingPersistentFileType.DATAMODELING_DS, tempFilePathName);
				boolean exitsFlag = file.exists();
				if (exitsFlag) {
					jdbcAdapter.checkConnection(qingContext, source);
				} else if (entityArrayList != null && !entityArrayList.isEmpty()) {
					setEntityErrorState(qingContext, entityArrayList, EntityErrorState.FILENOTEXIST);
				}
			}
		} catch (AbstractDBConnectException e) {
			// Entities are marked only when the list is non-null and non-empty, so a null list
			// makes a failure silent.
			if (entityArrayList != null && !entityArrayList.isEmpty()) {
				setEntityErrorState(qingContext, entityArrayList, EntityErrorState.DB_CONNECT_FAILED);
			}
		}
	}
	
	@Override
	public void checkEntityPermission(QingContext qingContext, Entity entity, AbstractSource source) throws NoEntityPermissionException {
		// At most one entity is collected, and the two macro exception types map to their own
		// error states; the error state is stored on the entity rather than thrown to the caller.
		List<Entity> errorEntityList = new ArrayList<Entity>(1);
		RuntimeException e = null;
		EntityErrorState entityErrorState = null;
		try {
			this.checkDBSourceMacroValPermission(qingContext, source, entity);
		} catch (DBSQLMacroConnNoExistException e1) {
			entityErrorState = EntityErrorState.MACRO_VAL_CONN_NO_EXIST;
			e = e1;
			errorEntityList.add(entity);
		} catch (DBSQLMacroExecuteException e1) {
			entityErrorState = EntityErrorState.MACRO_VAL_NO_PERMISSION;
			e = e1;
			errorEntityList.add(entity);
		}
		
		if (errorEntityList.size() > 0) {
			// The cast holds because both caught exception types are passed on as macro
			// exceptions.
			setEntityErrorState(qingContext, errorEntityList, entityErrorState, (AbstractMacroException) e);
		}
	}

	/**
	 * 检查sql中使用的表宏权限
	 *
	 * @param source
	 * @param entity
	 * @throws DBSQLMacroExecuteException 
	 * @throws DBSQLMacroConnNoExistException 
	 */
	public void checkDBSourceMacroValPermission(QingContext qingContext, AbstractSource source, Entity entity) throws DBSQLMacroExecuteException, DBSQLMacroConnNoExistException {
		// Macro ids come from the SQL of the user SQL named by the entity; when there are none, no
		// permission check is made.
		List<String> macroIds = parseSqlOutMacroVals(source, entity.getName());
		if (macroIds.size() > 0) {
			try {
				// The two macro exceptions are rethrown with the user SQL's type added for the
				// message, while any other exception is only logged, so the method then returns
				// normally.
				jdbcAdapter.checkEntityMacroValPermission(qingContext, macroIds);
			} catch (DBSQLMacroConnNoExistException e) {
				e.putExceptionMassageMap("sqlType", parseOutSqlType(source, entity));
				throw e;
			} catch (DBSQLMacroExecuteException e) {
				e.putExceptionMassageMap("sqlType", parseOutSqlType(source, entity));
				throw e;
			} catch (Exception e) {
				LogUtil.error(e.getMessage(), e);

			}
		}

	}

	private String parseOutSqlType(AbstractSource source, Entity entity) {
		// Assumes the entity's associate name names a user SQL of a DBSource; it is only reached
		// from the macro permission check, which parsed macros from that user SQL.
		String associateName = entity.getAssociateName();
		DBSource dbSource = (DBSource) source;
		DBSource.UserSQL userSQL = dbSource.getUserSql(associateName);
		return userSQL.getSqlType();
	}

	public AbstractDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
		this.jdbcAdapter = jdbcAdapter;
	}

	public AbstractDBSourceJDBCAdapter getJdbcAdapter() {
		return jdbcAdapter;
	}

	@Override
	public Map<String, String> getUsableSchemas(QingContext qingContext, AbstractSource source) throws AbstractSourceException, AbstractQingIntegratedException {
		DBSource dbSource = (DBSource) source;
		return jdbcAdapter.getUsableSchemas(qingContext, dbSource);
	}

	@Override
	public AbstractNode getUsableEntities(QingContext qingContext, AbstractSource source) throws AbstractSourceException, AbstractQingIntegratedException {
		return jdbcAdapter.getUsableEntities(qingContext, source);
	}

	@Override
	public boolean checkConnection(QingContext context, AbstractSource source) throws AbstractDBConnectException {
		return jdbcAdapter.checkConnection(context, source);
	}

	@Override
	public AbstractNode getStoredProcedures(QingContext qingContext, AbstractSource source) throws AbstractSourceException {
		return jdbcAdapter.getStoredProcedures(qingContext, source);
	}

	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(QingContext qingContext, AbstractSource source, String storedProcedureName) throws AbstractSourceException {
		return jdbcAdapter.getStoredProcedureParameters(qingContext, source, storedProcedureName);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, AbstractSource source, String associateName) throws AbstractDBSourceException, AbstractMacroException {
		DBSource dataBase = (DBSource) source;
		// The table creator resolves the columns of a table or user SQL into a Table, which is
		// then turned into a design-time entity.
		AbstractDBTableCreator dbTable = jdbcAdapter.createDBTableCreator(dataBase, associateName);
		Table table = null;
		try {
			table = dbTable.getTablePeer(qingContext);
		} catch (AbstractMacroException e) {
			// Only a missing macro gets the user SQL type attached, and getUserSql is assumed
			// non-null then, since macros come only from user SQL; other macro errors are rethrown
			// unchanged.
			if (e instanceof MacroNotFoundException) {
				e.putExceptionMassageMap("sqlType", dataBase.getUserSql(associateName).getSqlType());
			}
			throw e;
		}
		return DesigntimeDataObject.createSingleDataObject(Entity.fromTable(table));
	}

	/**
	 * Both accessors forward to the adapter, so the factory is shared by every query this domain
	 * runs.
	 */
	public final void setConnectionFactory(IConnectionFactory connectionFactory) {
		this.jdbcAdapter.setConnectionFactory(connectionFactory);
	}

	public final IConnectionFactory getConnectionFactory() {
		return this.jdbcAdapter.getConnectionFactory();
	}

	/**
	 * Carries one query's state from initDBRuntimeParams to the read methods: the SQL, the filter
	 * and user SQL bind values, and the flags that decide whether the filter runs in the database
	 * or in memory.
	 */
	public static class DBRuntimeInfo { //数据库模型系统参数
		public String sql;
		public Object[] params;
		/**
		 * Set from the filter prediction; every caller then returns an empty result without
		 * touching the database.
		 */
		public boolean isAlwaysFalse = false;
		/**
		 * The pushdownable filter; it becomes a where clause only when valid and when its value
		 * count is within the limit, otherwise it is applied row by row after reading.
		 */
		public IDBRuntimeFilter runtimeFilter;
		public boolean isParamSizeTooLong = false; //当参数过长时，不能将运行期的filter下推到数据库执行，只能取出数据后对数据进行筛选

		public DBRuntimeInfo() {
			super();
		}

		public String getSql() {
			return sql;
		}


		public IDBRuntimeFilter getRuntimeFilter() {
			return runtimeFilter;
		}

		/**
		 * Bind values produced while rewriting the user SQL; they occupy the first '?' markers
		 * because the user SQL text comes before the where clause.
		 */
		private List<Object> userSQLParams;

		public void setUserSQLParams(List<Object> params) {
			this.userSQLParams = params;
		}

		public List<Object> getUserSQLParams() {
			return this.userSQLParams;
		}

		/**
		 * The bind values in the order of the SQL's '?' markers: the user SQL's, then the filter's.
		 */
		public Object[] getAllParams() {
			// Example: user SQL values [a, b] and filter values [x] give [a, b, x]; a null list or
			// array adds nothing, so the result is empty rather than null.
			List<Object> allParams = userSQLParams == null ? new ArrayList<Object>() : new ArrayList<Object>(userSQLParams);
			if (params != null) {
				allParams.addAll(Arrays.asList(params));
			}
			return allParams.toArray();
		}
	}

	@Override
	public RuntimeFilterUtil.Prediction initRuntimeFilter(RuntimeEntity runtimeEntity) {
		// Builds the entity's runtime filter with the database compare and logical filter classes;
		// the returned prediction tells whether the filter can never match.
		RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
		//初始化过滤条件
		runtimeEntity.initFilter(DBCompareFilter.class, DBLogicalFilter.class, prediction);
		return prediction;
	}


	/**
	 * Builds the filter, collects its bind values and builds the SQL; with isGetDataCount true the
	 * SQL may be a bare count query, which getDataCountGeneral must read as a single number.
	 */
	public DBRuntimeInfo initDBRuntimeParams(QingContext qingContext, RuntimeEntity runtimeEntity, boolean isGetDataCount) throws AbstractDBSourceException, AbstractMacroException {
		DBRuntimeInfo dbRuntimeInfo = new DBRuntimeInfo();
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		if (dbRuntimeInfo.isAlwaysFalse) {
			return dbRuntimeInfo;
		}

		// Only the pushdownable part of the filter is kept here; the unpushdownable part is read
		// from runtimeEntity by the callers and applied after reading.
		IDBRuntimeFilter runtimeFilter = (IDBRuntimeFilter) runtimeEntity.getPushdownableFilter();
		//变量过滤
		dbRuntimeInfo.isAlwaysFalse = prediction.isAlwaysFalse();
		dbRuntimeInfo.runtimeFilter = runtimeFilter;
		if (runtimeFilter != null) {
			// Values are collected in the order the filter writes its '?' markers in toSqlWhere,
			// which is the order the read methods bind them.
			List<Object> params = new ArrayList<>();
			runtimeFilter.collectParamValue(params);
			dbRuntimeInfo.params = params.toArray();
			// Must be set before the SQL is built, because isCanFilterInDB reads this flag to
			// decide whether a where clause is emitted.
			dbRuntimeInfo.isParamSizeTooLong = isParamSizeTooLong(dbRuntimeInfo);
		}

		String sql = makeSqlAndCollectParam(qingContext, runtimeEntity, dbRuntimeInfo, isGetDataCount);
		dbRuntimeInfo.sql = sql;
		return dbRuntimeInfo;
	}

	/**
	 * 通过运行字段、过滤条件组建sql,并收集运行时参数
	 */
	public String makeSqlAndCollectParam(QingContext qingContext, RuntimeEntity runtimeEntity, DBRuntimeInfo runtimeParams,
			boolean isGetDataCount) throws DBKSQLTranslateException, AbstractMacroException, DBKSQLNotSupportException {

		// Holds the select list first; the "select" keyword, the from clause, the where clause and
		// the dialect markers are added around it as the branches below decide.
		StringBuilder sql = new StringBuilder();

		String tableAssociateName = runtimeEntity.getAssociateName();
		DBSource dbSource = (DBSource) runtimeEntity.getSource();
		DBSource.UserSQL userSQL = dbSource.getUserSql(tableAssociateName);
		// User SQL is wrapped as a subquery aliased T, so its columns are qualified with T instead
		// of the entity name.
		if (userSQL != null) {
			tableAssociateName = "T";
		}

		// Column-to-row settings may come from the extract context or from the original entity,
		// and either one forces a full row query, since rows must be expanded before they can be
		// counted.
		boolean isExistsUnionColToRow = false;
		if (runtimeEntity.getEntityExtractContext() != null) {
			isExistsUnionColToRow = CollectionUtils.isNotEmpty(runtimeEntity.getEntityExtractContext().getColumnToRowProperties());
		}

		// A row query is needed when not counting, when counting with an unpushdownable filter, or
		// when any column-to-row setting exists; only the other case, a count with at most a
		// pushdownable filter, takes the else branch.
		if ((!isGetDataCount || (isGetDataCount && runtimeEntity.getUnPushdownableFilter() != null)) || isExistsUnionColToRow
				|| CollectionUtils.isNotEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties())) {

			List<RuntimeProperty> runtimePriProperties = runtimeEntity.getSelectedPriProperties();
			// Collects the column-to-row name property and value field names, so that properties
			// derived from them are left out of the select list.
			List<String> columnToRowPropertyNameList = new ArrayList<String>(6);
			List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
			if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
				for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
					columnToRowPropertyNameList.add(columnToRowProperty.getFieldNameProperty().getName());
					columnToRowPropertyNameList.addAll(columnToRowProperty.getFieldValueNames());
				}
			}
			List<String> tableColumnAssociateNames = new ArrayList<String>(runtimePriProperties.size());
			for (RuntimeProperty runtimeProperty : runtimePriProperties) {
				// Skips properties whose related base property is one of the column-to-row names,
				// then properties that do not exist in the source; getPrimaryRowData later puts
				// null for the latter.
				if (columnToRowPropertyNameList.contains(runtimeProperty.getProperty().getRelatedBaseProperty())) {
					continue;
				}
				if (runtimeProperty.getProperty().isNotExisted()) {
					continue;
				}
				String tableColumnAssociateName = runtimeProperty.getAssociateName();
				tableColumnAssociateNames.add(tableColumnAssociateName);

			}

			// Example with delimiters [ and ], user SQL and columns A and B: the list becomes
			// "[T].[A], [T].[B]"; with no usable columns it falls back to "[T].* ".
			if (tableColumnAssociateNames.size() > 0) {
				for (String columnAssociateName : tableColumnAssociateNames) {

					if (sql.length() > 0) {
						sql.append(", ");
					}
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(tableAssociateName);
					sql.append(jdbcAdapter.getRightDelimiter());
					sql.append('.');
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(columnAssociateName);
					sql.append(jdbcAdapter.getRightDelimiter());
				}
			} else {
				sql.append(jdbcAdapter.getLeftDelimiter());
				sql.append(tableAssociateName);
				sql.append(jdbcAdapter.getRightDelimiter());
				sql.append('.');
				sql.append("* ");
			}
			
			// Adapters that support hints get a fixed hint comment in the select keyword; the rest
			// of the statement is the same either way.
			if (jdbcAdapter.supportHint()) {
				String hintSelectPrefix = "SELECT /*+USER_CUSTOM*/ ";
				sql.insert(0, hintSelectPrefix);
			} else {
				sql.insert(0, "select ");
			}
			sql.append(" from ");
		} else {
			// If the filter goes fully into the where clause, or there is none, the database
			// counts the rows directly; otherwise only the filter's columns are selected so rows
			// can be filtered in memory and counted one by one.
			boolean runForGetDataCount = (runtimeParams.runtimeFilter == null || isCanFilterInDB(runtimeParams))
					&& runtimeEntity.getUnPushdownableFilter() == null;
			if (runForGetDataCount) {
				sql.append("select count(1) from ");
			} else {
				// Each filter item is resolved through the original entity's property to its
				// column name, so the select list holds only the columns the in-memory filter
				// reads.
				List<FilterItem> items = runtimeEntity.getOrinalEntity().getFilters();
				for (int i = 0; i < items.size(); i++) {
					if (sql.length() > 0) {
						sql.append(", ");
					}
					FilterItem item = items.get(i);
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(tableAssociateName);
					sql.append(jdbcAdapter.getRightDelimiter());
					sql.append('.');
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(runtimeEntity.getOrinalEntity().getProperty(item.getProprety()).getAssociateName());
					sql.append(jdbcAdapter.getRightDelimiter());
				}
				sql.insert(0, "select ");
				sql.append(" from ");
			}
		}

		boolean isConnSupportKsql = this.jdbcAdapter.isConnSupportKsql();

		// Example: "select [T].[A] from (<dialect user SQL>) [T]"; the user SQL is rewritten for
		// the database type, and its bind values are stored so they can be bound before the
		// filter's.
		if (userSQL != null) {
			sql.append('(');
			SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSQL, dbSource.getDbType(), qingContext);
			String dbSQL = runtimeUserSQL.getSQL();
			runtimeParams.setUserSQLParams(runtimeUserSQL.getParam());

			sql.append(dbSQL);
			sql.append(')');
			sql.append(' ');
			sql.append(jdbcAdapter.getLeftDelimiter());
			sql.append(tableAssociateName);
			sql.append(jdbcAdapter.getRightDelimiter());
		} else {
			// A plain table goes through wrapTableAssociateName inside the delimiters, so any
			// schema or naming adjustment is left to the adapter.
			sql.append(jdbcAdapter.getLeftDelimiter());
			sql.append(jdbcAdapter.wrapTableAssociateName(dbSource, tableAssociateName));
			sql.append(jdbcAdapter.getRightDelimiter());
		}
		
		// The where clause is added only when the filter is valid and its value count is within
		// the limit; this same test decides whether the read methods bind the filter values.
		if (isCanFilterInDB(runtimeParams)) {
			sql.append(" where ");
			sql.append(runtimeParams.runtimeFilter.toSqlWhere(jdbcAdapter.getLeftDelimiter(), jdbcAdapter.getRightDelimiter()));
		}
		
		if(isConnSupportKsql) {
			sql.insert(0, "/*qing*/");
			sql.insert(0, "/*dialect*/");
		}

		return sql.toString();
	}
	

	/**
	 * True when the filter produced more bind values than SQLHelper.getMaxParamSize() allows; the
	 * filter then stays out of the SQL and is run on each row by innerFilterIfParamSizeTooLong.
	 */
	public static boolean isParamSizeTooLong(DBRuntimeInfo runtimeParams) {
		return runtimeParams.params != null && runtimeParams.params.length > SQLHelper.getMaxParamSize();
	}

	/**
	 * A filter counts as valid only when it is present and not marked invalid; an invalid filter
	 * is neither pushed down nor run in memory.
	 */
	static boolean isRuntimeFilterValid(IDBRuntimeFilter runtimeFilter) {
		return runtimeFilter != null  && !runtimeFilter.isInvalid();
	}

	/**
	 * Used by the stored procedure paths: a row passes when there is no pushdownable filter or
	 * when it matches the raw values, and it then goes through calculation and the remaining
	 * filtering, which may also return null.
	 */
	static Map<String, Object> filterRow(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
		IDBRuntimeFilter runtimeFilter = (IDBRuntimeFilter) runtimeEntity.getPushdownableFilter();

		if (runtimeFilter != null && runtimeFilter.innerExcuteFilterWtihRawValue(primaryRowData) || runtimeFilter == null) {
			return getRowDataAfterCalculateAndFilter(primaryRowData, runtimeEntity);
		}

		return null;
	}

	/**
	 * 获取实体的前N行数据
	 */
	@Override
	public PreviewDataModel getPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, final int rows) throws AbstractDBSourceException, AbstractMacroException {

		// A stored procedure registered under the entity's associate name takes priority over
		// table or user SQL handling.
		DBSource dbSource = (DBSource) runtimeEntity.getSource();
		StoredProcedure storedProce = dbSource.getStoredProcedure(runtimeEntity.getAssociateName());
		if (storedProce != null) {
			return previewDataStoredProcedure(runtimeEntity, dbSource, storedProce, rows);
		} else {
			return previewDataGeneral(qingContext, runtimeEntity, rows);
		}

	}

	private PreviewDataModel previewDataStoredProcedure(RuntimeEntity runtimeEntity, DBSource dbSource, StoredProcedure storedProce, final int rows) throws AbstractDBSourceException {
		// The stored procedure path ignores the built SQL and the bind values; it calls the
		// procedure and filters its rows in memory.
		StoredProcedureExec storedProcedureExec = new StoredProcedureExec(runtimeEntity, dbSource, storedProce);
		List<Object[]> result = storedProcedureExec.getPreviewData(rows);
		return new PreviewDataModel(result);
	}

	/**
	 * The base version returns the built SQL as is, so the preview's row cap is applied only by
	 * the read loop in previewDataGeneral; subclasses may override it to rewrite the preview SQL.
	 */
	protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, final int rows) {
		return dbRuntimeInfo.sql;
	}

	/**
	 * Hook for binding the filter values only; user SQL values are always bound straight through
	 * SQLHelper.setParams.
	 */
	protected void setRuntimeParams(PreparedStatement ps, int parameterIndex, Object param) throws SQLException {
		SQLHelper.setParams(ps, parameterIndex, param);
	}

	private PreviewDataModel previewDataGeneral(QingContext qingContext, RuntimeEntity runtimeEntity, final int rows) throws AbstractDBSourceException, AbstractMacroException {

		DBSource dataBase = (DBSource) runtimeEntity.getSource();
		// Built with isGetDataCount false, so the SQL always selects columns rather than a count.
		DBRuntimeInfo runtimeParams = initDBRuntimeParams(qingContext, runtimeEntity, false);
		if (runtimeParams.isAlwaysFalse) {
			return new PreviewDataModel(new ArrayList());
		}

		String sql = preHandlePreviewSql(runtimeParams, runtimeEntity, rows);
		Object[] params = runtimeParams.params;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Object[]> result = new ArrayList<Object[]>();

		try {
			// Connection, statement and result set are closed together in the finally block,
			// including when binding or reading fails.
			conn = jdbcAdapter.getConnection(dataBase);

			ps = conn.prepareStatement(sql);
			jdbcAdapter.setQueryTimeout(qingContext, ps);
			ps.setFetchSize(100);

			// Binding starts at index 1 and continues across both lists; for example 2 user SQL
			// values take indexes 1 and 2, and 3 filter values take 3 to 5.
			int parameterIndex = 1;
			
			List<Object> userSQLParams = runtimeParams.getUserSQLParams();
			if(userSQLParams != null) {
				for (int i = 0, size = userSQLParams.size(); i < size; i++, parameterIndex++) {
					Object param = userSQLParams.get(i);
					SQLHelper.setParams(ps, parameterIndex, param);
				}
			}
			
			// Filter values are bound only when present and not over the limit, matching the where
			// clause that makeSqlAndCollectParam emits under the same test.
			if (isParamsValid(runtimeParams)) {
				for (int i = 0, size = params.length; i < size; i++, parameterIndex++) {
					Object param = params[i];
					setRuntimeParams(ps, parameterIndex, param);
				}
			}
			
			// The adapter may wrap the prepared statement before it runs; the query is executed
			// through the wrapper, not through ps directly.
			PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
			rs = wrapped.executeQuery();

			// One map is cleared and refilled for every row, and only the arrays from
			// getOutputData are kept in the result.
			Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1.0f);
			IResultSetDataConvertor dataConvertor = jdbcAdapter.getDataConvertor();

			// The size check runs before each source row; since one row can expand into several,
			// the result may pass rows, for example 9 kept rows plus a row expanding into 3 gives
			// 12.
			while (rs.next() && result.size() < rows) {
				oneRowMap.clear();
				getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
				// Returns null only when the filter was too long for the SQL and this row fails
				// it; otherwise the row passes on unchanged.
				Map<String, Object> innerFilterRowMap = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);
				if (innerFilterRowMap == null) {
					continue;
				}

				DataHandler dataHandler = new ColumnToRowDataHandler();
				List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
				
				if (CollectionUtils.isNotEmpty(rowDataList)) {
					
					for (Map<String, Object> rowMap : rowDataList) {
						// Each expanded row gets calculated fields and the remaining filter; a
						// null result drops that row only.
						Map<String, Object> calculatedRowData = AbstractDBSourceDomain.getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if (calculatedRowData != null) {
							result.add(getOutputData(calculatedRowData, runtimeEntity, true));
						}
					}
					
				}
				
			}
		} catch (SQLException e) {
			// Both SQL and other failures are wrapped in DBExcuseException, so callers see a
			// single database error type.
			throw new DBExcuseException(e);
		} catch (Exception e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(conn, ps, rs);
		}

		String unPushdownableFilterConditions = "";
		// The unpushdownable filter's expression is reported with the preview so the user can see
		// which conditions were applied outside the database.
		IDBRuntimeFilter unPushdownableRuntimeFilter = (IDBRuntimeFilter) runtimeEntity.getUnPushdownableFilter();
		if (unPushdownableRuntimeFilter != null) {
			unPushdownableFilterConditions = unPushdownableRuntimeFilter.getUnpushdownFilterExpress();
		}

		PreviewDataModel previewDataModel = new PreviewDataModel(result);

		// The preview reports the SQL with its bind values substituted, for display only.
		previewDataModel.setSqlContent(SQLHelper.sqlReplaceParams(sql, runtimeParams.getAllParams()));
		previewDataModel.setUnPushdownFilterContent(unPushdownableFilterConditions);

		return previewDataModel;
	}

	/**
	 * Runs the pushdownable filter on a row only when it was left out of the SQL for being too
	 * long and is valid; returns the same map when the row passes and null when it fails.
	 */
	static Map<String, Object> innerFilterIfParamSizeTooLong(DBRuntimeInfo runtimeInfo, Map<String, Object> oneRowMap) {
		if (runtimeInfo.isParamSizeTooLong && runtimeInfo.runtimeFilter != null && !runtimeInfo.runtimeFilter.isInvalid()) {
			if (runtimeInfo.runtimeFilter.innerExcuteFilter(oneRowMap, null)) {
				return oneRowMap;
			} else {
				return null;
			}
		}

		return oneRowMap;
	}

	/**
	 * 获取实体的数据条数
	 */
	@Override
	public long getDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractDBSourceException, AbstractMacroException {
		// Chooses between the stored procedure count and the SQL count the same way getPreviewData
		// chooses for previews.
		DBSource dbSource = (DBSource) runtimeEntity.getSource();
		StoredProcedure storedProce = dbSource.getStoredProcedure(runtimeEntity.getAssociateName());
		if (storedProce != null) {
			return getDataCountStoredProcedure(runtimeEntity, dbSource, storedProce);
		} else {
			return getDataCountGeneral(qingContext, runtimeEntity);
		}
	}

	private long getDataCountStoredProcedure(RuntimeEntity runtimeEntity, DBSource dbSource, StoredProcedure storedProce) throws AbstractDBSourceException {
		StoredProcedureExec storedProcedureExec = new StoredProcedureExec(runtimeEntity, dbSource, storedProce);
		return storedProcedureExec.getDataCount();
	}

	/**
	 * Base version never recounts; a subclass returning true makes getDataCountGeneral run a row
	 * query and count the rows it returns.
	 */
	protected boolean isNeedReCountByResultSet(Object[] params) {
		return false;
	}

	private long getDataCountGeneral(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractDBSourceException, AbstractMacroException {
		DBSource dataBase = (DBSource) runtimeEntity.getSource();

		// The first build requests a count; when a recount is needed the info is rebuilt as a row
		// query, replacing the SQL and the bind values.
		DBRuntimeInfo runtimeParams = initDBRuntimeParams(qingContext, runtimeEntity, true);
		boolean needReCount = isNeedReCountByResultSet(runtimeParams.params);

		if (needReCount) {
			runtimeParams = initDBRuntimeParams(qingContext, runtimeEntity, false);
		}
		// Checked after any rebuild, so an always-false filter returns 0 in both cases.
		if (runtimeParams.isAlwaysFalse) {
			return 0;
		}

		// The unpushdownable filter is not in the SQL, so its presence forces the row-by-row count
		// below.
		IRuntimeFilter calculateFilter = runtimeEntity.getUnPushdownableFilter();
		String sql = runtimeParams.sql;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		long dataCount = 0;

		try {
			boolean isNoUnionColToRow = true;
			// Column-to-row settings from the extract context also force row counting, matching
			// the same test in makeSqlAndCollectParam.
			if (runtimeEntity.getEntityExtractContext() != null) {
				isNoUnionColToRow = CollectionUtils.isEmpty(runtimeEntity.getEntityExtractContext().getColumnToRowProperties());
			}
			conn = jdbcAdapter.getConnection(dataBase);
			//没有需要取出数据后再筛选的条件时，sql直接返回条数
			boolean isNeedFormateSql = (runtimeParams.runtimeFilter == null || isCanFilterInDB(runtimeParams)) &&
					calculateFilter == null && CollectionUtils.isEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties()) && isNoUnionColToRow;
			// isNeedFormateSql above mirrors the conditions under which makeSqlAndCollectParam
			// emitted a bare count query, so its result is a single number only in that case.
			ps = conn.prepareStatement(sql);
			jdbcAdapter.setQueryTimeout(qingContext, ps);

			// Same binding order as previewDataGeneral: user SQL values first, then the filter
			// values when they are in the SQL.
			int parameterIndex = 1;

			List<Object> userSQLParams = runtimeParams.getUserSQLParams();
			if(userSQLParams != null) {
				for (int i = 0, size = userSQLParams.size(); i < size; i++, parameterIndex++) {
					Object param = userSQLParams.get(i);
					SQLHelper.setParams(ps, parameterIndex, param);
				}
			}
			
			if (isParamsValid(runtimeParams)) {
				for (int i = 0, size = runtimeParams.params.length; i < size; i++, parameterIndex++) {
					Object param = runtimeParams.params[i];
					setRuntimeParams(ps, parameterIndex, param);
				}
			}

			PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
			rs = wrapped.executeQuery();

			// The count form is read as one number; after a recount the same test holds, but the
			// SQL was rebuilt to select rows, so the rows are counted by iterating.
			if (isNeedFormateSql) {
				if (!needReCount) {
					rs.next();
					// A count query always returns one row, so next() is called without checking
					// its result.
					dataCount = rs.getLong(1);
				} else {
					long rowCount = 0;
					while (rs.next()) {
						rowCount++;
					}
					dataCount = rowCount;
				}
			} else {

				// Row counting runs the same pipeline as extraction, so the count matches the
				// number of rows extraction would write, including extra rows from column-to-row
				// expansion.
				Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1.0f);
				IResultSetDataConvertor dataConvertor = jdbcAdapter.getDataConvertor();

				while (rs.next()) {
					oneRowMap.clear();
					getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
					Map<String, Object> innerFilterRowMap = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);

					if (innerFilterRowMap == null) {
						continue;
					}

					DataHandler dataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
					
					if (CollectionUtils.isNotEmpty(rowDataList)) {
						
						for (Map<String, Object> rowMap : rowDataList) {
							Map<String, Object> calculatedRowData = AbstractDBSourceDomain.getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
							if (calculatedRowData != null) {
								dataCount++;
							}
						}
						
					}
					
				}
			}

		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} catch (Exception e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(conn, ps, rs);
		}

		return dataCount;
	}

	/**
	 * The filter goes into the where clause only when it is valid and its values are within the
	 * limit; otherwise it is applied to rows after reading.
	 */
	public static boolean isCanFilterInDB(DBRuntimeInfo runtimeParams) {
		return isRuntimeFilterValid(runtimeParams.runtimeFilter) && !runtimeParams.isParamSizeTooLong;
	}

	/**
	 * Filter values are bound only if there is at least one and the where clause that uses them
	 * was emitted.
	 */
	private static boolean isParamsValid(DBRuntimeInfo runtimeParams) {
		return runtimeParams.params != null && runtimeParams.params.length > 0 && !runtimeParams.isParamSizeTooLong;
	}

	/**
	 * 供关联实体检查关联字段是否具有唯一性
	 *
	 * @param runtimeEntity
	 * @param runtimeProperty
	 * @return
	 */
	@Override
	protected boolean isDataFieldUnique(QingContext qingContext, RuntimeEntity runtimeEntity, RuntimeProperty runtimeProperty) throws AbstractSourceException {
		// Returns true when the column has no duplicate values; used to check join columns between
		// entities.
		DBSource dataBase = (DBSource) runtimeEntity.getSource();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = jdbcAdapter.getConnection(dataBase);
			
			String sql = null;

			String tableAssociateName = runtimeEntity.getAssociateName();
			DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
			//字段的表别名 如[T]
			tableAssociateName = jdbcAdapter.getLeftDelimiter() + jdbcAdapter.wrapTableAssociateName(dataBase, tableAssociateName) + jdbcAdapter.getRightDelimiter();
			//字段的表别名 如 [T].DEPTZH
			String columnAssociateName = tableAssociateName + "." + jdbcAdapter.getLeftDelimiter() + runtimeProperty.getAssociateName() + jdbcAdapter.getRightDelimiter();

			// For user SQL the reference becomes "(<dialect SQL>) [alias]", so the template counts
			// rows and distinct values over the subquery; user SQL bind values are not set here.
			if (userSQL != null) {
				String userSqlContent = userSQL.getContent();
				DBSource.UserSQL.SQLType sqlType = DBSource.UserSQL.SQLType.valueOf(userSQL.getSqlType());
				userSqlContent = SQLHelper.ksqlToDialect(dataBase.getDbType(), sqlType,userSqlContent);				
				tableAssociateName = "(" + userSqlContent + ") " + tableAssociateName;
			} 
			
			// Example without user SQL: "select t1.a from ( select count(1) as a from [EMP] ) t1
			// INNER JOIN (select count(0) as a from ( select DISTINCT [EMP].[DEPT] from [EMP]) t)
			// t2 on t1.a =t2.a"; with 10 rows and 8 distinct values, no row is returned.
			sql = String.format(CHECK_DATA_FIELD_UNIQUE_SQL, tableAssociateName, columnAssociateName, tableAssociateName);

			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// A row is returned only when the two counts are equal, so next() gives the answer
			// directly.
			return rs.next();
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} catch (Exception e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(conn, ps, rs);
		}
	}

	/**
	 * 取数并把数据写到dataSourceWriter里面
	 */
	@Override
	public final String extractData(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws DataSourcePersistenceException, AbstractSourceException, InterruptedException {
		TraceSpan traceSpan = null;
		String result = null;
		try {
			// The trace span is created before the source is inspected and closed in finally, so
			// it also ends when extraction throws.
			traceSpan = TracerUtil
					.create(Messages.getMLS("databaseTable", "数据库数据表[", Messages.ProjectName.QING_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.QING_DATA));
			traceSpan.addClassMethodAttribute(getClass().getName() + ".extractData");
			traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA), runtimeEntity.getName());
			traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA), runtimeEntity.getAlias());

			DBSource dbSource = (DBSource) runtimeEntity.getSource();
			StoredProcedure storedProce = dbSource.getStoredProcedure(runtimeEntity.getAssociateName());
			if (storedProce != null) {
				result = extractDataStoredProcedure(dataSourceWriter, runtimeEntity, progressProcessor, dbSource, storedProce);
			} else {
				result = extractDataGeneral(qingContext, dataSourceWriter, runtimeEntity, progressProcessor);
			}
		} finally {
			// Always reached, including on interruption or a writer failure, because it sits in
			// the finally block.
			TracerUtil.close(traceSpan);
		}

		return result;
	}

	private final String extractDataStoredProcedure(IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor, DBSource dbSource,
			StoredProcedure storedProce) throws DataSourcePersistenceException, AbstractDBSourceException, InterruptedException {
		StoredProcedureExec storedProcedureExec = new StoredProcedureExec(runtimeEntity, dbSource, storedProce);
		return storedProcedureExec.extractData(dataSourceWriter, progressProcessor);
	}

	@Override
	public IDataSourceIterator createDataSourceIterator(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
		
		// The iterator gets this domain and the adapter's converter, so iteration reuses the SQL
		// building and row conversion defined here.
		return new JDBCDataSourceIterator(qingContext, this, runtimeEntity, jdbcAdapter.getDataConvertor());
	}

	/**
	 * Counts the extraction query's rows on a background thread and reports the total to the
	 * progress processor while extraction runs.
	 */
	private class CountTask implements Callable<Long> {

		private ProgressProcessor progressProcessor;
		private DBSource dataSource;
		private Object[] params;
		private String countSql;
		private QingContext qingContext;

		public CountTask(QingContext qingContext, String sql, ProgressProcessor progressProcessor, DBSource dataBase, Object[] params) {
			this.qingContext = qingContext;
			this.progressProcessor = progressProcessor;
			this.dataSource = dataBase;
			this.params = params;
			countSql = sql;
		}

		@Override
		public Long call() throws SQLException, AbstractDBConnectException {
			ResultSet rs = null;
			// Starts at 1 and is set to 0 only if the count query returns no row.
			long countDB = 1;
			PreparedStatement ps = null;
			Connection connection = null;
			try {
				connection = jdbcAdapter.getConnection(dataSource);
				ps = connection.prepareStatement(countSql);
				// Binds all values in order from index 1; this matches the SQL only because the
				// count task is started only when the filter values are within the limit and so
				// are in the where clause.
				if (params != null && params.length > 0) { //设置参数
					for (int parameterIndex = 0, size = params.length; parameterIndex < size; parameterIndex++) {
						Object param = params[parameterIndex];
						SQLHelper.setParams(ps, parameterIndex + 1, param);
					}
				}
			
				jdbcAdapter.setQueryTimeout(qingContext, ps);
				ps.setFetchSize(100);
				// Uses the same timeout, fetch size and statement wrapping as the main query.
				PreparedStatement wrapPs = jdbcAdapter.wrapPrepareStatement(countSql, ps);
				rs = wrapPs.executeQuery();
				//获取结果
				if (rs.next()) {
					countDB = rs.getLong(1);
				} else {
					countDB = 0;
				}
				// Called from the background thread while the extracting thread updates the same
				// processor row by row.
				progressProcessor.setTotalRows(countDB);
			} finally {
				CloseUtil.close(connection, ps, rs);
			}
			return countDB;
		}
	}
	
	/**
	 * Fetch size for the extraction query; subclasses may override it.
	 */
	protected int getFetchSize() {
		return 100;
	}

	private final String extractDataGeneral(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws DataSourcePersistenceException, InterruptedException, AbstractSourceException {
		DBSource dataBase = (DBSource) runtimeEntity.getSource();

		// Built as a row query; an always-false filter returns null with no connection opened and
		// nothing written.
		DBRuntimeInfo runtimeParams = initDBRuntimeParams(qingContext, runtimeEntity, false);
		if (runtimeParams.isAlwaysFalse) {
			return null;
		}

		String sql = runtimeParams.sql;
		Object[] params = runtimeParams.params; //sql上的参数值

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// The total is counted only for non-union entities, when progress is tracked, when the
			// adapter asks for a total, and when the filter is in the SQL.
			if (!runtimeEntity.isUnionUnitEntity() && progressProcessor != null && jdbcAdapter.needCalculateTotalCount() && !isParamSizeTooLong(runtimeParams)) { //开启线程，计算总数，如果运行时参数太长则不计算
            	String countSql = String.format(COUNTSQLTEMPLATE, sql);
        		// Counting can be switched off with the qing.preparedata.count.enable system
        		// property, which defaults to true.
        		if(SystemPropertyUtil.getBoolean("qing.preparedata.count.enable", true)) {
            		// The task runs on the background pool with a copy of the request context and
            		// is not awaited, so the total may arrive after extraction has already started
            		// or finished.
            		ThreadPoolManage.excuteThreadWithContext(ThreadPoolManage.QingThreadPoolName.QING_RUN_IN_BACKGROUND_HANDLER, new CountTask(qingContext, countSql, progressProcessor, dataBase, runtimeParams.getAllParams()), qingContext);
        		}
			}

			// A second connection is opened here, separate from the one the count task opens, so
			// the count and the row query run at the same time.
			conn = jdbcAdapter.getConnection(dataBase);

			ps = conn.prepareStatement(sql);
			jdbcAdapter.setQueryTimeout(qingContext, ps);

			// Binding order: user SQL values from index 1, then the filter values, which gives the
			// same layout as getAllParams.
			int parameterIndex = 1;

			List<Object> userSQLParams = runtimeParams.getUserSQLParams();
			if(userSQLParams != null) {
				for (int i = 0, size = userSQLParams.size(); i < size; i++, parameterIndex++) {
					Object param = userSQLParams.get(i);
					SQLHelper.setParams(ps, parameterIndex, param);
				}
			}
			
			if (isParamsValid(runtimeParams)) {
				for (int i = 0, size = params.length; i < size; i++, parameterIndex++) {
					Object param = params[i];
					setRuntimeParams(ps, parameterIndex, param);
				}
			}

			ps.setFetchSize(getFetchSize());
			PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);

			TraceSpan traceSpan = null;
			try {
				traceSpan = TracerUtil.create(Messages.getMLS("executeSQL", "执行SQL", Messages.ProjectName.QING_DATA));
				traceSpan.addClassMethodAttribute(getClass().getName() + ".executeQuery");
				// The traced SQL has its bind values substituted for display; the executed
				// statement still uses the bound parameters.
				traceSpan.addAttribute("SQL", SQLHelper.sqlReplaceParams(sql, runtimeParams.getAllParams()));
				rs = wrapped.executeQuery();
			} finally {
				TracerUtil.close(traceSpan);
			}

			// One row map is reused; each row's data is turned into an array and written before
			// the map is cleared for the next row.
			Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1.0f);
			IResultSetDataConvertor dataConvertor = jdbcAdapter.getDataConvertor();
			Map<String, Object> calculatedRowData = null;

			ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
			while (rs.next()) {
				// Checked once per source row, so a cancelled request stops extraction between
				// rows, and the finally block closes the resources.
				ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
				oneRowMap.clear();
				getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);

				// A row dropped by the in-memory filter still counts as processed, so progress
				// advances for every source row read.
				Map<String, Object> innerFilterRow = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);

				if (innerFilterRow == null) {
					if (progressProcessor != null) {
						progressProcessor.dealOneRow();
					}
					continue;
				}

				// One source row can become several rows here; an empty or null list writes
				// nothing and advances no progress.
				DataHandler dataHandler = new ColumnToRowDataHandler();
				List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRow, runtimeEntity);
				
				if (CollectionUtils.isNotEmpty(rowDataList)) {
					
					for (Map<String, Object> rowMap : rowDataList) {
						calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if (calculatedRowData != null) {
							// Turns the calculated row into an array in the data source's field
							// types before writing.
							Object[] data = getOutputData(calculatedRowData, runtimeEntity, false); // 数据库读出来的数据变为ds的字段类型
							dataSourceWriter.writeData(data);
							if (progressProcessor != null) {
								progressProcessor.writeOneRow();
								// When the row limit is reached, extraction returns at once and
								// the finally block closes the connection.
								if (progressProcessor.isDataLimit()) { //达到数据量限制
									return null;
								}
							}
						}
						// Advances once for every expanded row, whether it was written or dropped
						// by calculation.
						if (progressProcessor != null) {
							progressProcessor.dealOneRow();
						}
					}
					
				}
				
			}
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} catch (Exception e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(conn, ps, rs);
		}
		// Every normal exit returns null.
		return null;
	}

	/**
	 * Reads each selected property by its column name in the result set and stores it under the
	 * property's name; properties missing from the source are set to null.
	 */
	public static Map<String, Object> getPrimaryRowData(Map<String, Object> oneRowData, ResultSet rs, RuntimeEntity runtimeEntity, IResultSetDataConvertor dataConvertor)
			throws SQLException {
		for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) { // 遍历运行期属性
			String columnName = property.getName();
			DataType inputdataType = property.getInputDataType();
			String associateName = property.getAssociateName();
			if (property.getProperty().isNotExisted()) {
				oneRowData.put(columnName, null);
			}
			// Only columns present in the result set are read, which lets the same method serve
			// queries that select just the filter columns or all columns.
			if (isColumnExist(rs, associateName)) {
				oneRowData.put(columnName, dataConvertor.getData(rs, associateName, inputdataType));
			}
		}

		return oneRowData;
	}

	/**
	 * findColumn throws for an unknown column, which is taken to mean the column is absent.
	 */
	private static boolean isColumnExist(ResultSet rs, String colName) {
		
		try {
			return rs.findColumn(colName) > 0;
		} catch (SQLException e) {
			return false;
		}

	}

	/**
	 * Runs the stored procedure for one entity; each method gets its own connection, and the
	 * pushdownable filter is applied in memory through filterRow.
	 */
	private class StoredProcedureExec {
		private StoredProcedure storedProce;
		private DBSource dbSource;
		private RuntimeEntity runtimeEntity;

		public StoredProcedureExec(RuntimeEntity runtimeEntity, DBSource dbSource, StoredProcedure storedProce) {
			this.runtimeEntity = runtimeEntity;
			this.storedProce = storedProce;
			this.dbSource = dbSource;
		}

		public long getDataCount() throws AbstractDBSourceException {
			// The connection is opened before the prediction check, so an always-false filter
			// still opens one and closes it in finally.
			Connection conn = AbstractDBSourceDomain.this.jdbcAdapter.getConnection(dbSource);
			CallableStatement ps = null;
			ResultSet rs = null;
			try {
				RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
				if (prediction.isAlwaysFalse()) {
					return 0;
				}

				// Output parameter types are looked up on the same connection and passed to both
				// the call SQL and the execution helper.
				List<Integer> outTypes = AbstractDBSourceDomain.this.jdbcAdapter.getStoredProcedureOutTypes(conn, dbSource, storedProce.getName());
				String sql = AbstractDBSourceDomain.this.jdbcAdapter.getStoredProcedureExecSql(dbSource, storedProce, outTypes);
				ps = SQLHelper.prepareCall(conn, sql);

				// The helper runs the call and returns the result set the rows are read from.
				rs = SQLHelper.getExecResultSet(runtimeEntity.getQingContext(), conn, dbSource, ps, storedProce, outTypes);
				long dataCount = 0;
				Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1.0f);
				IResultSetDataConvertor dataConvertor = AbstractDBSourceDomain.this.jdbcAdapter.getDataConvertor();
				while (rs.next()) {
					oneRowMap.clear();
					getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
					DataHandler dataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = dataHandler.columnToRow(oneRowMap, runtimeEntity);
					
					if (CollectionUtils.isNotEmpty(rowDataList)) {
						
						for (Map<String, Object> rowMap : rowDataList) {
							// Counts each expanded row that survives the filter and the
							// calculation, the same test extractData uses before writing.
							Map<String, Object> calculatedRowData = filterRow(rowMap, runtimeEntity);
							if (calculatedRowData != null) {
								dataCount++;
							}
						}
						
					}
					
				}
				return dataCount;
			} catch (SQLException e) {
				throw new DBExcuseException(e);
			} catch (Exception e) {
				throw new DBExcuseException(e);
			} finally {
				CloseUtil.close(conn, ps, rs);
			}
		}

		public String extractData(IDataSourceWriter dataSourceWriter, ProgressProcessor progressProcessor) throws DataSourcePersistenceException, AbstractDBSourceException,
				InterruptedException {
			Connection conn = null;
			CallableStatement ps = null;
			ResultSet rs = null;
			try {
				// The prediction is checked before connecting, so an always-false filter returns
				// null without opening a connection.
				RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
				if (prediction.isAlwaysFalse()) {
					return null;
				}

				conn = AbstractDBSourceDomain.this.jdbcAdapter.getConnection(dbSource);
				List<Integer> outTypes = AbstractDBSourceDomain.this.jdbcAdapter.getStoredProcedureOutTypes(conn, dbSource, storedProce.getName());
				String sql = AbstractDBSourceDomain.this.jdbcAdapter.getStoredProcedureExecSql(dbSource, storedProce, outTypes);

				TraceSpan traceSpan = null;
				try {
					traceSpan = TracerUtil.create(Messages.getMLS("executeStoreProcedure", "执行存储过程", Messages.ProjectName.QING_DATA));
					traceSpan.addClassMethodAttribute(getClass().getName() + ".prepareCall");
					traceSpan.addAttribute("SQL", sql);
					ps = SQLHelper.prepareCall(conn, sql);
				} finally {
					TracerUtil.close(traceSpan);
				}

				rs = SQLHelper.getExecResultSet(runtimeEntity.getQingContext(), conn, dbSource, ps, storedProce, outTypes);

				Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1.0f);
				IResultSetDataConvertor dataConvertor = AbstractDBSourceDomain.this.jdbcAdapter.getDataConvertor();

				while (rs.next()) {
					oneRowMap.clear();
					getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
					DataHandler dataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = dataHandler.columnToRow(oneRowMap, runtimeEntity);
					
					if (CollectionUtils.isNotEmpty(rowDataList)) {
						
						for (Map<String, Object> rowMap : rowDataList) {
							Map<String, Object> rowValue = filterRow(rowMap, runtimeEntity);
							if (rowValue != null) {
								Object[] data = getOutputData(rowValue, runtimeEntity, false); // 数据库读出来的数据变为ds的字段类型
								dataSourceWriter.writeData(data);
								if (progressProcessor != null) {
									// Both counters move only for written rows; rows dropped by
									// filterRow do not advance progress on this path.
									progressProcessor.dealOneRow();
									progressProcessor.writeOneRow();
									if (progressProcessor.isDataLimit()) {
										return null;
									}
								}
							}
						}
						
					}
									
				}
			} catch (SQLException e) {
				throw new DBExcuseException(e);
			} catch (Exception e) {
				throw new DBExcuseException(e);
			} finally {
				CloseUtil.close(conn, ps, rs);
			}
			return null;
		}

		/**
		 * Returns up to about rows converted rows, checked before each source row in the same way
		 * as previewDataGeneral.
		 */
		public List<Object[]> getPreviewData(final int rows) throws AbstractDBSourceException {
			Connection conn = null;
			CallableStatement ps = null;
			ResultSet rs = null;
			try {
				List<Object[]> result = new ArrayList<Object[]>();
				// An always-false filter gives an empty list without opening a connection.
				RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
				if (prediction.isAlwaysFalse()) {
					return result;
				}

				conn = AbstractDBSourceDomain.this.jdbcAdapter.getConnection(dbSource);
				List<Integer> outTypes = AbstractDBSourceDomain.this.jdbcAdapter.getStoredProcedureOutTypes(conn, dbSource, storedProce.getName());
				String sql = AbstractDBSourceDomain.this.jdbcAdapter.getStoredProcedureExecSql(dbSource, storedProce, outTypes);
				ps = SQLHelper.prepareCall(conn, sql);
				rs = SQLHelper.getExecResultSet(runtimeEntity.getQingContext(), conn, dbSource, ps, storedProce, outTypes);
				Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1.0f);
				IResultSetDataConvertor dataConvertor = AbstractDBSourceDomain.this.jdbcAdapter.getDataConvertor();

				while (rs.next() && result.size() < rows) {
					oneRowMap.clear();
					getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
					DataHandler dataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = dataHandler.columnToRow(oneRowMap, runtimeEntity);
					
					if (CollectionUtils.isNotEmpty(rowDataList)) {
						
						for (Map<String, Object> rowMap : rowDataList) {
							Map<String, Object> rowValue = filterRow(rowMap, runtimeEntity);
							if (rowValue != null) {
								// The true flag asks getOutputData for the preview form of the
								// row, where extraction passes false.
								result.add(getOutputData(rowValue, runtimeEntity, true));
							}
						}
						
					}
				
				}
				return result;
			} catch (SQLException e) {
				throw new DBExcuseException(e);
			} catch (Exception e) {
				throw new DBExcuseException(e);
			} finally {
				CloseUtil.close(conn, ps, rs);
			}
		}
	}

	/**
	 * These last methods pass straight through to the adapter, adding no logic of their own.
	 */
	public List<String> getDatabaseNameList(AbstractSource dbSource) throws AbstractDBSourceException {
		return jdbcAdapter.getDatabaseNameList(dbSource);
	}

	public String getDbVersion(DBSource dbSource) {
		return jdbcAdapter.getDbVersion(dbSource);
	}

	public void checkSQLExecutable(QingContext qingContext, DBSource source, DBSource.UserSQL.SQLType sqlType, String content) throws AbstractDBSourceException {
		jdbcAdapter.checkSQLExecutable(qingContext, source, sqlType, content);
	}

	/**
	 * The caller's handler reads the result, and the adapter runs the SQL with the given SQL type.
	 */
	public <T> T query(QingContext qingContext, DBSource dataBase, String sql, DBSource.UserSQL.SQLType sqlType, AbstractDBSourceJDBCAdapter.QueryResultHandler<T> queryResultHandler) throws AbstractDBSourceException, SQLException {
		return jdbcAdapter.query(qingContext, dataBase, sql, sqlType, queryResultHandler);
	}

}
