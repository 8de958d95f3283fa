/*
 * Prepares a data iterator over one model entity by translating a data-source request, made of
 * selected field keys and pushdown filters, into model terms before a subclass fetches rows.
 * initImpl resolves field keys to model properties through the visitor's name maps. It expands
 * calculated properties into their dependences and expands grouped properties into their group's
 * id, parent-id and display fields. Filters the source cannot apply are moved into
 * unPushDownDSFilters, and the rest become a FilterItem condition list. Subclasses receive the
 * referenced properties and conditions through innerInit, and they read the output property map
 * and leftover filters from protected fields.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.CompareType;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.FilterItem.CompareOp;
import com.dornemex.bos.qing.data.model.designtime.FilterItem.LogicOp;
import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.ValueMode;
import com.dornemex.bos.qing.data.util.ParildNameKeySelector;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.DSMetaProperty;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.bos.qing.datasource.model.filter.UnderDSDiscreteFilter.PartValue;
import com.dornemex.bos.qing.datasource.spec.AbstractDataIterator;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class AbstractEntityDirectModelDataIterator extends AbstractDataIterator {
    // 构造时传入的
    protected AbstractEntityDataSourceVisitor abstractEntityDataSourceVisitor;
    protected QingContext qingContext;
    protected AbstractSource source;
    protected AbstractEntity entity;
    protected Set<String> whitePropertySet;
    protected String ownerId;
    protected MetaInfo metaInfo;

    // 自己记录的
    protected List<Integer> interestingFieldIndexs = new ArrayList<Integer>();
    protected List<String> allFullFieldNames = new ArrayList<String>();

    // 下推成功的selectFields
    protected Set<DSFieldKey> pushDownSelectedDSFieldKeys;
    // 未下推成功，需要在内存中过滤的DSFilter
    protected Set<AbstractUnderDSFilter> unPushDownDSFilters;
    // 参考属性，所有要输出的DM属性对应的DMProperty
    protected Map<String, Property> outputDMPropertyMap;

    protected boolean hasData = true;

    public AbstractEntityDirectModelDataIterator(AbstractEntityDataSourceVisitor abstractEntityDataSourceVisitor,
            QingContext qingContext, AbstractSource source, AbstractEntity entity, Set<String> whitePropertySet,
            String ownerId, MetaInfo metaInfo) {
        super(metaInfo);

        this.abstractEntityDataSourceVisitor = abstractEntityDataSourceVisitor;
        this.qingContext = qingContext;
        this.source = source;
        this.entity = entity;
        this.whitePropertySet = whitePropertySet;
        this.ownerId = ownerId;
    }

    /**
     * The dsFilters set is modified in place: unpushable filters are removed from it. The order of
     * steps matters. References are collected first, while every filter is still present, and only
     * the filters that remain are converted to FilterItems. selectFields must not be null, because
     * it is passed to addAll when references are collected.
     */
    protected final void initImpl(Set<DSFieldKey> selectFields, Set<IPushdownFilter> dsFilters)
            throws AbstractDataSourceException, InterruptedException {
        Map<String, Property> allDMPropertyMap = abstractEntityDataSourceVisitor.getDMEntityPropertyNameMap();
        Map<String, DSMetaProperty> allDSMetaPropertyMap = abstractEntityDataSourceVisitor
                .getDSMetaEntityPropertyNameMap();

        List<Parild> parilds = entity.getParilds();
        // Keyed through ParildNameKeySelector and looked up by a property's group name when group
        // fields are added.
        Map<String, Parild> parildMap = MapUtils.collectionToMap(parilds, new ParildNameKeySelector());

        // 收集所有参考属性（即在参与计算的选择字段、过滤字段，同时还要补充上 group信息）
        Map<String, Property> referenceDMPropertyMap = new HashMap<String, Property>();
        // This runs while dsFilters still holds every filter, so fields used only by unpushable
        // filters are still counted as referenced.
        collectReferenceDMProperty(referenceDMPropertyMap, selectFields, dsFilters, allDSMetaPropertyMap,
                allDMPropertyMap);
        // Group fields are added after dependency expansion and only once. The id, parent-id and
        // display fields added here are not themselves expanded into their dependences.
        collectReferenceDMPropertyFromParild(referenceDMPropertyMap, parildMap, allDMPropertyMap);

        // 设置无法下推的过滤条件
        this.unPushDownDSFilters = collectUnPushDownDSFilters(dsFilters);
        // By this point collectUnPushDownDSFilters has removed the unpushable filters, so only
        // filters left for the source become FilterItems.
        List<FilterItem> filterItems = changeDSFilterToFilterItem(dsFilters, allDMPropertyMap);

        // 收集所有输出的DMProperty（即最终结果应该有的所有属性）
        outputDMPropertyMap = new HashMap<String, Property>();
        // Unlike the reference map, pushed-down filter fields are not added here. Only selected
        // fields and, on the next call, fields of unpushable filters form the output.
        collectOutputDMPropertyFromDSFieldKeys(outputDMPropertyMap, selectFields, allDMPropertyMap, allDSMetaPropertyMap);
        collectOutputDMPropertyFromUnPushDownDSFilter(outputDMPropertyMap, unPushDownDSFilters, allDMPropertyMap,
                allDSMetaPropertyMap);
        // The same group expansion used for references, so any output property in a group brings
        // along its group's id, parent-id and display fields.
        collectReferenceDMPropertyFromParild(outputDMPropertyMap, parildMap, allDMPropertyMap);
        // Called last, after outputDMPropertyMap and unPushDownDSFilters are set, so subclass code
        // can read both fields.
        innerInit(referenceDMPropertyMap, filterItems);
    }

    /*
     * 收集参与计算的分组信息
     */
    private static void collectReferenceDMPropertyFromParild(Map<String, Property> referenceDMPropertyMap,
            Map<String, Parild> parildMap, Map<String, Property> allDMPropertyMap) {
        // Additions go into a separate map and are merged after the loop. Putting into
        // referenceDMPropertyMap while iterating its own entry set would make the HashMap iterator
        // fail.
        Set<Entry<String, Property>> referenceDMPropertyNameSet = referenceDMPropertyMap.entrySet();
        Map<String, Property> additionReferenceDMPropertyMap = new HashMap<String, Property>(
                referenceDMPropertyNameSet.size());
        for (Entry<String, Property> referenceDMPropertyEntry : referenceDMPropertyNameSet) {
            Property referenceDMProperty = referenceDMPropertyEntry.getValue();
            String dmPropertyName = referenceDMProperty.getName();

            String groupName = referenceDMProperty.getGroup();
            if (groupName == null) {
                continue;
            }
            // Every group name on a referenced property must match a Parild, otherwise parild is
            // null here.
            Parild parild = parildMap.get(groupName);
            String idField = parild.getIdField();
            String pidField = parild.getParentIdField();
            String displayField = parild.getDefaultDisplayField();
            // Example: group G has id field "id", parent field "pid" and display field "name". If
            // only "name" is referenced, all three are added. A property in G that is none of the
            // three adds nothing. A field missing from allDMPropertyMap is stored with a null
            // value.
            if (dmPropertyName.equals(idField) || dmPropertyName.equals(pidField)
                    || dmPropertyName.equals(displayField)) {
                additionReferenceDMPropertyMap.put(idField, allDMPropertyMap.get(idField));
                additionReferenceDMPropertyMap.put(pidField, allDMPropertyMap.get(pidField));
                additionReferenceDMPropertyMap.put(displayField, allDMPropertyMap.get(displayField));
            }
        }
        if (!additionReferenceDMPropertyMap.isEmpty()) {
            referenceDMPropertyMap.putAll(additionReferenceDMPropertyMap);
        }
    }

    /*
     * 收集无法下推、需要在内存中过滤的过滤器所用到的输出Property
     */
    private static void collectOutputDMPropertyFromUnPushDownDSFilter(Map<String, Property> outputDMPropertyMap,
            Set<AbstractUnderDSFilter> unPushDownDSFilters, Map<String, Property> allDMPropertyMap,
            Map<String, DSMetaProperty> allDSMetaPropertyMap) {
        if (unPushDownDSFilters == null || unPushDownDSFilters.isEmpty()) {
            return;
        }

        Iterator<AbstractUnderDSFilter> unPushDownDSFilterIterator = unPushDownDSFilters.iterator();
        while (unPushDownDSFilterIterator.hasNext()) {
            AbstractUnderDSFilter unPushDownDSFilter = unPushDownDSFilterIterator.next();
            DSFieldKey dsFieldKey = unPushDownDSFilter.getField();
            // 从DSFieldKey获取到DSMetaProperty
            String dsDSPropertyName = dsFieldKey.getPropertyName();
            // Unlike the select-field path, there is no null check here, so every unpushable
            // filter field must exist in the meta map.
            DSMetaProperty dsMetaProperty = allDSMetaPropertyMap.get(dsDSPropertyName);

            // The meta property name is used directly as the model property name, so both sides
            // are expected to share names.
            String dmPropertyName = dsMetaProperty.getName();
            collectOutputDMPropertyFromDMProperty(outputDMPropertyMap, dmPropertyName, allDMPropertyMap);
        }
    }

    /*
     * 收集selectFields中用于输出的Property
     */
    private static Set<DSFieldKey> collectOutputDMPropertyFromDSFieldKeys(Map<String, Property> outputDMPropertyMap,
            Set<DSFieldKey> dsFieldKeys, Map<String, Property> allDMPropertyMap,
            Map<String, DSMetaProperty> allDSMetaPropertyMap) {
        Set<DSFieldKey> pushDownSelectedDSFieldKeys = new HashSet<DSFieldKey>();
        if (dsFieldKeys == null || dsFieldKeys.isEmpty()) {
            return pushDownSelectedDSFieldKeys;
        }
        Iterator<DSFieldKey> dsFieldKeyIterator = dsFieldKeys.iterator();
        while (dsFieldKeyIterator.hasNext()) {
            DSFieldKey dsFieldKey = dsFieldKeyIterator.next();
            // 从DSFieldKey获取到DSMetaProperty
            String dsDSPropertyName = dsFieldKey.getPropertyName();
            DSMetaProperty dsMetaProperty = allDSMetaPropertyMap.get(dsDSPropertyName);
            // Selected keys that have no data-source meta property are skipped instead of failing.
            if (dsMetaProperty == null) {
                continue;
            }

            String dmPropertyName = dsMetaProperty.getName();
            collectOutputDMPropertyFromDMProperty(outputDMPropertyMap, dmPropertyName, allDMPropertyMap);
        }
        return pushDownSelectedDSFieldKeys;
    }

    /*
     * 字段递归
     */
    private static void collectOutputDMPropertyFromDMProperty(Map<String, Property> outputDMPropertyMap,
            String dmPropertyName, Map<String, Property> allDMPropertyMap) {
        // The name must exist in allDMPropertyMap, because isCalculation is called on the result.
        Property dmProperty = allDMPropertyMap.get(dmPropertyName);
        outputDMPropertyMap.put(dmPropertyName, dmProperty);

        if (!dmProperty.isCalculation()) {
            return;
        }
        // 如果是需要计算的字段，那么应该把它依赖的其他字段收集进来
        Set<String> originalDMPropertyNameSet = dmProperty.getDependences();
        // Recursion follows dependency chains transitively and has no visited set, so dependences
        // are assumed acyclic. Example: c is calculated from {a, b} and b from {d}. Collecting c
        // stores c, a, b and d.
        for (String originalDMPropertyName : originalDMPropertyNameSet) {
            collectOutputDMPropertyFromDMProperty(outputDMPropertyMap, originalDMPropertyName, allDMPropertyMap);
        }
    }

    /*
     * 收集在数据源上执行过程中会被参考到的属性
     */
    private static void collectReferenceDMProperty(Map<String, Property> referenceDMPropertyMap, Set<DSFieldKey> fields,
            Set<IPushdownFilter> dsFilters, Map<String, DSMetaProperty> allDSMetaPropertyMap,
            Map<String, Property> allDMPropertyMap) throws AbstractDataSourceException {
        Set<DSFieldKey> referenceDSFieldKey = new HashSet<DSFieldKey>();
        // Filter-associated fields are added alongside the selected fields. The HashSet removes
        // any overlap before lookup.
        referenceDSFieldKey.addAll(fields);
        if (dsFilters != null && !dsFilters.isEmpty()) {
            for (IPushdownFilter underDSFilter : dsFilters) {
                referenceDSFieldKey.addAll(underDSFilter.getAssociatedFields());
            }
        }

        for (DSFieldKey fieldKey : referenceDSFieldKey) {
            // 从DSFieldKey获取到DSMetaProperty
            String dsDSPropertyName = fieldKey.getPropertyName();
            DSMetaProperty dsMetaProperty = allDSMetaPropertyMap.get(dsDSPropertyName);
            // Keys that have no meta property are ignored, as on the select-field path.
            if (dsMetaProperty == null) {
                continue;
            }

            String dmPropertyName = dsMetaProperty.getName();
            collectReferenceDMPropertyFromDMProperty(referenceDMPropertyMap, dmPropertyName, allDMPropertyMap);
        }
    }

    /*
     * 字段递归
     */
    private static void collectReferenceDMPropertyFromDMProperty(Map<String, Property> referenceDMPropertyMap,
            String dmPropertyName, Map<String, Property> allDMPropertyMap) {
        // Mirrors the output recursion but fills the reference map, with the same requirements
        // that names exist and dependences are acyclic.
        Property dmProperty = allDMPropertyMap.get(dmPropertyName);
        referenceDMPropertyMap.put(dmPropertyName, dmProperty);

        if (!dmProperty.isCalculation()) {
            return;
        }
        // 如果是需要计算的字段，那么应该把它依赖的其他字段收集进来
        Set<String> originalDMPropertyNameSet = dmProperty.getDependences();
        for (String originalDMPropertyName : originalDMPropertyNameSet) {
            collectReferenceDMPropertyFromDMProperty(referenceDMPropertyMap, originalDMPropertyName, allDMPropertyMap);
        }
    }

    /**
     * 收集无法下推给数据源过滤器，从而需要程序内存二次过滤的DSFilter
     */
    private Set<AbstractUnderDSFilter> collectUnPushDownDSFilters(Set<IPushdownFilter> dsFilters) {
        Set<AbstractUnderDSFilter> unPushDownDSFilters = new HashSet<AbstractUnderDSFilter>();
        if (dsFilters == null || dsFilters.isEmpty()) {
            return unPushDownDSFilters;
        }

        Iterator<IPushdownFilter> dsFilterIterator = dsFilters.iterator();
        while (dsFilterIterator.hasNext()) {
            // Only discrete filters can be moved out. Continuous filters and other IPushdownFilter
            // types always stay in dsFilters.
            IPushdownFilter abstractUnderDSFilter = dsFilterIterator.next();
            if (abstractUnderDSFilter instanceof UnderDSDiscreteFilter) {
                UnderDSDiscreteFilter underDSDiscreteFilter = (UnderDSDiscreteFilter) abstractUnderDSFilter;
                int fiscalYearStart = underDSDiscreteFilter.getFiscalYearStart();
                // A positive fiscal-year start moves the filter regardless of its partValue. For
                // example, 4 is moved, while 0 goes on to the partValue check.
                if (fiscalYearStart > 0) {
                    unPushDownDSFilters.add(underDSDiscreteFilter);
                    // This removes the filter through the iterator, which edits the caller's set
                    // safely during iteration.
                    dsFilterIterator.remove();
                    continue;
                }

                PartValue partValue = underDSDiscreteFilter.getPartValue();
                // A null partValue leaves the filter pushed down. Any non-null value other than
                // DATE_EXACT moves it to in-memory filtering.
                if (partValue != null) {
                    switch (partValue) {
                    case DATE_EXACT:
                        break; // 精确到天的过滤保留下推
                    default:
                        unPushDownDSFilters.add(underDSDiscreteFilter);
                        dsFilterIterator.remove();
                        break;
                    }
                }
            }
        }
        return unPushDownDSFilters;
    }

    /**
     * 转化为内存过滤器条件
     */
    private static List<FilterItem> changeDSFilterToFilterItem(Set<IPushdownFilter> dsFilters,
            Map<String, Property> dmPropertyMap) {
        List<FilterItem> newFilterItems = new ArrayList<FilterItem>();
        if (dsFilters == null || dsFilters.isEmpty()) {
            return newFilterItems;
        }
        for (IPushdownFilter dsFilter : dsFilters) {
            // Filters that are not AbstractUnderDSFilter produce no condition at all.
            if (!(dsFilter instanceof AbstractUnderDSFilter)) {
                continue;
            }

            // 收集当前属性的过滤子条件
            List<FilterItem> newSubFilterItems = new ArrayList<FilterItem>();
            // 从DSFieldKey获取到Property
            DSFieldKey dsFilterFieldKey = ((AbstractUnderDSFilter) dsFilter).getField();
            // The filter's property name is looked up in the model map directly, without going
            // through the meta map, so it must match a model property name.
            Property dmProperty = dmPropertyMap.get(dsFilterFieldKey.getPropertyName());
            String dmPropertyName = dmProperty.getName();
            if (dsFilter instanceof UnderDSDiscreteFilter) {
                UnderDSDiscreteFilter discreteFilter = (UnderDSDiscreteFilter) dsFilter;

                List<String> selectedValues = discreteFilter.getSelected();
                // 创建针对DM属性的过滤条件
                FilterItem filterItem = new FilterItem();
                filterItem.setProperty(dmPropertyName);
                filterItem.setValueMode(ValueMode.Const);
                filterItem.setCompareType(CompareType.APPOINTED);
                if (discreteFilter.isExclude()) {
                    filterItem.setCompareOp(CompareOp.NOT_IN);
                } else {
                    filterItem.setCompareOp(CompareOp.IN);
                }
                boolean hasNullValue = false;
                Set<String> selectedFilterItemValues = new HashSet<String>();
                for (String selectedValue : selectedValues) {
                    // An empty string in the selection stands for null. It is left out of the IN
                    // list and handled by a separate NULL or NOT_NULL item.
                    if ("".equals(selectedValue)) {
                        hasNullValue = true;
                        continue;
                    }
                    selectedFilterItemValues.add(selectedValue);
                }
                // Values are stored as JSON from a HashSet, so duplicates collapse and the element
                // order is not fixed. If only "" was selected, the encoded set is empty.
                filterItem.setValue(JsonUtil.encodeToString(selectedFilterItemValues));
                newSubFilterItems.add(filterItem);

                // 如果要包含空值，那么它俩的逻辑就是需要用等于和不等于 以“或”和“与”配起来，所以针对空值再构造一个控制条件
                if (hasNullValue) {
                    FilterItem nullValueFilterItem = new FilterItem();
                    nullValueFilterItem.setProperty(dmPropertyName);
                    nullValueFilterItem.setCompareType(CompareType.APPOINTED);
                    nullValueFilterItem.setValueMode(ValueMode.Const);
                    if (discreteFilter.isExclude()) {
                        filterItem.setLogicOp(LogicOp.AND);
                        nullValueFilterItem.setCompareOp(CompareOp.NOT_NULL);
                    } else {
                        filterItem.setLogicOp(LogicOp.OR);
                        nullValueFilterItem.setCompareOp(CompareOp.NULL);
                    }
                    newSubFilterItems.add(nullValueFilterItem);
                }
            } else if (dsFilter instanceof UnderDSContinuousFilter) {
                UnderDSContinuousFilter continuousFilter = (UnderDSContinuousFilter) dsFilter;
                List<FilterItem> newSubFilterItems2 = new ArrayList<FilterItem>();
                Object ceiling = continuousFilter.getCeiling();
                if (ceiling != null) {
                    String value = null;
                    // Calendar bounds are stored as epoch milliseconds in a string, and other
                    // bounds by toString.
                    if (ceiling instanceof Calendar) {
                        Calendar calendar = (Calendar) ceiling;
                        value = calendar.getTimeInMillis() + "";
                    } else {
                        value = ceiling.toString();
                    }
                    FilterItem filterItem = new FilterItem();
                    filterItem.setProperty(dmPropertyName);
                    filterItem.setCompareType(CompareType.APPOINTED);
                    filterItem.setValueMode(ValueMode.Const);
                    // The ceiling is inclusive, so p <= ceiling.
                    filterItem.setCompareOp(CompareOp.LESS_EQUAL);
                    filterItem.setValue(value);
                    newSubFilterItems2.add(filterItem);
                }
                Object floor = continuousFilter.getFloor();
                if (floor != null) {
                    String value = null;
                    if (floor instanceof Calendar) {
                        Calendar calendar = (Calendar) floor;
                        value = calendar.getTimeInMillis() + "";
                    } else {
                        value = floor.toString();
                    }
                    FilterItem filterItem = new FilterItem();
                    filterItem.setProperty(dmPropertyName);
                    filterItem.setCompareType(CompareType.APPOINTED);
                    filterItem.setValueMode(ValueMode.Const);
                    filterItem.setCompareOp(CompareOp.GREATER_EQUAL);
                    filterItem.setValue(value);
                    // When a ceiling item exists, it gets AND so the two bounds read "p <= ceiling
                    // AND p >= floor". A floor alone is added without a logic op.
                    if (!newSubFilterItems2.isEmpty()) {
                        FilterItem lastFilterItem = newSubFilterItems2.get(newSubFilterItems2.size() - 1);
                        lastFilterItem.setLogicOp(LogicOp.AND);
                    }
                    newSubFilterItems2.add(filterItem);
                }
                
                List<FilterItem> newSubFilterItems3 = new ArrayList<FilterItem>();
                // This part is only filled when the filter includes nulls. Otherwise it stays an
                // empty list.
                if (continuousFilter.isContainNull()) {
                    FilterItem filterItem = new FilterItem();
                    filterItem.setProperty(dmPropertyName);
                    filterItem.setCompareType(CompareType.APPOINTED);
                    filterItem.setValueMode(ValueMode.Const);
                    filterItem.setCompareOp(CompareOp.NULL);
                    newSubFilterItems3.add(filterItem);
                }
                
                // 上下限条件与空值条件之间以“或”连接
                newSubFilterItems = FilterItem.appendFilterItem(newSubFilterItems2, newSubFilterItems3, LogicOp.OR);
            }
            // 每个字段的过滤条件视为一个括号，字段间的过滤条件用 && 连接起来，
            // 即 (属性1的条件)&&(属性2的条件)&&(属性3的条件)
            newFilterItems = FilterItem.appendFilterItem(newFilterItems, newSubFilterItems, LogicOp.AND);
        }
        return newFilterItems;
    }

    /**
     * Subclass hook. It receives every referenced model property, including dependences and group
     * fields, and the conditions for the filters left to push down.
     */
    protected abstract void innerInit(Map<String, Property> referenceDMPropertyMap, List<FilterItem> filterItems)
            throws AbstractDataSourceException, InterruptedException;

}
