/*
 * Base for OpenAPI dataset source domains, and newInstance picks the RESTful or program subclass
 * from the source's OpenAPI type. Subclasses implement openAPIInitialCheck, and
 * checkSourceLegality uses it to mark entities as OPENAPINOTEXIST on failure. The protected
 * helpers prepare and process a fetch. initRuntimeParams yields the pushdownable filter, or null
 * when the filter can never match. getSelectedFields builds the comma-separated field list,
 * getPriDataOneRowMap parses one returned row array by position into typed values, and
 * innerExcuteFilterParam filters on raw values. Column-to-row fields and properties marked not
 * existing are left out of both the field list and the row mapping, so array positions line up
 * with the requested fields.
 */
package com.dornemex.bos.qing.data.domain.source.api;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * openAPI数据源
 */
public abstract class AbstractOpenAPISourceDomain extends AbstractDataSourceDomain {

    
    /**
     * The source must be an OpenAPISource with a non-null OpenAPI type, since switching on a null
     * enum throws NullPointerException. Any type other than the two handled ones raises
     * UnSupportDataSourceException.
     */
    public static AbstractOpenAPISourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException{
        OpenAPISource openAPISource = (OpenAPISource)source;
        OpenAPISource.OpenAPIType openAPIType = openAPISource.getOpenAPIType();
        
        switch(openAPIType){
        case RESTFUL_DATA_SET:
            return RESTfulDataSetSourceDomain.newInstance();
        case PROGRAM_DATA_SET:
            return ProgramDataSetSourceDomain.newInstance();
        default:throw new UnSupportDataSourceException("unsupport openAPIType:" + openAPIType);
        }
        
    }
    
    /**
     * 初始化并校验openAPI数据源，失败时抛出OpenAPIException
     * @param context
     * @param credential
     * @return
     * @throws OpenAPIException 
     */
    public abstract String openAPIInitialCheck(QingContext context,AbstractSource credential) throws OpenAPIException;
    
    /**
     * Only an OpenAPIException from the check is caught. The entities are marked with the error
     * state only when the list is non-empty, and otherwise the failure passes silently.
     */
    @Override
    public void checkSourceLegality(QingContext context,
            AbstractSource source, List<Entity> entityArrayList,
            AbstractDataSourceDomain domain) {
        try {
            openAPIInitialCheck(context,source);
        } catch (OpenAPIException e) {
           if(entityArrayList != null && !entityArrayList.isEmpty()){
               setEntityErrorState(context,entityArrayList, EntityErrorState.OPENAPINOTEXIST);
           }
        }
    }
    
    @Override
    protected boolean isDataFieldUnique(QingContext context,
            RuntimeEntity runtimeEntity, RuntimeProperty priproperty) throws AbstractSourceException, AbstractQingIntegratedException {
        // OpenAPI sources are treated as having unique data fields without any query.
        return true;
    }
    
    /**
     * Carries the filter chosen by initRuntimeParams to later per-row filtering.
     */
    protected static class OpenAPIRuntimeInfo{
        public IRuntimeFilter runtimeFilter;
    }
    
    /**
     * A null return means the filter is predicted to be always false, so no row can pass and the
     * caller can skip fetching. Otherwise the returned holder may still carry a null filter.
     */
    protected OpenAPIRuntimeInfo initRuntimeParams(RuntimeEntity runtimeEntity){
        OpenAPIRuntimeInfo openAPIRuntimeInfo = new OpenAPIRuntimeInfo();
        
        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if(prediction.isAlwaysFalse()){
            return null;
        }
        
        IRuntimeFilter runtimeFilter  = runtimeEntity.getPushdownableFilter();
        openAPIRuntimeInfo.runtimeFilter = runtimeFilter;
        
        return openAPIRuntimeInfo;
    }
    
    protected Map<String, Object> innerExcuteFilterParam(OpenAPIRuntimeInfo runtimeInfo ,Map<String, Object> oneRowMap) {
        // An absent or invalid filter keeps every row. Otherwise the filter tests raw values, and
        // the same map comes back for a kept row and null for a dropped one.
        if(runtimeInfo.runtimeFilter != null && !runtimeInfo.runtimeFilter.isInvalid()){
            if(runtimeInfo.runtimeFilter.innerExcuteFilterWtihRawValue(oneRowMap)){
                return oneRowMap;
            }else{
                return null;
            }
        }else{
            return oneRowMap;
        }
     }
    
