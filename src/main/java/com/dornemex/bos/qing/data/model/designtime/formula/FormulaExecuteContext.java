/*
 * Evaluates formula references against a single data row. The caller sets three name-to-property
 * maps and binds the row before evaluation, and getValue reads those fields, so they must all be
 * set first. A reference to a calculated field whose value is missing from the row is computed by
 * running that field's own expression with this same context. The result is converted to the
 * field's output type and written back into the row, so later references to it reuse the stored
 * value.
 */
package com.dornemex.bos.qing.data.model.designtime.formula;

import com.dornemex.bos.qing.common.grammar.AbstractExecuteContext;
import com.dornemex.bos.qing.common.grammar.exception.ExecuteException;
import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.grammar.expr.RefExpr;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.util.AbstractConverter;
import com.dornemex.bos.qing.data.util.OutputDataTypeUtils;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.util.Map;

public class FormulaExecuteContext extends AbstractExecuteContext {

	private Map<String, RuntimeProperty> _calculatePropertiesMap;
	private Map<String, RuntimeProperty> _priPropertiesMap;
	private Map<String, RuntimeProperty> _allPropertiesMap;

	/**
	 * The bound row. getValue both reads from it and writes calculated results into it, so binding
	 * a new row discards nothing except the reference to the old one.
	 */
	private Map<String, Object> _rowData;

	public void setCalculatePropertiesMap(Map<String, RuntimeProperty> calculatePropertiesMap) {
		_calculatePropertiesMap = calculatePropertiesMap;
	}

	public void setPriPropertiesMap(Map<String, RuntimeProperty> priPropertiesMap) {
		_priPropertiesMap = priPropertiesMap;
	}

	public Map<String, RuntimeProperty> getAllPropertiesMap() {
		return _allPropertiesMap;
	}

	public void setAllPropertiesMap(Map<String, RuntimeProperty> allPropertiesMap) {
		this._allPropertiesMap = allPropertiesMap;
	}

	public void bindData(Map<String, Object> rowData) {
		_rowData = rowData;
	}

	@Override
	public Object getValue(IExpr expr) throws ExecuteException {
		if (expr instanceof RefExpr) {
			String fieldName = ((RefExpr) expr).getName();
			RuntimeProperty property = getRuntimeProperty(fieldName);
			if (property == null) {
				// A name that none of the three maps knows raises ExecuteException, carrying the
				// offending expression.
				throw new ExecuteException(11, expr);
			}
			Object value = _rowData.get(fieldName);
			// Only a missing value for a calculated field triggers evaluation. A plain field that
			// is absent from the row is passed on as null.
			if (value == null && property.isCalculation()) {
				if (property.isValidCalculation()) {
					IExpr refExpr = property.getExpr();
					// Evaluation recurses through this context, so nested calculated references
					// are resolved and cached in the row in turn.
					value = refExpr.execute(this);
					DataType inputdataType = property.getInputDataType();
					DataType outputDataType = property.getOutputDataType();
					value = AbstractConverter.convert(inputdataType, outputDataType, value);
				}
				// The result is stored even when it is null or the calculation is not valid.
				// Because of this, the expression is not evaluated again for this row.
				_rowData.put(property.getName(), value);
			}
			// Every returned value, whether read from the row or just computed, passes through the
			// output-type handling.
			return OutputDataTypeUtils.handle(property.getOutputDataType(), value);
		} else {
			// 暂未支持
			throw new RuntimeException("Unsupported");
		}
	}

	/**
	 * Lookup order is calculated properties, then the second map, then all properties, and the
	 * first hit wins. Example: a name present in both the calculated map and the all-properties
	 * map resolves to the calculated entry.
	 */
	private RuntimeProperty getRuntimeProperty(String fieldName) {
		RuntimeProperty property = _calculatePropertiesMap.get(fieldName);
		if (property == null) {
			property = _priPropertiesMap.get(fieldName);

		}
		if (null == property) {
			property = _allPropertiesMap.get(fieldName);
		}
		return property;
	}

}
