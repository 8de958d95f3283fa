/*
 * Narrows the direct-model visitor to union entities. The constructor accepts only a UnionEntity
 * and passes every argument to the parent. getUnionEntity casts the inherited dmEntity field back
 * to UnionEntity for subclasses.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;

import java.util.Set;

public abstract class AbstractUnionEntityDirectModelDataSourceVisitor extends
		AbstractEntityDirectModelDataSourceVisitor {
	
	public AbstractUnionEntityDirectModelDataSourceVisitor(QingContext qingContext, AbstractSource source,
			UnionEntity entity, DSMetaEntity dsMetaEntity, Set<String> whitePropertySet, String ownerId) throws AbstractDataSourceException {
		super(qingContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
	}

	protected UnionEntity getUnionEntity() {
		return (UnionEntity)super.dmEntity;
	}
}
