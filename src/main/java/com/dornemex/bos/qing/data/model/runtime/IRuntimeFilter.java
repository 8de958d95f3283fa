/*
 * Contract for filters on runtime entities. check marks a filter invalid against the available
 * field names, and bindRuntimeInfo resolves it against the entity's properties. The collect
 * methods sort filters into pushdown and non-pushdown lists and gather the properties they need.
 * Rows are then tested in memory by the two execute methods, and non-pushdown filters can be
 * rendered as expression text.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRuntimeFilter
{

    void check(Set<String> fields);

    boolean isInvalid();

    void bindRuntimeInfo(QingContext qingContext, RuntimeEntity entity, Map<String, RuntimeProperty> allProperties);

    /**
     * 收集可下推的筛选条件
     */
    void collectPushDownFilter(List<IRuntimeFilter> pushDownFilters);

    /**
     * 收集不可下推的筛选条件
     */
    void collectUnPushdownableFilter(List<IRuntimeFilter> filtersCollected);

    void collectProperties(List<RuntimeProperty> properties);

    boolean isCalculationalFilter();

    boolean isUnPushdownableFilter();

    /**
     * Tests a row using only its primary data.
     */
    boolean innerExcuteFilterWtihRawValue(Map<String, Object> primaryRowData);

    /**
     * Tests a row given both its primary and output values.
     */
    boolean innerExcuteFilter(Map<String, Object> primaryRowData, Map<String, Object> outputRowData);
    
    void setSource(AbstractSource source);

    /**
     * @return 不可下推筛选条件的表达式
     */
    String getUnpushdownFilterExpress();
}
