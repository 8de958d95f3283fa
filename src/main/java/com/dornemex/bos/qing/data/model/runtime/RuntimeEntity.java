/*
 * Turns a design-time entity into its run-time form. The constructor wraps each parild and each
 * property in a runtime object, indexes them by name, and links valid calculated properties to the
 * properties they read. init then sorts those properties into the ones to fetch, the ones needing
 * type or enum conversion, the calculated ones, and the ones written as output fields to a fresh
 * MetaInfo. initFilter parses the entity's filters and splits them into one filter that can be
 * pushed down to the source and one that cannot, each joining its parts with AND. The selection
 * lists, MetaInfo and calculated-property map stay null until init runs, and both filter fields
 * stay null until initFilter assigns them.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Apart from what the constructor, init and initFilter build, the source link, persistent writer,
 * root entity and extract context are only stored here and are set by callers through setters.
 */
public class RuntimeEntity {

    private QingContext qingContext;

    private String ownerId;

    /**
     * Handed to the parsed filter in initFilter through setSource, so a later setSource call
     * affects only filters bound afterwards.
     */
    private AbstractSource source;

    private AbstractEntity designtimeDataObject; //原始表对象

    private List<RuntimeProperty> allProperties; //所有字段(包含父级)

    /**
     * Same RuntimeParild objects as allParildMap, kept in design-time order; the map is keyed by
     * parild name.
     */
    private List<RuntimeParild> allParilds;

    private Map<String, RuntimeParild> allParildMap;

    private Map<String, String> allAssociateNameMap; //key:字段name value:associateName

    private Map<String, RuntimeProperty> allPropertiesMap; //所有字段的映射关系表

    private Map<String, DataType> allInputDataTypeMap; //所有字段的inputDataType

    private List<RuntimeProperty> allPriProperties; //非计算且合并有效的字段

    private Map<String, RuntimeProperty> allPriPropertyMap; //非计算且合并有效字段的映射关系表

    private List<RuntimeProperty> selectedPriProperties; //需要取数的字段

    private Map<String, RuntimeProperty> selectedPriPropertyMap;

    private Map<String, RuntimeProperty> selectedPriAssociatePropertyMap; //key为associateName，value为RuntimeProperty


    private List<RuntimeProperty> outputProperties; //最终输出到datamodel的字段

    private List<RuntimeProperty> outputCalculateProperties; //最终输出的计算字段

    private List<RuntimeProperty> needToChangeTypeSelectedPriProperties; //需要转换类型的字段

    private MetaInfo metaInfo;

    private Set<String> whitePropertySet; //作为筛选的字段

    private QSDataSourceWriter dataSourcePersistentWriter;

    private RuntimeEntity sourceRuntimeEntity;

    private EntityExtractContext entityExtractContext;

    private AbstractEntity rootEntity;

    public EntityExtractContext getEntityExtractContext() {
        return entityExtractContext;
    }

    public void setEntityExtractContext(EntityExtractContext entityExtractContext) {
        this.entityExtractContext = entityExtractContext;
    }

    public QingContext getQingContext() {
        return qingContext;
    }

