/*
 * Scans the rows of one field, taken from a subclass-supplied iterator, to collect distinct
 * values, the date range and the numeric range. Each scan calls iterator() afresh, initialises it
 * with only the requested field, and closes it in a finally block. getDateScope accepts Calendar,
 * Date or Long values and tracks the earliest and latest. getNumberScope works only for INT and
 * NUMBER fields, converts each value to BigDecimal, and checks for interruption on every row. The
 * constructor captures the current ServerRequestInvokeContext, which those per-row checks use.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;
import com.dornemex.bos.qing.datasource.spec.IDistinctValueCollecter;
import com.dornemex.bos.qing.util.CloseUtil;

import java.io.Closeable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提供在数据模型之上做collect维度值和date scope的公用办法。
 */
public abstract class AbstractEntityDirectModelDataSourceVisitor extends AbstractEntityDataSourceVisitor{
	protected AbstractSource source;
	protected String ownerId;
	/**
	 * Property names passed in by the caller and stored for subclasses; this class does not read
	 * it.
	 */
	protected Set<String> whitePropertySet;
	protected QingContext qingContext;
	protected ServerRequestInvokeContext serverRequestInvokeContext;
	
	public AbstractEntityDirectModelDataSourceVisitor(QingContext qingContext, AbstractSource source,
			AbstractEntity entity, DSMetaEntity dsMetaEntity, Set<String> whitePropertySet, String ownerId) {
		super(entity, dsMetaEntity);
		this.qingContext = qingContext;
		// Taken from the constructing thread at construction time; getNumberScope passes it to the
		// interrupt check on every row.
		this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
		this.source = source;
		this.whitePropertySet = whitePropertySet;
		this.ownerId = ownerId;
	}

	@Override
	public abstract IDataIterator iterator() throws AbstractDataSourceException;
	
	@Override
	public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
			List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
		// Delegates to the inherited scanning helper with a freshly created iterator, passing the
		// field lists and pushdown filters unchanged.
		collectDistinctValueWithIterator(iterator(), valueCollecter, fields, exsitField, filters);
	}
	//遍历指定字段的所有数据获取date scope
	@Override
	public final Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		// Both stay null until a convertible value is seen, so a field with no Calendar, Date or
		// Long values yields {null, null}.
		Calendar maxCalendar = null;
		Calendar minCalendar = null;
		String fieldName = field.getPropertyName();
		int fieldNameIndex = super.metaInfo.getFieldNameIndex(fieldName);
		// A field unknown to the metadata skips the scan and also returns {null, null}.
		if(fieldNameIndex >= 0) {
			Set<DSFieldKey> selectedDSFieldKey = new HashSet<DSFieldKey>();
			selectedDSFieldKey.add(field);
			IDataIterator dataIterator = this.iterator();
			try {
				// Initialised with only the requested field, and null for the other two arguments,
				// before any row is read.
				dataIterator.init(selectedDSFieldKey, null, null);
				while(dataIterator.hasNextRow()) {
					Map<String, Object> oneRowData = dataIterator.nextRow();
					Object value = oneRowData.get(field.toFullName());
					Calendar calendarValue = null;
					// Only Calendar, Date and Long (epoch milliseconds) are recognised; any other
					// value, including null, leaves calendarValue null. Example: rows Date(1000
					// ms), Long 500 and a String give min 500 ms and max 1000 ms.
					if(value instanceof Calendar){
						calendarValue = (Calendar) value;
					}else if(value instanceof Date){
						Date date = (Date) value;
						calendarValue = Calendar.getInstance();
						calendarValue.setTimeInMillis(date.getTime());
					}else if(value instanceof Long){
						Long longValue = (Long) value;
						calendarValue = Calendar.getInstance();
						calendarValue.setTimeInMillis(longValue);
					}
					// A null max is replaced by whatever this row produced, but a later null value
					// never displaces an existing max; the min below follows the same rule.
					if(maxCalendar == null){
						maxCalendar = calendarValue;
					}else if(calendarValue != null && calendarValue.compareTo(maxCalendar) > 0){
						maxCalendar = calendarValue;
					}
					
					if(minCalendar == null){
						minCalendar = calendarValue;
					}else if(calendarValue != null && calendarValue.compareTo(minCalendar) < 0){
						minCalendar = calendarValue;
					}
				}
			} finally {
				// Closed in finally so the iterator is released even when reading a row throws.
				CloseUtil.close(dataIterator);
			}
		}
		// The array order is min first, then max.
		return new Calendar[]{minCalendar, maxCalendar};
	}
	
		/**
		 * 先拿到field对应的类型，看下field类型是不是number或者int，如果是再进行计算
		 */
		@Override
		public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException,
				InterruptedException {
			//没有数据时直接返回
			if(!hasData()){
				// Returns null rather than an array when the visitor has no data.
				return null;
			}
			/***************************
			 * 只取单独的字段为了取到最大值和最小值
			 ****************************/
			String fieldName = field.getPropertyName();
			int fieldNameIndex = super.metaInfo.getFieldNameIndex(fieldName);
			// The field's data type decides whether any scan runs; types other than INT and NUMBER
			// fall through to return null.
			DataType dataType = super.metaInfo.getFieldDataType(fieldNameIndex);
			/******************
			 * 仅INT和NUMBER类型计算数值范围
			 ********************/
			if(dataType != null
					&& (DataType.INT == dataType || DataType.NUMBER == dataType)){
				BigDecimal minValue = null;
				BigDecimal maxValue = null;
				IDataIterator iterator = this.iterator();
				try {
					HashSet<DSFieldKey> keys = new HashSet<DSFieldKey>();
					keys.add(field);
					iterator.init(keys, null, null);
						while(iterator.hasNextRow()){
							// Checked before each row so a long scan can be stopped for the owning
							// request.
							ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
							Map<String, ?> row = iterator.nextRow();
							Object value = row.get(field.toFullName());
							if(value == null){
								continue;
							}
							BigDecimal comparingValue = null;
							if (value instanceof BigDecimal) {
								comparingValue = (BigDecimal)value;
							} else {
								// Other values are parsed from their string form, so Integer 3
								// becomes 3 and Double 1.5 becomes 1.5; a non-numeric string makes
								// the BigDecimal constructor throw NumberFormatException.
								comparingValue = new BigDecimal(String.valueOf(value));
							}
							/**
							 * 取最大值和最小值
							 */
							if(minValue == null){
								minValue = comparingValue;
							}else{
								// Example: values 3, null, 1.5 and 7 give min 1.5 and max 7, with
								// the null row skipped.
								minValue = minValue.min(comparingValue);
							}
							if(maxValue == null){
								maxValue = comparingValue;
							}else{
								maxValue = maxValue.max(comparingValue);
							}
						}
				}finally{
					CloseUtil.close(iterator);
				}
				// Both stay null only when there were no rows or every value was null, and then
				// null is returned instead of {null, null}.
				if(minValue == null && maxValue == null){
					return null;
				}
				return new BigDecimal[]{minValue, maxValue};
			}
			
			return null;
		}
}
