/*
 * Runtime view of a design-time Property. Most accessors forward to the wrapped property on each
 * call. The entity name, input and output data types, dependencies and a map of extra values are
 * held here instead, and stay null or empty until callers set them.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeProperty {

	private Property property;
	
	private String entityName;

	private DataType inputDataType;
    
    private DataType outputDataType;

    private List<RuntimeProperty> dependences;
    
    
    /**
     * String-keyed extra values for this instance, filled only through addRuntimeValue.
     */
    private Map<String, Object> runtimeValues = new HashMap<String, Object>();
    
    public RuntimeProperty(Property property){
    	this.property = property;
    }
    
    /**
     * A repeated key replaces the earlier value.
     */
    public void addRuntimeValue(String key, Object value){
        this.runtimeValues.put(key, value);
    }

    /**
     * Returns null both for an absent key and for a stored null. A stored value of another type
     * makes cast throw ClassCastException.
     */
    public <T> T getRuntimeValue(String key, Class<T> tClass){
        Object value = runtimeValues.get(key);
        if(null == value){
            return null;
        }
        return tClass.cast(value);
    }

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public boolean isInvalid4Union() {
		return property.isInvalid4Union();
	}
	
	public Property getProperty(){
		return property;
	}
	
	public String getName(){
		return property.getName();
	}
	
	public String getGroup(){
		return property.getGroup();
	}
	
	public String getAssociateName(){
		return property.getAssociateName();
	}
	
	public String getAlias(){
		return property.getAlias();
	}

	public DataType getInputDataType() {
		return inputDataType;
	}
	
	public void setInputDataType(DataType dataType) {
		this.inputDataType = dataType;
	}
	
	public DataType getOutputDataType() {
		return outputDataType;
	}

	public void setOutputDataType(DataType outputDataType) {
		this.outputDataType = outputDataType;
	}

	public boolean isCalculation(){
		return property.isCalculation();
	}
	
	public boolean isInvalid4Parent(){
		// Forwards to isInvalidForParent despite the differing name.
		return property.isInvalidForParent();
	}

	public boolean isDataModelSupported() {
		return property.isDataModelSupported();
	}

	public boolean isSelectProperty() {
		return property.isSelectProperty() ;
	}

	public Map<String, String> getEnumValue() {
		return property.getEnumValue();
	}
	
	public boolean isValidCalculation(){
		return property.isValidCalculation();
	}

	public IExpr getExpr() {
		return property.getParsedFormula();
	}

	/**
	 * Keeps the given list itself, so later changes to it are seen through getDependences.
	 */
	public void setDependences(List<RuntimeProperty> dependences) {
		this.dependences = dependences ; 
	}

	public boolean isNotExisted() {
		return property.isNotExisted() ;
	}

	public List<RuntimeProperty> getDependences() {
		return dependences;
		
	}
	
	public boolean hasChild(){
		return property.isHasChild();
	}

	/**
	 * Returns the parent property's name, or null when the property has no parent.
	 */
	public String getParentProp() {
		if(null != property.getParent()){
			return property.getParent().getName() ; 
		}
		return null ; 
	}

	public Object getMetaField() {
		return property.getMetaField();
	}

	public boolean isSupportOrm() {
		// True only when the property supports ORM, exists, and is not invalid for union.
		return property.isSupportOrm() && !property.isNotExisted() && !property.isInvalid4Union();
	}

	public boolean isPkProperty() {
		return property.isPkProperty();
	}

	public boolean isParentPkProperty() {
		return property.isParentPkProperty();
	}
	
	public boolean isOutputSupported(){
		return property.isOutputProperty();
	}
	
}
