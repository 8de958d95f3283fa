package com.dornemex.bos.qing.data.domain.source.db;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.bos.qing.data.domain.source.db.util.SQLHelper;
import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;
import com.dornemex.bos.qing.data.exception.db.DBExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBSPExecuteException;
import com.dornemex.bos.qing.data.exception.db.DBSQLExcuseException;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedure;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.Field;
import com.dornemex.bos.qing.data.model.runtime.Table;
import com.dornemex.bos.qing.util.CloseUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the columns of a table, a user SQL or a stored procedure of a DB source: each field has
 * the JDBC column class name and the data type parsed from it.
 */
public abstract class AbstractDBTableCreator {

	protected final AbstractDBSourceJDBCAdapter jdbcAdapter;
	protected final DBSource dbSource;
	protected final String associateName;

	protected AbstractDBTableCreator(AbstractDBSourceJDBCAdapter jdbcAdapter, DBSource dbSource, String associateName) {
		this.jdbcAdapter = jdbcAdapter;
		this.dbSource = dbSource;
		this.associateName = associateName;
	}

	/**
	 * The empty table a plain database table is read into.
	 */
	protected abstract Table createTable(Connection conn) throws SQLException;

	public Table getTablePeer(QingContext qingContext) throws AbstractDBSourceException {
		StoredProcedure storedProcedure = dbSource.getStoredProcedure(associateName);
		DBSource.UserSQL userSQL = dbSource.getUserSql(associateName);
		SQLHelper.RuntimeUserSQL runtimeUserSQL = null;
		if (storedProcedure == null && userSQL != null) {
			runtimeUserSQL = SQLHelper.processUserSQL(userSQL, dbSource.getDbType(), qingContext);
		}
		Connection conn = jdbcAdapter.getConnection(dbSource);
		PreparedStatement ps = null;
		ResultSet rs = null;
		Table table = null;
		try {
			if (storedProcedure != null) {
				try {
					List<Integer> outTypes = jdbcAdapter.getStoredProcedureOutTypes(conn, dbSource, storedProcedure.getName());
					ps = SQLHelper.prepareCall(conn, jdbcAdapter.getStoredProcedureExecSql(dbSource, storedProcedure, outTypes));
					rs = SQLHelper.getExecResultSet(qingContext, conn, dbSource, (CallableStatement) ps, storedProcedure, outTypes);
				} catch (SQLException e) {
					throw new DBSPExecuteException(e);
				}
				table = new Table();
			} else if (runtimeUserSQL != null) {
				try {
					ps = jdbcAdapter.prepareUserSQLProbe(conn, runtimeUserSQL);
					rs = ps.executeQuery();
				} catch (SQLException e) {
					throw new DBSQLExcuseException(e);
				}
				table = new Table();
			} else {
				ps = conn.prepareStatement("select * from " + jdbcAdapter.getLeftDelimiter() + jdbcAdapter.wrapTableAssociateName(dbSource, associateName)
						+ jdbcAdapter.getRightDelimiter() + " where 1=0");
				rs = ps.executeQuery();
				table = createTable(conn);
			}
			table.setName(associateName);
			table.setSource(dbSource.getName());
			ResultSetMetaData metaData = rs.getMetaData();
			for (int i = 1, count = metaData.getColumnCount(); i <= count; i++) {
				Field field = new Field();
				field.setName(metaData.getColumnLabel(i));
				field.setClassName(metaData.getColumnClassName(i));
				field.setDataType(DataTypeUtil.parseDataType(field.getClassName()));
				table.addField(field);
			}
			return table;
		} catch (SQLException e) {
			throw new DBExcuseException(e);
		} finally {
			CloseUtil.close(rs, ps, conn);
		}
	}
}
