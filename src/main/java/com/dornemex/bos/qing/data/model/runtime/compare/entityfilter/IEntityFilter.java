package com.dornemex.bos.qing.data.model.runtime.compare.entityfilter;

/**
 * 实体过滤条件的标记接口
 *
 */
public interface IEntityFilter {
}
