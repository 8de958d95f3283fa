/*
 * Streams the rows of one entity straight from its data source, with no foreign-key joins.
 * innerInit copies the entity, adds filter properties (and the dependences of calculated ones) to
 * the reference property map, ANDs in the caller's filters, and drops unreferenced properties from
 * the copy. It then builds a runtime entity and opens a source iterator, unless the filter
 * prediction is always false. hasNextRowImpl pulls raw rows, converts each output property and
 * keys it by its entity-qualified full name, then applies the filters that could not be pushed
 * down in memory. The first row that passes is cached in resultMap for nextRowImpl, and source
 * exceptions are rewrapped as data-source access exceptions.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.IDataSourceIterator;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.DataSourceBizException;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.exception.QueryRowLimitException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.util.OutputDataTypeUtils;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourceAccessBizException;
import com.dornemex.bos.qing.datasource.exception.DataSourceAccessException;
import com.dornemex.bos.qing.datasource.exception.DataSourceTooLargeException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.bos.qing.datasource.util.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 直连没有外键的实体的迭代器，用于直连没有外键的实体时使用
 * 
 */
public class SingleEntityDirectModelDataIterator extends AbstractEntityDirectModelDataIterator {

	/**
	 * Stays null when innerInit finds the filter always false, which is why closeImpl checks it.
	 */
	private IDataSourceIterator dataSourceIterator;
	protected RuntimeEntity runtimeEntity;
	/**
	 * Rebuilt for every raw row read by hasNextRowImpl, so hasNextRowImpl must run before each
	 * nextRowImpl.
	 */
	private Map<String, Object> resultMap;
	
	public SingleEntityDirectModelDataIterator(
			AbstractEntityDataSourceVisitor abstractEntityDataSourceVisitor,
			QingContext qingContext, AbstractSource source, Entity entity,
			Set<String> whitePropertySet, String ownerId, MetaInfo metaInfo) {
		super(abstractEntityDataSourceVisitor, qingContext, source, entity, whitePropertySet, ownerId, metaInfo);
	}

	protected Entity getEntity() {
		return (Entity) entity; 
	}

	@Override
	protected void innerInit(Map<String, Property> referenceDMPropertyMap, List<FilterItem> filterItems) throws AbstractDataSourceException, InterruptedException {
		
		AbstractDataSourceDomain sourceDomain = null;
		Entity newEntity;
		try {
			// An unsupported source type surfaces as DataSourceAccessException.
			sourceDomain = SourceDomainFactory.getSourceDomain(source);
			newEntity = null;
		} catch (UnSupportDataSourceException e) {
			throw new DataSourceAccessException(e);
		}
		try {
			// Filters and properties are changed below on the result of copy(), not on getEntity()
			// itself.
			newEntity = getEntity().copy();
		} catch (ModelParseException e) {
			throw new DataSourceAccessException(e);
		}
		List<FilterItem> dmEntityFilterItems = newEntity.getFilters();
		//过滤字段也要算到引用字段里，如果过滤字段是计算字段，应该包含计算字段依赖的基础字段
		Map<String, Property> dmEntityPropertyMap = abstractEntityDataSourceVisitor.getDMEntityPropertyNameMap();
		if(dmEntityFilterItems != null && !dmEntityFilterItems.isEmpty()) {
			for(FilterItem dmEntityFilterItem : dmEntityFilterItems) {
				String dmEntityFilterItemPropertyName = dmEntityFilterItem.getProprety();
				Property dmEntityFilterItemProperty = dmEntityPropertyMap.get(dmEntityFilterItemPropertyName);
				if(dmEntityFilterItemProperty != null) {
					String dmEntityPropertyName = dmEntityFilterItemProperty.getName();
					if(!referenceDMPropertyMap.containsKey(dmEntityPropertyName)) {
						referenceDMPropertyMap.put(dmEntityPropertyName, dmEntityFilterItemProperty);
						if(dmEntityFilterItemProperty.isCalculation()) {
							//如果过滤字段是计算字段，应该包含计算字段依赖的基础字段
							Set<String> dmEntityFilterItemPropertyDependenceNameSet = dmEntityFilterItemProperty.getDependences();
							if(dmEntityFilterItemPropertyDependenceNameSet != null && !dmEntityFilterItemPropertyDependenceNameSet.isEmpty()) {
								for(String dmEntityFilterItemPropertyDependenceName : dmEntityFilterItemPropertyDependenceNameSet) {
									// A dependence name missing from dmEntityPropertyMap is still
									// put, with a null value, so its key keeps that property in
									// the entity.
									if(!referenceDMPropertyMap.containsKey(dmEntityFilterItemPropertyDependenceName)) {
										Property dmEntityFilterItemPropertyDependence = dmEntityPropertyMap.get(dmEntityFilterItemPropertyDependenceName);
										referenceDMPropertyMap.put(dmEntityFilterItemPropertyDependenceName, dmEntityFilterItemPropertyDependence);
									}
								}
							}
						}
					}
				}
			}
		}
		// The caller's filterItems are joined to the entity's own filters with AND.
		dmEntityFilterItems = FilterItem.appendFilterItem(dmEntityFilterItems, filterItems, FilterItem.LogicOp.AND);
		newEntity.setFilters(dmEntityFilterItems);
		List<Property> dmEntityProperties = newEntity.getProperties();
		// Iterator.remove trims the list in place; removing inside a for-each loop would throw
		// ConcurrentModificationException. For example, properties a, b and c with referenced keys
		// {a, c} leave a and c.
		Iterator<Property> propertyIterator = dmEntityProperties.iterator();
		while(propertyIterator.hasNext()) {
			Property dmProperty = propertyIterator.next();
			String dmPropertyName = dmProperty.getName();
			if(!referenceDMPropertyMap.containsKey(dmPropertyName)) {
				propertyIterator.remove();
			}
		}
		
		runtimeEntity = sourceDomain.newRuntimeEntity(newEntity, null, whitePropertySet, source, qingContext, ownerId);
		try {
			// When the prediction is always false, no source iterator is opened and hasData=false
			// makes hasNextRowImpl return false at once.
			RuntimeFilterUtil.Prediction prediction = sourceDomain.initRuntimeFilter(runtimeEntity);
			if (prediction.isAlwaysFalse()) {
				super.hasData = false;
			} else {
				// Properties read only by the unpushdownable filter must still be fetched so that
				// filter can run in memory; for example, output {a, b} plus a filter on c fetches
				// {a, b, c}.
				IRuntimeFilter unpushDownableFilter = runtimeEntity.getUnPushdownableFilter();		
				List<RuntimeProperty> unpushDownableProperties = new ArrayList<RuntimeProperty>();
				if (unpushDownableFilter != null) {
					unpushDownableFilter.collectProperties(unpushDownableProperties);
				}
				int len = this.outputDMPropertyMap.size() + unpushDownableProperties.size();
				Set<String> outputPropertySetFromDataSource = new HashSet<String>(len);    
				outputPropertySetFromDataSource.addAll(outputDMPropertyMap.keySet());
				for (RuntimeProperty runtimeProperty : unpushDownableProperties) {
					outputPropertySetFromDataSource.add(runtimeProperty.getName());
				}
				
				runtimeEntity.init(outputPropertySetFromDataSource);
				
				// Subclasses can override doInnerInit to change how the source iterator is
				// created.
				dataSourceIterator = doInnerInit(sourceDomain);
			}
		} catch (DataSourceBizException e) {
			throw new DataSourceAccessBizException(e.getMessage(), e);
		} catch (AbstractSourceException e) {
			throw new DataSourceAccessException(e.getMessage(), e);
		}
	}

