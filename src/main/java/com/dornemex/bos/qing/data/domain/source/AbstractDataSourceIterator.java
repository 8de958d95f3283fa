/*
 * Base for iterators that produce dataset rows one at a time. Each iterator keeps the Qing
 * context, the runtime entity and the server request invoke context. The shared static helper
 * turns a raw row into the output row in a fixed order. First it converts the selected primary
 * columns to their output types, mapping enum values before conversion. Then it evaluates the
 * calculated properties, and last it applies the entity's unpushdownable filter. Calculated values
 * are written into both the raw and the output row, so the filter can read them from either map.
 * Subclasses supply hasNext, next and close.
 */
package com.dornemex.bos.qing.data.domain.source;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;
import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.data.domain.source.bizmeta.strategy.IEnumValueStrategy;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaExecuteContext;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.util.AbstractConverter;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据集的迭代器，负责根据数据集的定义，逐行生成数据
 */
public abstract class AbstractDataSourceIterator implements IDataSourceIterator {
    protected QingContext qingContext;
    protected RuntimeEntity runtimeEntity;
    protected ServerRequestInvokeContext serverRequestInvokeContext;
    
    public AbstractDataSourceIterator(
            QingContext qingContext, RuntimeEntity runtimeEntity) {
        this.qingContext = qingContext;
        this.runtimeEntity = runtimeEntity;
        // Captured once when the iterator is built, so subclasses can use it later without calling
        // the static accessor again.
        this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
    }

    /**
     * 取得每一行的数据经过过滤和公式计算之后的值
     * @param primaryRowData
     * @param runtimeEntity
     * @return 被过滤掉时返回null
     */
    protected static final Map<String, Object> getRowDataAfterCalculateAndFilter(
            Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        // 转化配置的数据类型
        Map<String, Object> outputRowData = convertPriDataToUserOutputType(primaryRowData, 
                                                                           runtimeEntity);
        
        // 计算每行数据的计算属性的值
        calculatePropertyValue(primaryRowData, outputRowData, runtimeEntity);
        
        // 过滤每行的数据 注意：要在固定公式计算之后进行过滤
        IRuntimeFilter runtimeFilter = runtimeEntity.getUnPushdownableFilter();
        // With no such filter, every row is kept. Otherwise the filter gets the raw row, which now
        // also holds the raw calculated values, together with the converted row. A false result
        // makes the caller receive null.
        if (runtimeFilter != null) {
            if (!runtimeFilter.innerExcuteFilter(primaryRowData, outputRowData)) {
                return null;
            }
        }
        
        return outputRowData;
    }

    /**
     * Evaluates each output calculated property that is missing from the output row. It stores the
     * raw formula result in primaryRowData and the type-converted result in outputRowData. When no
     * primary column needed conversion, both parameters are the same map, so the converted value
     * overwrites the raw one.
     */
    private static void calculatePropertyValue(Map<String, Object> primaryRowData, 
            Map<String, Object> outputRowData, RuntimeEntity runtimeEntity) {
        List<RuntimeProperty> outputCalculateProperties = 
                runtimeEntity.getOutputCalculateProperties();
        if (outputCalculateProperties == null 
                || outputCalculateProperties.isEmpty()) {
            return;
        }
        // Built once per row and reused for every calculated property. Besides the row, it is
        // given the entity's calculated, selected-primary and all-property maps.
        FormulaExecuteContext executeContext = new FormulaExecuteContext();
        executeContext.bindData(outputRowData);
        executeContext.setCalculatePropertiesMap(
                runtimeEntity.getCalculatePropertiesMap());
        executeContext.setPriPropertiesMap(runtimeEntity.getSelectedPriPropertyMap());
        executeContext.setAllPropertiesMap(runtimeEntity.getAllPropertiesMap());
        
        for (RuntimeProperty outputCalculateProperty : 
            outputCalculateProperties) {
            String outputCalculatePropertyName = outputCalculateProperty.getName();
            // A property already present in the output row is left alone, so its existing value is
            // not replaced by the formula.
            if (!outputRowData.containsKey(outputCalculatePropertyName)) {
                IExpr expr = outputCalculateProperty.getExpr();
                Object primaryColumnValue = null;
                // A failing expression does not drop the row. The value stays null and is still
                // stored and converted below, and the error is logged only when debug logging is
                // on.
                try {
                    primaryColumnValue = expr.execute(executeContext);
                } catch (ExecuteException e) {
                    if(LogUtil.isDebugEnabled()){
                        LogUtil.debug(outputCalculateProperty.getName()+"字段字段错误" , e);
                    }
                }
                // The raw result goes into the primary row before conversion, and the value
                // converted from input to output type goes into the output row.
                primaryRowData.put(outputCalculatePropertyName, primaryColumnValue);
                DataType outputCalculatePropertyInputDataType =
                        outputCalculateProperty.getInputDataType();
                DataType outputCalculatePropertyOutputDataType =
                        outputCalculateProperty.getOutputDataType();
                Object outputCalculatePropertyValue =
                        AbstractConverter.convert(outputCalculatePropertyInputDataType, 
                                outputCalculatePropertyOutputDataType, primaryColumnValue);
                outputRowData.put(outputCalculatePropertyName, outputCalculatePropertyValue);
            }
        }
    }

    /**
     * Returns a new map only when some selected primary property needs a type change. Otherwise it
     * returns the caller's own primaryRowData map. The list from the entity must not be null,
     * because isEmpty is called on it directly.
     */
    private static Map<String, Object> convertPriDataToUserOutputType(
            Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        List<RuntimeProperty> needToChangeTypeSelectedPriProperties =
                runtimeEntity.getNeedToChangeTypeSelectedPriProperties();
        if (!needToChangeTypeSelectedPriProperties.isEmpty()) {
            // Copies every raw column, so columns that need no change appear unchanged in the
            // output row.
            Map<String, Object> outputRowData = new HashMap<String, Object>();
            outputRowData.putAll(primaryRowData);
            
            for (RuntimeProperty property : needToChangeTypeSelectedPriProperties) {
                DataType inputdataType = property.getInputDataType();
                DataType outputDataType = property.getOutputDataType();
                String columnName = property.getName();
                Object primaryColumnValue = primaryRowData.get(columnName);
                
                Map<String ,String> enumValueMap = property.getEnumValue();
                // Enum mapping applies only when the property has an enum map and the value is
                // non-null. The value is looked up by its string form, so 1 is looked up as "1". A
                // registered IEnumValueStrategy decides the mapping. Without one, a plain map
                // lookup gives null for an unknown key.
                if(enumValueMap != null && primaryColumnValue != null){
                    String primaryColumnValueStr = String.valueOf(primaryColumnValue);
                    IEnumValueStrategy enumValueStrategyService = 
                            (IEnumValueStrategy)CustomStrategyRegistrar.getStrategy(IEnumValueStrategy.class);
                    if(enumValueStrategyService != null){
                        primaryColumnValue = enumValueStrategyService.handEnumValue(enumValueMap,primaryColumnValueStr);
                    }else{
                        primaryColumnValue = enumValueMap.get(primaryColumnValueStr);
                    }
                    
                    outputRowData.put(columnName,primaryColumnValue);
                }
                // With equal types, only the enum-mapped value, if any, is kept. Otherwise the
                // possibly enum-mapped value is converted and overwrites the output column.
                if (inputdataType.equals(outputDataType)) {
                    continue;
                }
                Object columnValue = AbstractConverter.convert(inputdataType, 
                        outputDataType, primaryColumnValue);
                outputRowData.put(columnName, columnValue);
            }
            return outputRowData;
        } else {
            return primaryRowData;
        }
    }
}
