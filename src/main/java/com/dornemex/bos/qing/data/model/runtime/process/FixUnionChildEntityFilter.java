/*
 * Derives a union entity's filter items for one of its child entities. Each filter of the union is
 * copied. The copy is kept as it is when the child has a usable property of that name; otherwise
 * it gets a prediction flag chosen from the filter's comparison operator. The resulting list
 * replaces the child's filters.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 修正联合数据集子数据集过滤子项
 * <ol>
 * <li>字段存在且有效：直接复制父数据集的过滤子项</li>
 * <li>字段不存在或无效：复制过滤子项，若过滤类型为空、不等于、不包含或不在其中，则设置prediction为true；
 * 否则为false</li>
 * </ol>
 *
 */
public class FixUnionChildEntityFilter {

    /**
     *
     * @param unionEntity 联合数据集父数据集
     * @param unionEntityChild 联合数据集子数据集
     * @param unionEntityChildPropertyMap 联合数据集子数据集名称到字段的映射
     */
    public void processFilterItem(UnionEntity unionEntity, Entity unionEntityChild,
            Map<String, Property> unionEntityChildPropertyMap) {

        List<FilterItem> unionEntityFilterItems = unionEntity.getFilters();
        // Without union filters the method returns early, and the child's existing filters stay as
        // they are.
        if (null == unionEntityFilterItems || unionEntityFilterItems.isEmpty()) {
            return;
        }
        List<FilterItem> unionEntityChildFilterItems = new ArrayList<>();

        for (FilterItem unionEntityFilterItem : unionEntityFilterItems) {
            // The item placed on the child is the object returned by createCopy, not the union's
            // own item.
            FilterItem unionEntityChildFilterItem = unionEntityFilterItem.createCopy();
            //获取父数据集过滤子项的字段名
            String unionEntityFilterItemPropertyName = unionEntityFilterItem.getProprety();
            //获取子数据集的对应字段
            Property unionEntityChileFilterItemProperty = unionEntityChildPropertyMap.get(unionEntityFilterItemPropertyName);
            // A property that exists in the child map but is flagged invalid for unions is treated
            // the same as a missing one.
            if (unionEntityChileFilterItemProperty != null && !unionEntityChileFilterItemProperty.isInvalid4Union()) {
                unionEntityChildFilterItems.add(unionEntityChildFilterItem);
            } else {
                Boolean prediction = Boolean.FALSE;
                // Example: a NOT_EQUAL filter on a field the child lacks gets prediction true;
                // only NULL, NOT_EQUAL, NOT_INCLUDE and NOT_IN give true, and any other operator
                // gives false.
                switch(unionEntityFilterItem.getCompareOp()) {
                    case NULL:
                    case NOT_EQUAL:
                    case NOT_INCLUDE:
                    case NOT_IN:
                        prediction = Boolean.TRUE;
                        break;
                    default:
                        break;
                }
                unionEntityChildFilterItem.setPrediction(prediction);
                unionEntityChildFilterItems.add(unionEntityChildFilterItem);
            }
            // The same list object is set on the child on every pass, so after the loop the child
            // holds one copy per union filter, in the union's order.
            unionEntityChild.setFilters(unionEntityChildFilterItems);
        }
    }

}