    /**
     * Builds every name-keyed index in one pass over the property list, then wires calculation
     * dependencies; nothing here depends on init or initFilter.
     */
    public RuntimeEntity(AbstractEntity designtimeDataObject, Set<String> whitePropertySet, AbstractSource source, QingContext qingContext, String ownerId) {
        this.whitePropertySet = whitePropertySet;
        this.designtimeDataObject = designtimeDataObject;
        this.source = source;
        this.qingContext = qingContext;
        this.ownerId = ownerId;
        // A null or empty parild list leaves both collections empty; with duplicate names the list
        // keeps every parild while the map keeps the last one.
        allParilds = new ArrayList<RuntimeParild>();
        allParildMap = new HashMap<String, RuntimeParild>();
        List<Parild> parilds = designtimeDataObject.getParilds();
        if (parilds != null && !parilds.isEmpty()) {
            for (Parild parild : parilds) {
                RuntimeParild runtimeParild = new RuntimeParild(parild);
                allParilds.add(runtimeParild);
                allParildMap.put(runtimeParild.getName(), runtimeParild);
            }
        }
        // The list comes from the overridable getAllPropertyToConvert, so a subclass can change
        // which properties become runtime properties.
        List<Property> allPropertyList = getPropertyList();
        // Applied to the whole design-time list before any runtime property is created, so the
        // conversion loop below sees the properties as handleAll left them.
        FormulaHelper.handleAll(allPropertyList);
        allProperties = new ArrayList<RuntimeProperty>(10);
        allPriProperties = new ArrayList<RuntimeProperty>(10);
        allPropertiesMap = new HashMap<String, RuntimeProperty>(16);
        allPriPropertyMap = new HashMap<String, RuntimeProperty>(16);
        allInputDataTypeMap = new HashMap<String, DataType>(16);
        allAssociateNameMap = new HashMap<String, String>(16);
        for (Property property : allPropertyList) {
            String propertyName = property.getName();
            // The output type comes from getOutputDataType and the input type from getDataType,
            // both mapped through designtimeToRuntime; init later compares the two to decide on
            // conversion.
            DataType outputDataType = DataTypeToDesigningDataType.designtimeToRuntime(property.getOutputDataType());
            DataType inputDataType = DataTypeToDesigningDataType.designtimeToRuntime(property.getDataType());
            RuntimeProperty runtimeProperty = new RuntimeProperty(property);
            runtimeProperty.setEntityName(designtimeDataObject.getName());
            runtimeProperty.setInputDataType(inputDataType);
            runtimeProperty.setOutputDataType(outputDataType);
            // Each property is appended to the list, but the maps are keyed by name, so with a
            // duplicate name the later property replaces the earlier one in every map.
            allProperties.add(runtimeProperty);
            allInputDataTypeMap.put(propertyName, inputDataType);
            allAssociateNameMap.put(propertyName, property.getAssociateName());
            allPropertiesMap.put(propertyName, runtimeProperty);
            // A "pri" property is one that is neither a calculation nor marked invalid for union;
            // only these can later be selected for fetching.
            if (!runtimeProperty.isCalculation() && !runtimeProperty.isInvalid4Union()) {
                allPriProperties.add(runtimeProperty);
                allPriPropertyMap.put(propertyName, runtimeProperty);
            }
        }
        // Runs only after the loop has filled allPropertiesMap, because a calculated property may
        // depend on a property that appears later in the list.
        buildPropDependency(allPropertyList);
    }

    private List<Property> getPropertyList() {
        return getAllPropertyToConvert();
    }

    /**
     * Default hook returning the design-time properties; getColumnSize does not go through it and
     * always counts the design-time list directly.
     */
    protected List<Property> getAllPropertyToConvert() {
        return designtimeDataObject.getProperties();
    }