	protected IDataSourceIterator doInnerInit(AbstractDataSourceDomain sourceDomain) throws AbstractSourceException {
		return sourceDomain.createDataSourceIterator(qingContext, runtimeEntity);
	}

	@Override
	protected boolean hasNextRowImpl() throws AbstractDataSourceException, InterruptedException {
		if(!hasData) {
			return hasData;
		}
		
		try {
			Map<String, Object> oneRowData = null;
			// Null rows and rows that fail a filter are skipped, and the loop returns on the first
			// row that passes.
			while (dataSourceIterator.hasNext()) {
				oneRowData = dataSourceIterator.next();
				if (oneRowData != null) {
					
					Set<Map.Entry<String, Property>> outputDMPropertyNameSet = outputDMPropertyMap.entrySet();
					int columnSize = outputDMPropertyNameSet.size();
					// The capacity equals the column count and the load factor is 1.0, so filling
					// the map never rehashes.
					resultMap = new HashMap<String, Object>(columnSize, 1.0f);
					for (Map.Entry<String, Property> outputDMPropertyEntry : outputDMPropertyNameSet) {
						Property property = outputDMPropertyEntry.getValue();
						String propertyName = property.getName();
						Object value = oneRowData.get(property.getName());
						value = OutputDataTypeUtils.handle(property.getOutputDataType(), value);
						// The key is the meta entity name joined to the property name by
						// DSFieldKey.toFullName, the same form the in-memory filters look up
						// below.
						DSFieldKey dsFieldKey = new DSFieldKey(abstractEntityDataSourceVisitor.dsMetaEntity.getName(), propertyName);
						resultMap.put(dsFieldKey.toFullName(), value);
					}
					
					boolean allFilterMatch = true;
					// Every in-memory filter must match (AND), and checking stops at the first one
					// that fails.
					if (unPushDownDSFilters != null && !unPushDownDSFilters.isEmpty()) {
						for (AbstractUnderDSFilter unPushDownDSFilter : unPushDownDSFilters) {
							Object paramObject = resultMap.get(unPushDownDSFilter.getField().toFullName());
							if (!FilterUtil.isMatchFilter(unPushDownDSFilter, paramObject)) {
								allFilterMatch = false;
								break;
							}
						} 
					}
					if (allFilterMatch) {
						return true;
					}
				}
			}			
		} catch (DataSourceBizException e) {
			throw new DataSourceAccessBizException(e.getMessage(), e);
		} catch (QueryRowLimitException e) {
			throw new DataSourceTooLargeException(e.getMessage());
		} catch (AbstractSourceException e) {
			throw new DataSourceAccessException(e.getMessage(), e);
		}
		// Reached once the source iterator is exhausted.
		return false;
	}

	@Override
	protected Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException {
		// Returns the map cached by the last hasNextRowImpl, so two calls without hasNextRowImpl
		// between them return the same map.
		return resultMap;
	}

	@Override
	protected void closeImpl() {
		if(dataSourceIterator != null) {
			dataSourceIterator.close();
		}
	}
	
	/**
	 * The flag has no effect here; the fields read are the ones fixed in innerInit.
	 */
	@Override
	public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
	}
}