    /**
     * objArr is read by position against the filtered property list, in the same order and with
     * the same exclusions as getSelectedFields. It must hold at least that many elements, and any
     * extra elements are ignored.
     */
    protected Map<String, Object> getPriDataOneRowMap(Object[] objArr ,  RuntimeEntity runtimeEntity) throws OpenAPIException{
        List<RuntimeProperty> runtimePropertyList = runtimeEntity.getSelectedPriProperties();
        List<String> columnToRowPropertyNameList = collectColumnToRowPropertyName(runtimeEntity);
        List<RuntimeProperty> runtimePropertyExcludeCloToRowList = new ArrayList<RuntimeProperty>(10);
        for(RuntimeProperty runtimeProperty : runtimePropertyList){
            // Skips properties whose associate name is a column-to-row field name and properties
            // marked as not existing.
            if(!columnToRowPropertyNameList.contains(runtimeProperty.getProperty().getAssociateName()) 
                    && !runtimeProperty.getProperty().isNotExisted()){
                runtimePropertyExcludeCloToRowList.add(runtimeProperty);
            }
        }
        Map<String, Object> innerData = new HashMap<String, Object>(runtimePropertyList.size());
        for(int i = 0; i < runtimePropertyExcludeCloToRowList.size(); i++){
            RuntimeProperty runtimeProperty = runtimePropertyExcludeCloToRowList.get(i);
            String propertyName = runtimeProperty.getName();
            Object value = null;
            Object obj = objArr[i];
            // Null or blank cells stay null without parsing.
            if(obj != null && StringUtils.isNotBlank(obj.toString())){
                try{
                    switch(runtimeProperty.getInputDataType()){
                    // parseBoolean never throws. Any text other than a case-insensitive "true"
                    // becomes false.
                    case BOOLEAN: value = Boolean.parseBoolean(obj.toString());break;
                    // Integers are parsed as double and truncated toward zero, so "12.9" gives 12
                    // and "1e3" gives 1000.
                    case INT:  Double d = Double.parseDouble(obj.toString());value = d.longValue();break;
                    case NUMBER: value = new BigDecimal(obj.toString());break;
                    // Dates are parsed by OpenAPIUtil and wrapped in a Calendar that uses the
                    // default time zone and locale.
                    case DATE:  
                        Date date = OpenAPIUtil.parseDate(obj.toString());
                        Calendar calendarDate = Calendar.getInstance();
                        calendarDate.setTime(date);
                        value = calendarDate;
                        break;
                    case DATETIME:
                        Date dateTime = OpenAPIUtil.parseDateTime(obj.toString());
                        Calendar calendarDateTime = Calendar.getInstance();
                        calendarDateTime.setTime(dateTime);
                        value = calendarDateTime;
                        break;
                    // Any other input type keeps the cell's text.
                    default:value = obj.toString();
                    }
                }catch(Exception e){
                    value = null;
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(2061102)
                    .append("parse data error: field:").append(propertyName)
                    .append("; value:").append(obj)
                    .append("; fieldType:").append(runtimeProperty.getInputDataType());
                    throw new OpenAPIException(errorMessage.toString());
                }
            }
            innerData.put(runtimeProperty.getName(), value);
        }
        return innerData;
    }
    
    /**
     * Joins the associate names of the same property subset used by getPriDataOneRowMap, in the
     * same order. Properties a, b and c give "a,b,c", and an empty selection gives "".
     */
    protected static String getSelectedFields(RuntimeEntity runtimeEntity){
        List<String> columnToRowPropertyNameList = collectColumnToRowPropertyName(runtimeEntity);
        StringBuilder selectedFields = new StringBuilder();
        for(RuntimeProperty runtimeProperty : runtimeEntity.getSelectedPriProperties()){
            if(!columnToRowPropertyNameList.contains(runtimeProperty.getProperty().getAssociateName()) 
                    && !runtimeProperty.getProperty().isNotExisted()){
                selectedFields.append(runtimeProperty.getAssociateName()).append(",");
            }
        }
        // Drops the trailing comma, so the builder text "a,b," becomes "a,b".
        return StringUtils.isEmpty(selectedFields) ? 
                "" : selectedFields.substring(0, selectedFields.length() - 1);
    }
    
    /**
     * For every column-to-row definition of the entity, collects the field-name property's name
     * plus all field-value names. The list is empty when the entity has no such definitions.
     */
    private static List<String> collectColumnToRowPropertyName(RuntimeEntity runtimeEntity){
        List<String> columnToRowPropertyNameList = new ArrayList<String>(6);
        List<ColumnToRowProperty> columnToRowProperties =  runtimeEntity.getOrinalEntity().getColumnToRowProperties();
        if(CollectionUtils.isNotEmpty(columnToRowProperties)){
            for(ColumnToRowProperty columnToRowProperty : columnToRowProperties){
                columnToRowPropertyNameList.add(columnToRowProperty.getFieldNameProperty().getName());
                columnToRowPropertyNameList.addAll(columnToRowProperty.getFieldValueNames());
            }
        }
        return columnToRowPropertyNameList;
    }
}
