/*
 * Abstract join direct-model visitor type that adds nothing to its single-source visitor base.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;

public abstract class AbstractEntityJoinDirectModelDataSourceVisitor extends AbstractSingleDataSourceVisitor {
}
