/*
 * Hands out SingleEntityDirectModelDataIterator instances for a single entity without foreign
 * keys, passing itself so each iterator can reach its property-name map and meta entity.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;

import java.util.Set;

/**
 * 通过数据库表或文件直接执行取数的查询，不带任何外键
 * 
 */
public class SingleEntityDirectModelDataSourceVisitor extends AbstractEntityDirectModelDataSourceVisitor {

	public SingleEntityDirectModelDataSourceVisitor(QingContext qingContext, AbstractSource source, Entity entity, DSMetaEntity dsMetaEntity, Set<String> whitePropertySet, String ownerId) throws AbstractDataSourceException {
		super(qingContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
	}

	protected Entity getDMEntity() {
		return (Entity) dmEntity;
	}
	
	@Override
	public IDataIterator iterator() throws AbstractDataSourceException {
		// Each call builds a new, uninitialised iterator over the same entity and settings.
		return new SingleEntityDirectModelDataIterator(this, qingContext, source, getDMEntity(), whitePropertySet, ownerId, metaInfo);
	}

	@Override
	public boolean hasData() {
		// Always true; whether rows exist is known only after the iterator checks its filter
		// prediction and reads the source.
		return true;
	}
	
}
