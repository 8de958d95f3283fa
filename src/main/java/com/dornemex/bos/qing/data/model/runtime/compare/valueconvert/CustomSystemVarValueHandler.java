/*
 * Turns a JSON-encoded custom system variable into a set of typed runtime values for one compare
 * filter. The constructor copies the context and the primary value handler from the filter.
 * toRuntimeValue then resolves the filter entity's source to a source domain, asks that domain for
 * the variable's string values, and converts each one through the primary handler.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.valueconvert;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.CustomSystemVarValue;
import com.dornemex.bos.qing.data.model.runtime.CompareFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 *
 *解析自定义系统变量，取出其值并逐个转换为运行时值集合
 *
 */
public class CustomSystemVarValueHandler extends ValueHandlerAdapter {

	private PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate;
	
	private CompareFilter compareFilter;
	private QingContext qingContext;
    public CustomSystemVarValueHandler(CompareFilter compareFilter){
		this.compareFilter = compareFilter;
		this.qingContext = compareFilter.getQingContext();
		this.primaryDataValueHandlerDelegate = compareFilter.getPrimaryDataValueHandler();
	}
	/**
	 * Returns null when the source type has no domain. Otherwise it returns a HashSet, which is
	 * empty when the domain returns null or an empty set, or when it throws
	 * AbstractSourceException.
	 */
	@Override
	public Object toRuntimeValue(Object originalValue) {
		RuntimeEntity runtimeEntity = compareFilter.getRuntimeEntity();
		RuntimeProperty runtimeProperty = compareFilter.getRuntimeProperty();
		AbstractSource source = runtimeEntity.getSource();
		AbstractDataSourceDomain sourceDomain = null;
		try {
			sourceDomain = SourceDomainFactory.getSourceDomain(source);
		} catch (UnSupportDataSourceException e) {
			LogUtil.error(e.getMessage(),e);
			return null;
		} 
		// originalValue must be non-null, because its toString is decoded as JSON into a
		// CustomSystemVarValue.
		CustomSystemVarValue customSystemVarValue = (CustomSystemVarValue)JsonUtil.decodeFromString(originalValue.toString(), CustomSystemVarValue.class);
		Set<Object> newSets = new HashSet<Object>();
		try {
			Set<String> collection =  sourceDomain.getCustomSystemVarValue(this.qingContext,source,runtimeEntity,runtimeProperty,customSystemVarValue);
			if(collection != null && !collection.isEmpty()){

				for(Object value : collection){
					// A value that the primary handler can't convert is logged and skipped, so the
					// remaining values still reach the set. Values that are equal after conversion
					// collapse into one entry in the HashSet.
					try {
						newSets.add(primaryDataValueHandlerDelegate.toRuntimeValue(value));
					} catch (Exception e) {
						LogUtil.info("to runtime value error,type not match,originalValue:"+String.valueOf(value));
					}
				}
			}
		} catch (AbstractSourceException e) {
			LogUtil.info("to runtime value error,type not match,originalValue:"+String.valueOf(originalValue));
		}
		return newSets;
	}

}