    /**
     * Rebuilds every derived collection and a new MetaInfo on each call, so calling it again
     * replaces rather than appends to earlier results.
     */
    public void init(Set<String> outputPropertySetFromDataSource) {
        this.metaInfo = new MetaInfo();
        this.selectedPriProperties = new ArrayList<RuntimeProperty>();
        this.selectedPriPropertyMap = new HashMap<String, RuntimeProperty>();
        this.selectedPriAssociatePropertyMap = new HashMap<String, RuntimeProperty>();
        this.needToChangeTypeSelectedPriProperties = new ArrayList<RuntimeProperty>();
        this.outputCalculateProperties = new ArrayList<RuntimeProperty>();
        this.calculatePropertiesMap = new HashMap<String, RuntimeProperty>();
        this.outputProperties = new ArrayList<RuntimeProperty>();
        for (RuntimeProperty runtimeProperty : allProperties) {
            String columnName = runtimeProperty.getName();
            // 数据源给出了输出字段时，跳过不在其中的字段
            if (outputPropertySetFromDataSource != null && !outputPropertySetFromDataSource.isEmpty()) {
                // Example: with a source set {a, b} and properties a, b, c, property c is skipped
                // for every collection below, including MetaInfo; a null or empty set lets all
                // properties through.
                if (!outputPropertySetFromDataSource.contains(columnName)){
                    continue;
                }
            }
            DataType outputDataType = runtimeProperty.getOutputDataType();

            // Same pri test as the constructor, so only pri properties can be selected or
            // converted.
            if (!runtimeProperty.isCalculation() && !runtimeProperty.isInvalid4Union()) {
                //需要去的字段集合
                if (runtimeProperty.isSelectProperty()) {
                    // Registered three ways: the ordered list, a map by name and a map by
                    // associate name; with two properties sharing an associate name, the second
                    // wins in that map.
                    selectedPriProperties.add(runtimeProperty);
                    selectedPriPropertyMap.put(runtimeProperty.getName(), runtimeProperty);
                    selectedPriAssociatePropertyMap.put(runtimeProperty.getAssociateName(), runtimeProperty);
                }
                //需要转换的字段集合
                Map<String, String> enumValueMap = runtimeProperty.getEnumValue();
                // This list covers every pri property that passes the source filter and has an
                // enum map or differing types, whether or not it is selected.
                if (enumValueMap != null) {
                    needToChangeTypeSelectedPriProperties.add(runtimeProperty);
                }
                DataType inputDataType = runtimeProperty.getInputDataType();
                // A field with an enum map whose input and output types also differ is added to
                // the list only once.
                if (enumValueMap == null && !inputDataType.equals(outputDataType)) {
                    needToChangeTypeSelectedPriProperties.add(runtimeProperty);
                }
            }
            //输出的计算字段集合
            if (runtimeProperty.getExpr() != null) {
                outputCalculateProperties.add(runtimeProperty);
                calculatePropertiesMap.put(columnName, runtimeProperty);
            }
            // Properties are added to MetaInfo and outputProperties in allProperties order, so
            // both keep the same field order; a field must be valid for the parent and support
            // both the data model and output.
            if(! runtimeProperty.isInvalid4Parent()){
                if(runtimeProperty.isDataModelSupported() && runtimeProperty.isOutputSupported()) {
                    metaInfo.addField(columnName, runtimeProperty.getAlias(), outputDataType);
                    outputProperties.add(runtimeProperty);
                }
            }
        }
    }

    //为有效的计算字段设置其依赖的字段
    private void buildPropDependency(List<Property> properties) {
        // Only properties passing isValidCalculation with a non-empty dependence set receive a
        // dependence list; all others keep whatever dependences RuntimeProperty gives them by
        // default.
        for (Property property : properties) {
            if (property.isValidCalculation()) {
                Set<String> dependences = property.getDependences();
                if (dependences != null && !dependences.isEmpty()) {
                    String propertyName = property.getName();
                    RuntimeProperty runtimeProperty = allPropertiesMap.get(propertyName);
                    List<RuntimeProperty> dependenceProps = new ArrayList<RuntimeProperty>(10);
                    for (String refPropertyName : dependences) {
                        // Each name is resolved against allPropertiesMap, so the list follows the
                        // iteration order of the dependence set, not the property order.
                        RuntimeProperty rp = allPropertiesMap.get(refPropertyName);
                        dependenceProps.add(rp);
                    }
                    runtimeProperty.setDependences(dependenceProps);
                }
            }
        }
    }

