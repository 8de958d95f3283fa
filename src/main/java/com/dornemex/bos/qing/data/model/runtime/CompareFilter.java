/*
 * Runtime filter that tests one field against a configured value, either in memory row by row or
 * as expression text when it cannot be pushed down. init copies the design-time FilterItem and
 * picks a comparator supplier from the operator. bindRuntimeInfo then resolves the
 * RuntimeProperty, chooses the raw or output data type, and converts the compared value through
 * that supplier, so init must run first. The comparator is built on the first row evaluation and
 * reused afterwards. isUnPushdownableFilter decides which of the two collect methods keeps this
 * filter.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.daterange.RelativeDateRange;
import com.dornemex.bos.qing.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.CompareType;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.designtime.FilterItem.CompareOp;
import com.dornemex.bos.qing.data.model.designtime.SourceType;
import com.dornemex.bos.qing.data.model.designtime.ValueMode;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource.DBType;
import com.dornemex.bos.qing.data.model.runtime.compare.ComparatorRuntimeApiSupplierFactory;
import com.dornemex.bos.qing.data.model.runtime.compare.IComapratorRuntimeApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.AbstractComparatorRuntimeApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.valueconvert.ComparePrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.model.runtime.compare.valueconvert.KylinDataValueHandlerDelegate;
import com.dornemex.bos.qing.data.util.OutputDataTypeUtils;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.util.LogUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompareFilter implements IRuntimeFilter {

    private String _fieldName;

    private CompareOp _op;

    /**
     * Design-time value as text; for the relative-date operator getComparedValue returns the range
     * field instead.
     */
    private String _comparedValue;

    private RelativeDateRange _relativeDateRange;
    private ValueMode _valueMode;

    /**
     * Set only by check; stays false when check is never called.
     */
    private boolean _isInvalid;

    private AbstractSource _source;

    protected RuntimeEntity _runtimeEntity;

    protected String _associateName;
    protected DataType _dataType;
    protected DataType _rawDataType;

    /**
     * Value converted during bindRuntimeInfo; null when the filter is invalid or conversion
     * failed.
     */
    protected Object _runtimeComparedValue;

    private RuntimeProperty _runtimeProperty;
    
    private AbstractComparatorRuntimeApiSupplier _comparatorRuntimeApiSupplier;
    private QingContext _qingContext;

    private CompareType _compareType;

    /**
     * Built on first use by getComparator and then cached.
     */
    private IComparator _comparator;

    /**
     * Must run before bindRuntimeInfo, because it sets the supplier that bindRuntimeInfo uses for
     * value conversion and hands that supplier a reference to this filter.
     */
    public final void init(FilterItem filterItem)
    {
        this._fieldName = filterItem.getProprety();
        this._op = filterItem.getCompareOp();
        this._comparedValue = filterItem.getValue();
        _compareType = filterItem.getCompareType();
        this._relativeDateRange = filterItem.getRelativeDateRange();
        this._valueMode = filterItem.getValueMode();
        // The cast requires the factory to return an AbstractComparatorRuntimeApiSupplier for the
        // given operator; any other type throws ClassCastException here.
        _comparatorRuntimeApiSupplier = (AbstractComparatorRuntimeApiSupplier) ComparatorRuntimeApiSupplierFactory.select(_op);
        _comparatorRuntimeApiSupplier.setCompareFilter(this);
    }

    protected IComapratorRuntimeApiSupplier getComparatorRuntimeApiSupplier() {
        return _comparatorRuntimeApiSupplier;
    }

    @Override
    public void bindRuntimeInfo(QingContext qingContext, RuntimeEntity runtimeEntity, Map<String, RuntimeProperty> allProperties)
    {
        _qingContext = qingContext;
        this._runtimeEntity = runtimeEntity;
        this._runtimeProperty = allProperties.get(getFieldName());
        this._dataType = isCompareWithRawType() ? _runtimeProperty.getInputDataType() : _runtimeProperty.getOutputDataType();
        this._associateName = _runtimeProperty.getAssociateName();
        this._runtimeComparedValue = getComparedValueObject();
        this._rawDataType = _runtimeProperty.getInputDataType();
    }

    /**
     * Raw comparison is chosen whenever input and output types are equal; otherwise only
     * CompareType.RAW selects it. Example: input STRING and output DATE with a non-RAW compare
     * type give false, so comparison uses the output type.
     */
    protected boolean isCompareWithRawType()
    {
        if(this._runtimeProperty.getInputDataType().equals(_runtimeProperty.getOutputDataType())) {
            return true;
        }
        return CompareType.RAW == _compareType;
    }

    public Object getRuntimeComparedValue()
    {
        return _runtimeComparedValue;
    }

    public final QingContext getQingContext() {
        return _qingContext;
    }

    public ValueMode getValueMode()
    {
        return _valueMode;
    }

    @Override
    public void collectProperties(List<RuntimeProperty> properties)
    {
        // For calculated fields the dependency properties are added ahead of the field itself, so
        // the collected list also carries the calculation's inputs.
        if(isCalculationalFilter() && _runtimeProperty.getDependences() != null) {
            properties.addAll(_runtimeProperty.getDependences());
        }
        properties.add(_runtimeProperty);
    }

    public String getFilterName()
    {
        return getAssociateName();
    }

    public final String getFieldName()
    {
        return _fieldName;
    }

    public String getTableName()
    {
        return _runtimeEntity.getAssociateName();
    }

    public final void setFieldName(String fieldName)
    {
        _fieldName = fieldName;
    }

    public final String getAssociateName()
    {
        return _associateName;
    }

    public final CompareOp getCompareOp()
    {
        return _op;
    }

    public final void setCompareOp(CompareOp op)
    {
        _op = op;
    }

    /**
     * Returns the RelativeDateRange object for the relative-date operator and the string
     * otherwise, so callers must handle both types.
     */
    public final Object getComparedValue()
    {
        if (_op == CompareOp.RELATIVE_DATE_RANGE)
        {
            return _relativeDateRange;
        }
        return _comparedValue;
    }

    public RuntimeProperty getRuntimeProperty()
    {
        return _runtimeProperty;
    }

    public final RuntimeEntity getRuntimeEntity()
    {
        return _runtimeEntity;
    }

    public final void setComparedValue(String value)
    {
        this._comparedValue = value;
    }

    public final DataType getDataType()
    {
        return _dataType;
    }

    public final DataType getRawDataType()
    {
        return _rawDataType;
    }

    /**
     * With an empty set every filter becomes invalid. To make getComparedValueObject skip
     * conversion, call this before bindRuntimeInfo.
     */
    @Override
    public void check(Set<String> fields)
    {
        _isInvalid = !fields.contains(_fieldName);
    }

    @Override
    public boolean isInvalid()
    {
        return _isInvalid;
    }

    /**
     * Pushdown and non-pushdown collection use the same test with opposite sense, so each filter
     * lands in exactly one of the two lists.
     */
    @Override
    public void collectPushDownFilter(List<IRuntimeFilter> pushDownFilters)
    {
        if(!isUnPushdownableFilter()) {
            pushDownFilters.add(this);
        }
    }

    /**
     * Only STRING-typed filters offer the empty-string filters; in this class the
     * empty-or-not-exist variant is never supported.
     */
    public boolean supportEmptyStrFilter()
    {
        return _dataType == DataType.STRING;
    }
    
    public boolean supportEmptyOrNotExistFilter()
    {
        return false;
    }
    
    /**
     * These three helpers build a SimpleEntityFilter on the associate name, using "=", "!=" or the
     * textual operator "empty or not exist", always with an empty-string operand.
     */
    public IEntityFilter getEmptyStrFilter()
    {
        return new SimpleEntityFilter(getFilterName(), "=", "");
    }
    
    public IEntityFilter getNotEmptyStrFilter()
    {
        return new SimpleEntityFilter(getFilterName(), "!=", "");
    }
    
    public IEntityFilter getEmptyOrNotExistFilter()
    {
        return new SimpleEntityFilter(getFilterName(), "empty or not exist", "");
    }
    
    @Override
    public void collectUnPushdownableFilter(List<IRuntimeFilter> filtersCollected)
    {
        if(isUnPushdownableFilter()) {
            filtersCollected.add(this);
        }
    }

    @Override
    public boolean isCalculationalFilter()
    {
        return _runtimeProperty.isCalculation();
    }

    /**
     * The filter stays in memory if it is calculated, or uses an operator other than NULL/NOT_NULL
     * while comparing by output type, or its property is invalid for union, or the property is not
     * selected. Example: GREATER on a field compared by output type is kept in memory, whereas
     * NOT_NULL on the same field passes this type test.
     */
    @Override
    public boolean isUnPushdownableFilter()
    {
        return isCalculationalFilter() || (_op != CompareOp.NOT_NULL && _op != CompareOp.NULL && !isCompareWithRawType())
                || _runtimeProperty.isInvalid4Union()
                || !_runtimeProperty.isSelectProperty();
    }

    /**
     * Converts the configured value through the supplier's value handler. An
     * IllegalArgumentException from the handler is logged with the data type and becomes null
     * rather than propagating.
     */
    private Object getComparedValueObject()
    {
        if(isInvalid()) {
            return null;
        }
        try {
            return _comparatorRuntimeApiSupplier.getValueHandler().toRuntimeValue(getComparedValue());
        } catch (IllegalArgumentException e) {
            LogUtil.warn("convert runtime value error,dataType:" + _dataType.name());
            return null;
        }
    }

    public CompareType getCompareType() {
        return _compareType;
    }

    public RelativeDateRange getRelativeDateRange() {
        return _relativeDateRange;
    }

    /**
     * The comparator receives the value computed by bindRuntimeInfo on its first call; later calls
     * reuse it unchanged.
     */
    private IComparator getComparator()
    {
        if(_comparator == null) {
            _comparator = _comparatorRuntimeApiSupplier.getComparator();
            // If the property has an enum map and the runtime value is one of its keys, the mapped
            // value is compared instead. Example: with map {"1":"Yes"} and value "1", rows are
            // compared against "Yes"; with no match the runtime value is used as is.
            if(getEnumValue(_runtimeComparedValue) != null) {
                _comparator.setCompareValue(getEnumValue(_runtimeComparedValue));
            } else {
                _comparator.setCompareValue(_runtimeComparedValue);
            }
        }
        return _comparator;
    }

    /**
     * Returns null when the property has no enum map or the key is absent.
     */
    private Object getEnumValue(Object enumKey) {
        Object enumValue = null;
        Map<String,String> enumMap = _runtimeProperty.getEnumValue();
        if(null != enumMap) {
            enumValue = enumMap.get(enumKey);
        }

        return enumValue;
    }

    /**
     * Example: delimiters "[" and "]", table T and column C give "[T].[C]".
     */
    public String getFieldFullName(String leftDelimiter,String rightDelimiter)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(leftDelimiter).append(getTableName()).append(rightDelimiter).append(".").append(leftDelimiter).append(getAssociateName()).append(rightDelimiter);
        return sb.toString();
    }
    
    public boolean needConvertFilterValueToString()
    {
        return false;
    }
    
    /**
     * A KYLIN database source gets the Kylin handler, which also receives the design-time
     * property. Any other source, or a missing runtime entity, gets the generic compare handler.
     */
    public PrimaryDataValueHandlerDelegate getPrimaryDataValueHandler()
    {
       RuntimeEntity runtimeEntity =  this.getRuntimeEntity();
       if(runtimeEntity!=null){
           AbstractSource source =  runtimeEntity.getSource();
           if(source instanceof DBSource){
               DBType dbType = ((DBSource)source).getDbType();
               if(DBType.KYLIN == dbType){
                   return new KylinDataValueHandlerDelegate(_dataType,_op,_runtimeProperty.getProperty());
               }
           }
       }
       
       return new ComparePrimaryDataValueHandlerDelegate(_dataType,_op);
    }
    
    /**
     * In raw mode the primary value is converted to _dataType before comparing; otherwise the
     * primary value goes to the comparator unconverted.
     */
    @Override
    public boolean innerExcuteFilterWtihRawValue(Map<String, Object> primaryRowData)
    {
        if(isCompareWithRawType()) {
            Object otherValue = primaryRowData.get(getFieldName());
            Object comparaValue = OutputDataTypeUtils.handle(_dataType, otherValue);
            return getComparator().excute(comparaValue);
        } else {
            Object otherValue = primaryRowData.get(getFieldName());
            return getComparator().excute(otherValue);
        }
    }

    /**
     * Reads the field from the primary row for raw comparison and from the output row otherwise,
     * then converts it to the filter's data type before comparing.
     */
    @Override
    public final boolean innerExcuteFilter(Map<String, Object> primaryRowData, Map<String, Object> outputRowData)
    {
        Object otherValue = null;
        if(isCompareWithRawType()) {
            otherValue = primaryRowData.get(getFieldName());
        } else {
            otherValue = outputRowData.get(getFieldName());
        }
        Object comparaValue = OutputDataTypeUtils.handle(_dataType, otherValue);
        return getComparator().excute(comparaValue);
    }

    public void setSource(AbstractSource source) 
    {
        this._source = source;
    }
    
    public AbstractSource getSource()
    {
        return this._source;
    }
    
    /**
     * Returns the database type only when a source is set and its type is DB; otherwise null.
     */
    public DBType getDbType()
    {
        if(null == _source)
        {
            return null;
        }

        if(_source.getType() == SourceType.DB)
        {
            return ((DBSource)_source).getDbType();
        }

        return null;
    }

    public void setRelativeDateRange(RelativeDateRange relativeDateRange) {
        _relativeDateRange = relativeDateRange;
    }

    @Override
    public String getUnpushdownFilterExpress()
    {
        // The property alias, not the field name, becomes the column text of the expression.
        return formatSqlExpressFromObject(_dataType, this._runtimeProperty.getAlias() , this._op, this.getComparedValue());
    }

    /**
     * Builds "alias operator value" text. Values are appended through toString and are quoted only
     * inside LIKE patterns. Example: INCLUDE with abc gives "alias LIKE '%abc%'".
     */
    private String formatSqlExpressFromObject(DataType propertyType, String propertyName, CompareOp opt, Object propertyValue)
    {
        StringBuilder formatSql = new StringBuilder();
        formatSql.append(propertyName).append(" ");
        Timestamp relativeStartDate = null;
        Timestamp relativeEndDate = null;
        // Date values are normalised first: a relative range becomes start and end timestamps, and
        // a plain value that parses as epoch milliseconds becomes a Timestamp. Anything that does
        // not parse is left unchanged.
        if ((propertyType == DataType.DATE || propertyType == DataType.DATETIME) && propertyValue != null) {
            if(propertyValue instanceof RelativeDateRange) {
                RelativeDateRange relativeDateRange = (RelativeDateRange) propertyValue;
                RuntimeRelativeDateRange runtimeRelativeDateRange = new RuntimeRelativeDateRange(relativeDateRange);
                runtimeRelativeDateRange.parseRange();
                relativeStartDate = new  Timestamp(runtimeRelativeDateRange.getDateStart());
                relativeEndDate = new  Timestamp(runtimeRelativeDateRange.getDateEnd());
            } else {
                try {
                    propertyValue = new Timestamp( Long.parseLong( propertyValue.toString()) );
                } catch (NumberFormatException e) {
                    // not a single timestamp value (e.g. a value list), keep it as given
                }
            }
        }

        switch (opt)
        {
            case EQUAL:
                formatSql.append("= ").append(propertyValue);
                break;
            case VARIABALE_MATCH :
                formatSql.append("= ").append(propertyValue);
                break;
            case CUSTOM_VARIABALE_MATCH :
                formatSql.append("= ").append(propertyValue);
                break;                
            case NOT_EQUAL:
                formatSql.append("<> ").append(propertyValue);
                break;
            case GREATER:
                formatSql.append("> ").append(propertyValue);
                break;
            case GREATER_EQUAL:
                formatSql.append(">= ").append(propertyValue);
                break;
            case LESS:
                formatSql.append("< ").append(propertyValue);
                break;
            case LESS_EQUAL:
                formatSql.append("<= ").append(propertyValue);
                break;
            case INCLUDE:
                formatSql.append("LIKE '%").append(propertyValue).append("%'");
                break;
            case NOT_INCLUDE:
                formatSql.append("NOT LIKE '%").append(propertyValue).append("%'");
                break;
            case START_WITH:
                formatSql.append("LIKE '").append(propertyValue).append("%'");
                break;
            case END_WITH:
                formatSql.append("LIKE '%").append(propertyValue).append("'");
                break;
            case NULL:
                formatSql.append(" IS NULL ");
                break;
            case NOT_NULL:
                formatSql.append(" IS NOT NULL ");
                break;
            case IN:
                formatSql.append("IN ").append(propertyValue);
                break;
            case NOT_IN:
                formatSql.append("NOT IN ").append(propertyValue);
                break;
            case RELATIVE_DATE_RANGE:
                // Half-open interval, start inclusive and end exclusive, matching
                // RelativeDateRangeComparator.
                formatSql.append(">= ").append(relativeStartDate).append(" AND ").append(propertyName).append(" < ").append(relativeEndDate);
                break;
            // Operators without a case fall back to the enum constant's name followed by the
            // value.
            default:
                formatSql.append(opt).append(" ").append(propertyValue);
                break;
        }

        return formatSql.toString();
    }
}
