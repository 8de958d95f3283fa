/*
 * Specialises the primary value handler delegate so that, for string data, the database filter
 * value carries SQL LIKE wildcards chosen by the compare operator. The constructor lets the parent
 * set up first, then puts an inner STRING handler in the inherited map, and that handler reads the
 * enclosing instance's operator.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.valueconvert;

import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.bos.qing.datasource.meta.DataType;

/**
 * 按比较运算符为字符串过滤值添加 LIKE 通配符
 *
 */
public class ComparePrimaryDataValueHandlerDelegate extends PrimaryDataValueHandlerDelegate {
	private FilterItem.CompareOp op;
	public ComparePrimaryDataValueHandlerDelegate(DataType dataType, FilterItem.CompareOp op) {
		super(dataType);
		this.op = op;
		initComparePrimaryDataValueHandlerMap();
	}
	
	/**
	 * Called from the constructor after super(dataType) returns, so this STRING entry is the one
	 * left in the inherited map.
	 */
	protected final void initComparePrimaryDataValueHandlerMap(){
		valueHandlerMap.put(DataType.STRING, new CompareStringValueHandler());
	}

    public class CompareStringValueHandler extends StringValueHandler {

        /**
         * Example: with START_WITH, abc becomes abc%, and with INCLUDE or NOT_INCLUDE it becomes
         * %abc%. A null operator or any other operator returns the text unchanged, and null input
         * stays null.
         */
        @Override
        public Object toDbFilterValue(Object runtimValue) {
            if (null == runtimValue) {
                return null;
            }
            String strValue = String.valueOf(runtimValue);
            if (op != null) {
                switch (op) {
                case START_WITH:
                    strValue = strValue + "%";
                    break;
                case END_WITH:
                    strValue = "%" + strValue;
                    break;
                case INCLUDE:
                case NOT_INCLUDE:
                    strValue = "%" + strValue + "%";
                    break;
                default:
                    break;
                }
            }

            return strValue;
        }
    }
}