    /**
     * Parses the design-time filters into a runtime filter tree of the given compare and logical
     * classes, then stores its pushdownable and non-pushdownable parts in the two filter fields;
     * the prediction records whether the filter is known to be always true or false.
     */
    public <T extends CompareFilter, K extends LogicalFilter> void initFilter(Class<T> compareFilterClass, Class<K> logicalFilterClass, RuntimeFilterUtil.Prediction prediction){
        IRuntimeFilter filter = RuntimeFilterUtil.parseFilter(designtimeDataObject.getFilters(), compareFilterClass, logicalFilterClass, prediction);
        // When parsing decides the result is constant, the method returns before touching the
        // filter fields, so they keep their earlier values, null if initFilter has not yet
        // assigned them.
        if(prediction.isAlwaysFalse()){
            return;
        }
        if(prediction.isAlwaysTrue()){
            return;
        }
        List<IRuntimeFilter> pushDownFilters = new ArrayList<IRuntimeFilter>();
        List<IRuntimeFilter> unPushDownFilters = new ArrayList<IRuntimeFilter>();
        if (filter != null) {
            //去掉不符合条件的列
            filter.check(allPropertiesMap.keySet());
            if(!filter.isInvalid()) {
                filter.setSource(this.source);
                // Binding happens before collection, so the collect methods can see this entity's
                // runtime properties.
                filter.bindRuntimeInfo(this.qingContext, this, this.allPropertiesMap);
                //筛选出可以下推到数据库的过滤条件
                filter.collectPushDownFilter(pushDownFilters);
                //收集不可下推的过滤条件
                filter.collectUnPushdownableFilter(unPushDownFilters);
                //多个过滤条件用AND连接
                pushdownableFilter = null;
                // Zero collected filters leave the field null, one is used as is, and two or more
                // are chained with AND.
                if (!pushDownFilters.isEmpty()) {
                    if (pushDownFilters.size() == 1) {
                        pushdownableFilter = pushDownFilters.get(0);
                    } else if (pushDownFilters.size() >= 2) {
                        try {
                            // newInstance needs an accessible no-argument constructor on the
                            // logical filter class; any failure here is rethrown unchecked and
                            // aborts initFilter.
                            K logicFilter = logicalFilterClass.newInstance();
                            logicFilter.setLeft(pushDownFilters.get(0));
                            logicFilter.setOp(FilterItem.LogicOp.AND);
                            logicFilter.setRight(pushDownFilters.get(1));
                            // The chain is left-deep: filters A, B, C, D become ((A AND B) AND C)
                            // AND D, one new logical node per filter after the second.
                            for (int i = 2; i < pushDownFilters.size(); i++) {
                                K newLogicFilter = logicalFilterClass.newInstance();
                                newLogicFilter.setLeft(logicFilter);
                                newLogicFilter.setOp(FilterItem.LogicOp.AND);
                                newLogicFilter.setRight(pushDownFilters.get(i));
                                logicFilter = newLogicFilter;
                            }
                            pushdownableFilter = logicFilter;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                // Built the same way as the pushdownable filter, using the same logical filter
                // class and AND operator.
                unPushdownableFilter = null;
                if (!unPushDownFilters.isEmpty()) {
                    if (unPushDownFilters.size() == 1) {
                        unPushdownableFilter = unPushDownFilters.get(0);
                    } else if (unPushDownFilters.size() >= 2) {
                        try {
                            K unfilter = logicalFilterClass.newInstance();
                            unfilter.setLeft(unPushDownFilters.get(0));
                            unfilter.setOp(FilterItem.LogicOp.AND);
                            unfilter.setRight(unPushDownFilters.get(1));
                            for (int i = 2; i < unPushDownFilters.size(); i++) {
                                K newUnfilter = logicalFilterClass.newInstance();
                                newUnfilter.setLeft(unfilter);
                                newUnfilter.setOp(FilterItem.LogicOp.AND);
                                newUnfilter.setRight(unPushDownFilters.get(i));
                                unfilter = newUnfilter;
                            }
                            unPushdownableFilter = unfilter;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts empty and is only exposed through getInvalidBaseFlexDatas, so callers fill it through
     * the returned map.
     */
    private Map<String, Set<String>> invalidBaseDataProp = new HashMap<String, Set<String>>();
    //可下推到数据库的过滤条件
    private IRuntimeFilter pushdownableFilter = null;
    //不可下推到数据库的过滤条件
    private IRuntimeFilter unPushdownableFilter = null;

    /**
     * Created in init alongside outputCalculateProperties and keyed by property name; null before
     * init.
     */
    private Map<String, RuntimeProperty> calculatePropertiesMap;

    public IRuntimeFilter getPushdownableFilter() {
        return pushdownableFilter;
    }

    public IRuntimeFilter getUnPushdownableFilter() {
        return unPushdownableFilter;
    }

    public AbstractSource getSource() {
        return source;
    }

    public void setSource(AbstractSource source) {
        this.source = source;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public List<RuntimeParild> getAllParilds() {
        return allParilds;
    }

    public Map<String, RuntimeParild> getAllParildMap() {
        return allParildMap;
    }

    public List<RuntimeProperty> getAllProperties() {
        return allProperties;
    }

    public Map<String, RuntimeProperty> getAllPropertiesMap() {
        return allPropertiesMap;
    }

    public Map<String, String> getAllAssociateNameMap() {
        return allAssociateNameMap;
    }

    public Map<String, DataType> getAllInputDataTypeMap() {
        return allInputDataTypeMap;
    }

    public List<RuntimeProperty> getAllPriProperties() {
        return allPriProperties;
    }

    public Map<String, RuntimeProperty> getAllPriPropertyMap() {
        return allPriPropertyMap;
    }

    public Map<String, RuntimeProperty> getSelectedPriPropertyMap() {
        return selectedPriPropertyMap;
    }

    public Map<String, RuntimeProperty> getSelectedPriAssociatePropertyMap() {
        return selectedPriAssociatePropertyMap;
    }

    public List<RuntimeProperty> getSelectedPriProperties() {
        return selectedPriProperties;
    }

    public List<RuntimeProperty> getNeedToChangeTypeSelectedPriProperties() {
        return needToChangeTypeSelectedPriProperties;
    }

    public List<RuntimeProperty> getOutputProperties() {
        return outputProperties;
    }

    public List<RuntimeProperty> getOutputCalculateProperties() {
        return outputCalculateProperties;
    }

    public Map<String, RuntimeProperty> getCalculatePropertiesMap() {
        return calculatePropertiesMap;
    }

    public Set<String> getWhitePropertySet() {
        return whitePropertySet;
    }

    /**
     * Returns the design-time object passed to the constructor.
     */
    public AbstractEntity getOrinalEntity() {
        return designtimeDataObject;
    }

    public String getAssociateName() {
        return designtimeDataObject.getAssociateName();
    }

    public String getName() {
        return designtimeDataObject.getName();
    }

    public String getAlias() {
        return designtimeDataObject.getAlias();
    }

    public Map<String, Set<String>> getInvalidBaseFlexDatas() {
        return invalidBaseDataProp;
    }

    /**
     * Counts the design-time properties directly, so the number can differ from allProperties when
     * a subclass overrides getAllPropertyToConvert.
     */
    public int getColumnSize() {
        return designtimeDataObject.getProperties().size();
    }

    public boolean isUnionUnitEntity() {
        return designtimeDataObject.isUnionUnitEntity();
    }

    public List<FilterItem> getFilters() {
        return designtimeDataObject.getFilters();
    }

    //扩展信息只有Entity才有，其它实体返回null
    public <T> T getExtension(Class<T> tClass) {
        // The instanceof test also accepts subclasses of Entity.
        if(designtimeDataObject instanceof Entity){
            Entity entity = (Entity) designtimeDataObject;
            return entity.getExtension(tClass);
        }
        return null;
    }

    public QSDataSourceWriter getDataSourcePersistentWriter() {
        return dataSourcePersistentWriter;
    }

    public void setDataSourcePersistentWriter(QSDataSourceWriter dataSourcePersistentWriter) {
        this.dataSourcePersistentWriter = dataSourcePersistentWriter;
    }

    public RuntimeEntity getSourceRuntimeEntity() {
        return sourceRuntimeEntity;
    }

    public void setSourceRuntimeEntity(RuntimeEntity sourceRuntimeEntity) {
        this.sourceRuntimeEntity = sourceRuntimeEntity;
    }

    public RuntimeEntity getSubRuntimeEntity(String subEntityName, Set<String> whitePropertySet) {
        // Always returns null in this class.
        return null;
    }

    public AbstractEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(AbstractEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public Map<String, RuntimeProperty> getOutputPropertyMap() { //key为associateName
        // A new map is built on every call from outputProperties; before init, or with no output
        // fields, it is empty, and a repeated associate name keeps the later property.
        Map<String, RuntimeProperty> resultMap = new HashMap<String, RuntimeProperty>();
        if (CollectionUtils.isNotEmpty(this.outputProperties)) {
            for (RuntimeProperty runtimeProperty : this.outputProperties) {
                resultMap.put(runtimeProperty.getAssociateName(), runtimeProperty);
            }
        }
        return resultMap;
    }
}
