/*
 * Streams the rows of one runtime entity from a JDBC database. The constructor builds a select
 * over the entity's columns, binds user-SQL parameters and then filter parameters, and runs the
 * query at once. The connection, statement and result set stay open until close releases them.
 * hasNext reads, filters and computes one row at a time into a shared map, and next returns that
 * map. When the filter predicts no rows, nothing is opened and iteration ends at once. When the
 * filter has more parameters than SQLHelper allows, the where clause is left out and the filter
 * runs on each row in memory instead.
 */
package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceIterator;
import com.dornemex.bos.qing.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.bos.qing.data.domain.source.db.util.SQLHelper;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.db.DBExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLTranslateException;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.model.runtime.db.IDBRuntimeFilter;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.util.CloseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JDBCDataSourceIterator extends AbstractDataSourceIterator {
	private static final String KSQL_DIALECT = "/*dialect*/";
	// 主要用于保存0=1的情况，这样的情况不访问连接直接返回空，主要是为了解决查询sql中传入参数太长的问题，直接过滤为0=1能大大减少传入的参数
	private boolean isAlwaysFalse;
	private AbstractDBSourceJDBCAdapter jdbcAdapter;
	private DBSource dataBase;
	private IResultSetDataConvertor dataConvertor;
	private Connection conn = null;
	private PreparedStatement ps = null;
	private ResultSet rs = null;
	private String sql;
	private Object[] params;

	// 主要用于保存如果过滤参数的大小太长时，需要查询数据量，根据过滤条件在内存中过滤的功能
	private IDBRuntimeFilter pushdownableFilter;
	/**
	 * Set once in the constructor from the pushdown filter's parameter count. When true, the
	 * filter stays out of the SQL and is applied in hasNext.
	 */
	private boolean isParamSizeTooLong;

	/**
	 * Reused for every row: hasNext clears and refills it, so a map returned by next is only valid
	 * until the following hasNext call.
	 */
	private Map<String, Object> oneRowMap = null;

	public JDBCDataSourceIterator(QingContext qingContext, AbstractDBSourceDomain abstractDBSourceDomain, RuntimeEntity runtimeEntity,
			IResultSetDataConvertor dataConvertor) throws AbstractSourceException {
		super(qingContext, runtimeEntity);
		this.dataConvertor = dataConvertor;
		this.dataBase = (DBSource) runtimeEntity.getSource();
		this.jdbcAdapter = abstractDBSourceDomain.getJdbcAdapter();

		RuntimeFilterUtil.Prediction prediction = abstractDBSourceDomain.initRuntimeFilter(runtimeEntity);
		this.isAlwaysFalse = prediction.isAlwaysFalse();
		// Returning here leaves conn, ps and rs null and sql unbuilt. hasNext checks isAlwaysFalse
		// first, so it never reads rs in that case.
		if (isAlwaysFalse) {
			return;
		}

		this.pushdownableFilter = (IDBRuntimeFilter) runtimeEntity.getPushdownableFilter();
		if (pushdownableFilter != null) {
			List<Object> params = new ArrayList<>();
			pushdownableFilter.collectParamValue(params);
			this.params = params.toArray();
			// This must be computed before makeSqlAndCollectParams, because isCanFilterInDB reads
			// it to decide whether the where clause is written.
			this.isParamSizeTooLong = isParamSizeTooLong();
		}

		List<Object> userSQLParam = new ArrayList<Object>();
		sql = makeSqlAndCollectParams(userSQLParam);
		conn = jdbcAdapter.getConnection(dataBase);
		try {
			ps = conn.prepareStatement(sql);
			// JDBC parameter indexes start at 1. User SQL parameters are bound first because the
			// user SQL sits in the from clause, ahead of the where clause whose placeholders the
			// filter parameters fill.
			int parameterIndex = 1;
			for (int i = 0, c = userSQLParam.size(); i < c; ++i) {
				Object param = userSQLParam.get(i);
				SQLHelper.setParams(ps, parameterIndex, param);
				++parameterIndex;
			}
			// Skipped when there are too many parameters, because the where clause was then left
			// out and has no placeholders for them.
			if (isParamsValid()) {
				for (int i = 0, size = params.length; i < size; i++) {
					Object param = params[i];
					SQLHelper.setParams(ps, parameterIndex, param);
					++parameterIndex;
				}

			}
			// Asks the driver to fetch rows in batches of 100 rather than all at once.
			ps.setFetchSize(100);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			close();
			throw new DBExcuseException(e);
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		// A capacity equal to the property count with load factor 1 keeps the map from resizing
		// while a row is filled.
		oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1);
	}

	/**
	 * Filtering goes to the database only when the filter is present and valid and its parameters
	 * fit the limit.
	 */
	protected boolean isCanFilterInDB() {
		return isRuntimeFilterValid(pushdownableFilter) && !isParamSizeTooLong;
	}

	static boolean isRuntimeFilterValid(IDBRuntimeFilter runtimeFilter) {
		return runtimeFilter != null && !runtimeFilter.isInvalid();
	}

	/**
	 * Builds the query. For example, with double-quote delimiters, alias T and columns a and b, it
	 * gives select "T"."a", "T"."b" from (user sql) "T" where ... . With no selected columns the
	 * list becomes "T".* instead. Parameters of the user SQL are appended to paramCollection; the
	 * filter's own parameters are already held in params.
	 */
	private String makeSqlAndCollectParams(List<Object> paramCollection) throws DBKSQLTranslateException, AbstractMacroException,
			DBKSQLNotSupportException {
		String tableAssociateName = runtimeEntity.getAssociateName();
		String leftDelimiter = jdbcAdapter.getLeftDelimiter();
		String rightDelimiter = jdbcAdapter.getRightDelimiter();

		StringBuilder sqlStringBuilder = new StringBuilder();

		DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
		if (userSQL != null) {
			tableAssociateName = "T"; // 如果是自定义sql，则写死C别名为”T“
		}

		// 收集需要查询的列
		List<String> tableColumnAssociateNames = new ArrayList<String>(runtimeEntity.getSelectedPriProperties().size());
		for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
			String tableColumnAssociateName = property.getAssociateName();
			tableColumnAssociateNames.add(tableColumnAssociateName);
		}

		// 判断如果通道v3的话，加上/*dialect*/方言
		boolean isConnSupportKsql = jdbcAdapter.isConnSupportKsql();

		// 拼要查询的字段
		if (tableColumnAssociateNames.size() > 0) {
			for (String columnAssociateName : tableColumnAssociateNames) {
				if (sqlStringBuilder.length() > 0) {
					sqlStringBuilder.append(", ");
				}
				sqlStringBuilder.append(leftDelimiter);
				sqlStringBuilder.append(tableAssociateName);
				sqlStringBuilder.append(rightDelimiter);
				sqlStringBuilder.append(".");
				sqlStringBuilder.append(leftDelimiter);
				sqlStringBuilder.append(columnAssociateName);
				sqlStringBuilder.append(rightDelimiter);
			}
		} else {
			sqlStringBuilder.append(leftDelimiter);
			sqlStringBuilder.append(tableAssociateName);
			sqlStringBuilder.append(rightDelimiter);
			sqlStringBuilder.append(".* ");
		}
		// The select keyword is inserted at position 0 only after the column list is built,
		// because the loop tests the builder's length to decide when to add a comma.
		sqlStringBuilder.insert(0, "select ");

		// 拼数据库配置的SQL
		sqlStringBuilder.append(" from ");

		// User SQL is wrapped as a subquery with the same alias that the column list above refers
		// to.
		if (userSQL != null) {
			sqlStringBuilder.append('(');
			SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSQL, dataBase.getDbType(), qingContext);
			String dbSQL = runtimeUserSQL.getSQL();
			List<Object> userSQLParam = runtimeUserSQL.getParam();
			paramCollection.addAll(userSQLParam);

			sqlStringBuilder.append(dbSQL);
			sqlStringBuilder.append(") ");
			sqlStringBuilder.append(leftDelimiter);
			sqlStringBuilder.append(tableAssociateName);
			sqlStringBuilder.append(rightDelimiter);
		} else {
			sqlStringBuilder.append(leftDelimiter);
			sqlStringBuilder.append(jdbcAdapter.wrapTableAssociateName(dataBase, tableAssociateName));
			sqlStringBuilder.append(rightDelimiter);
		}

		if (isCanFilterInDB()) {
			sqlStringBuilder.append(" where ");
			sqlStringBuilder.append(pushdownableFilter.toSqlWhere(leftDelimiter, rightDelimiter));
		}

		// 加上/*dialect*/方言
		if (isConnSupportKsql) {
			sqlStringBuilder.insert(0, KSQL_DIALECT);
		}

		return sqlStringBuilder.toString();
	}

	/**
	 * Returns the row unchanged unless in-memory filtering is active. In that case it returns the
	 * row only if the filter accepts its raw values, and null to reject it.
	 */
	private Map<String, Object> innerFilterIfParamSizeTooLong(Map<String, Object> oneRowMap) {
		if (isParamSizeTooLong && (pushdownableFilter != null) && !pushdownableFilter.isInvalid()) {
			if (pushdownableFilter.innerExcuteFilterWtihRawValue(oneRowMap)) {
				return oneRowMap;
			}
		} else {
			return oneRowMap;
		}
		return null;
	}

	/**
	 * Values are read from the result set by each property's associate name, which is the column
	 * name used in the query, and stored under the property's own name.
	 */
	private void readPrimaryRowDataFromResultSet(ResultSet rs) throws SQLException {
		oneRowMap.clear();
		for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
			String columnName = property.getName();
			DataType inputDataType = property.getInputDataType();
			String associateName = property.getAssociateName();
			Object data = dataConvertor.getData(rs, associateName, inputDataType);
			oneRowMap.put(columnName, data);
		}
	}

	private boolean isParamSizeTooLong() {
		return params != null && params.length > SQLHelper.getMaxParamSize();
	}

	private boolean isParamsValid() {
		return params != null && params.length > 0 && !isParamSizeTooLong;
	}

	/**
	 * Skips rows rejected by the in-memory filter or for which getRowDataAfterCalculateAndFilter
	 * returns null. It returns true at the first row that survives both, storing the computed map
	 * as the current row. The server request is checked for interruption once per row read, and
	 * SQL errors are wrapped in DBExcuseException.
	 */
	@Override
	public boolean hasNext() throws InterruptedException, AbstractSourceException {
		if (isAlwaysFalse) {
			return false;
		}

		Map<String, Object> calculatedRowData = null;
		try {
			while (rs.next()) {
				ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);

				readPrimaryRowDataFromResultSet(rs);
				Map<String, Object> innerFilterRow = innerFilterIfParamSizeTooLong(oneRowMap);
				if (innerFilterRow == null) {
					continue;
				}

				calculatedRowData = getRowDataAfterCalculateAndFilter(oneRowMap, runtimeEntity);

				if (calculatedRowData != null) {
					oneRowMap = calculatedRowData;
					return true;
				}
			}
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		}
		return false;
	}

	/**
	 * Does not advance; it returns the row prepared by the last hasNext call that returned true.
	 */
	@Override
	public Map<String, Object> next() {
		return oneRowMap;
	}

	@Override
	public void close() {
		CloseUtil.close(conn, ps, rs);
	}

}
