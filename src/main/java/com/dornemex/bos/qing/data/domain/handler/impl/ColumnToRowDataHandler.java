/*
 * Expands one row into several by turning configured groups of columns into a name column plus
 * value columns. Settings from the original entity run first, then those from the entity extract
 * context. Each pass feeds its output rows into the next, so the passes compound. A row with no
 * settings at all is returned alone and unchanged.
 */
package com.dornemex.bos.qing.data.domain.handler.impl;

import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowPropertyItem;
import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnToRowDataHandler implements DataHandler {

    @Override
    public List<Map<String, Object>> columnToRow(Map<String, Object> rowMap, RuntimeEntity runtimeEntity) {
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
        List<Map<String, Object>> inputListMap = new ArrayList<>();
        inputListMap.add(rowMap);
        boolean isNotExistsColumnToRow = true;
        if(CollectionUtils.isNotEmpty(columnToRowProperties)) {
            isNotExistsColumnToRow = false;
            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                doColumnToRow(columnToRowProperty, inputListMap, resultList);
            }
        }
        EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
        if(entityExtractContext != null){
            List<ColumnToRowProperty> unionColumnToRowProperties = entityExtractContext.getColumnToRowProperties();
            if(CollectionUtils.isNotEmpty(unionColumnToRowProperties)) {
                isNotExistsColumnToRow = false;
                for (ColumnToRowProperty columnToRowProperty : unionColumnToRowProperties) {
                    doColumnToRow(columnToRowProperty, inputListMap, resultList);
                }
            }
        }
        if(isNotExistsColumnToRow){
            resultList.add(rowMap);
        }
        return resultList;
    }


    /**
     * For each input row, builds one output row per item: the item's field name goes under the
     * name property, and the item's i-th source column goes under the i-th value property.
     * fieldValueProperties therefore needs at least as many entries as any item's column list.
     * Example: row {region:N, q1:10, q2:20}, name property quarter, value property sales, items
     * (Q1,[q1]) and (Q2,[q2]) give {quarter:Q1, sales:10, region:N} and {quarter:Q2, sales:20,
     * region:N}.
     */
    private void doColumnToRow(ColumnToRowProperty columnToRowProperty, List<Map<String, Object>> inputListMap, List<Map<String, Object>> resultList) {
        // Drops the previous pass's output; inputListMap already holds its own copy of those rows.
        resultList.clear();
        //列转行，将每一条记录列转行时可能会转换成多条，放置在此变量中
        List<Map<String, Object>> columnToRowResultList = new ArrayList<>(10);
        //列转行的字段名集合，此集合内的字段将不输出上层结果中
        Set<String> columnToRowFieldValueNames = new HashSet<String>(16);

        for(Map<String, Object> rowMap : inputListMap){
            // Both scratch collections are reused for every input row, so they must be emptied
            // before each one.
            columnToRowResultList.clear();
            columnToRowFieldValueNames.clear();

            Property fieldNameProperty = columnToRowProperty.getFieldNameProperty();
            List<ColumnToRowPropertyItem> columnToRowPropertyItems = columnToRowProperty.getColumnToRowPropertyItems();
            List<Property> fieldValueProperties = columnToRowProperty.getFieldValueProperties();
            for (ColumnToRowPropertyItem columnToRowPropertyItem : columnToRowPropertyItems) {
                Map<String, Object> resultMap = new HashMap<String, Object>(16);
                String fieldName = columnToRowPropertyItem.getFieldName();
                resultMap.put(fieldNameProperty.getName(), fieldName);

                List<String> propertyValues = columnToRowPropertyItem.getPropertyValues();
                for(int i = 0; i< propertyValues.size(); i++){
                    String propertyValue = propertyValues.get(i);

                    Object value = rowMap.get(propertyValue);
                    DesigningDataType valueDataType = fieldValueProperties.get(i).getDataType();
                    //字符串类型的字段，值需强制转换成字符型
                    if (value != null) {
                        // A non-null value bound for a STRING property becomes its String.valueOf
                        // text, so 10 becomes "10"; null stays null.
                        if (DesigningDataType.STRING == valueDataType) {
                            value = String.valueOf(value);
                        }
                    }
                    resultMap.put(fieldValueProperties.get(i).getName(), value);

                    // Collects the source columns consumed by any item of this row.
                    columnToRowFieldValueNames.add(propertyValue);
                }
                columnToRowResultList.add(resultMap);
            }

            //列转行后的结果，需要将原来字段的值放入结果中
            for(Map<String, Object> resultMap : columnToRowResultList){
                for(Map.Entry<String, Object> entry: rowMap.entrySet()){
                    String propertyName = entry.getKey();
                    // Runs only after all items are built, so the excluded set is complete:
                    // consumed columns and the name column are left out of every output row.
                    if(!propertyName.equals(fieldNameProperty.getName()) && !columnToRowFieldValueNames.contains(propertyName)){
                        resultMap.put(propertyName, entry.getValue());
                    }
                }
            }
            resultList.addAll(columnToRowResultList);
        }
        //把列转行的每个结果放到入参集合中，集合再进行一次的列转行
        inputListMap.clear();
        inputListMap.addAll(resultList);
    }

}
