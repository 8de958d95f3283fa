/*
 * Binds one DBSource to the domain that AbstractDBSourceDomain.newInstance picks for it, together
 * with a connection factory, and forwards each call to that domain. Design-time calls pass the
 * stored source as an argument. Runtime calls first set it as the source of the given
 * RuntimeEntity, so the caller's entity is changed and later reads of its source see this
 * delegate's source. Exceptions from the domain pass through unchanged.
 */
package com.dornemex.bos.qing.data.domain.source.db.impl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.data.domain.source.IDataSourceIterator;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.IConnectionFactory;
import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.db.DBSQLMacroConnNoExistException;
import com.dornemex.bos.qing.data.exception.db.DBSQLMacroExecuteException;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.StoredProcedureParameter;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;

import java.util.List;
import java.util.Map;

public class DBSourceDelegateDomain{
	
	private AbstractDBSourceDomain dbSourceDomain;
	private DBSource dbSource;
	
	/**
	 * newInstance throws UnSupportDataSourceException for a source it cannot handle. The
	 * connection factory is set here, before any method of this class can reach the domain.
	 */
	public DBSourceDelegateDomain(DBSource dbSource, IConnectionFactory connectionFactory) throws UnSupportDataSourceException{
		this.dbSource = dbSource;
		this.dbSourceDomain = AbstractDBSourceDomain.newInstance(dbSource);
		this.dbSourceDomain.setConnectionFactory(connectionFactory);
	}
	
	public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, String tableName) throws AbstractDBSourceException, AbstractMacroException {
		return dbSourceDomain.getDesigntimeDataObject(qingContext, this.dbSource, tableName);
	}

	/**
	 * The source must be set first because the domain reads it back from the entity, as
	 * preHandlePreviewSql in MySQLSourceDomain and the JDBC iterator do.
	 */
	public PreviewDataModel getPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int rows) throws AbstractDBSourceException, AbstractMacroException {
		runtimeEntity.setSource(this.dbSource);
		return dbSourceDomain.getPreviewData(qingContext, runtimeEntity, rows);
	}

	/**
	 * Returns whatever string the domain's extractData produces, after the same source binding.
	 */
	public String extractData(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
		runtimeEntity.setSource(this.dbSource);
		return dbSourceDomain.extractData(qingContext, dataSourceWriter, runtimeEntity, progressProcessor);
	}

	public long getDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractDBSourceException, AbstractMacroException {
		runtimeEntity.setSource(this.dbSource);
		return dbSourceDomain.getDataCount(qingContext, runtimeEntity);
	}

	public IDataSourceIterator createDataSourceIterator(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
		runtimeEntity.setSource(this.dbSource);
		return dbSourceDomain.createDataSourceIterator(qingContext, runtimeEntity);
	}

	public Map<String, String> getUsableSchemas(QingContext qingContext) throws AbstractSourceException, AbstractQingIntegratedException {
		return dbSourceDomain.getUsableSchemas(qingContext, this.dbSource);
	}

	public AbstractNode getUsableEntities(QingContext qingContext) throws AbstractSourceException, AbstractQingIntegratedException {
		return dbSourceDomain.getUsableEntities(qingContext, this.dbSource);
	}
	
	public AbstractNode getStoredProcedures(QingContext qingContext) throws AbstractSourceException {
		return dbSourceDomain.getStoredProcedures(qingContext, this.dbSource);
	}
	
	public List<StoredProcedureParameter> getStoredProcedureParameters(QingContext qingContext, String storedProcedureName) throws AbstractSourceException {
		return dbSourceDomain.getStoredProcedureParameters(qingContext, this.dbSource, storedProcedureName);
	}
	
	/**
	 * Forwards to checkDBSourceMacroValPermission with the stored source. Here the entity is not
	 * given the source.
	 */
	public void checkEntityMacroValPermission(QingContext qingContext, Entity entity) throws DBSQLMacroExecuteException, DBSQLMacroConnNoExistException{
		dbSourceDomain.checkDBSourceMacroValPermission(qingContext, dbSource, entity);
	}
}
