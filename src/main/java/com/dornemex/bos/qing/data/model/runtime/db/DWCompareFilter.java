/*
 * Extends the DB compare filter so the field name can be redirected through a refFieldName
 * extension property. It can also render the filter as a literal expression with values inlined
 * rather than bound. formatSqlExpressFromObject builds that expression from the data type,
 * associate name, operator and compared value.
 */
package com.dornemex.bos.qing.data.model.runtime.db;

import com.dornemex.bos.qing.common.daterange.RelativeDateRange;
import com.dornemex.bos.qing.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.datasource.meta.DataType;

import java.sql.Timestamp;
import java.util.Map;

public class DWCompareFilter extends DBCompareFilter {

	/**
	 * Uses the associate name directly rather than getFieldFullName, so refFieldName does not
	 * apply here.
	 */
	@Override
	public String getUnpushdownFilterExpress() {
		return formatSqlExpressFromObject(_dataType, getRuntimeProperty()
				.getAssociateName(), getCompareOp(), getComparedValue());
	}
    /**
     * Falls back to the associate name when there is no property, no extension map or no
     * refFieldName entry.
     */
    @Override
    public String getFieldFullName(String leftDelimiter, String rightDelimiter) {
        if(getRuntimeProperty().getProperty() != null){
            Map<String, Object> extensionPropsMap = getRuntimeProperty().getProperty().getExtensionProps();
            if(extensionPropsMap != null && extensionPropsMap.get("refFieldName") != null){
                return extensionPropsMap.get("refFieldName").toString();
            }else{
                return getAssociateName();
            }
        } else {
            return getAssociateName();
        }
    }

    
	private String formatSqlExpressFromObject(DataType propertyType,
			String propertyName, FilterItem.CompareOp opt, Object propertyValue) {
		final StringBuilder formatSql = new StringBuilder();
		formatSql.append(propertyName).append(" ");
		Timestamp relativeStartDate = null;
		Timestamp relativeEndDate = null;
		// Date values become Timestamps before formatting. A relative range yields start and end
		// bounds, and any other value is read as epoch milliseconds, so text that is not a long
		// throws NumberFormatException.
		if (propertyType == DataType.DATE || propertyType == DataType.DATETIME) {
			if (propertyValue != null) {

				if (propertyValue instanceof RelativeDateRange) {
					RelativeDateRange relativeDateRange = (RelativeDateRange) propertyValue;
					RuntimeRelativeDateRange runtimeRelativeDateRange = new RuntimeRelativeDateRange(
							relativeDateRange);
					runtimeRelativeDateRange.parseRange();
					relativeStartDate = new Timestamp(
							runtimeRelativeDateRange.getDateStart());
					relativeEndDate = new Timestamp(
							runtimeRelativeDateRange.getDateEnd());
				} else {
					propertyValue = new Timestamp(Long.parseLong(propertyValue
							.toString()));
				}
			}
		}
		// Comparison operators append the value's toString unquoted, so EQUAL with 5 gives name =
		// 5. Only the LIKE cases quote the value.
		switch (opt) {
		case EQUAL:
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
			formatSql.append("LIKE '%").append(toQuotedLiteralContent(propertyValue)).append("%'");
			break;
		case NOT_INCLUDE:
			formatSql.append("NOT LIKE '%").append(toQuotedLiteralContent(propertyValue)).append("%'");
			break;
		case START_WITH: {
			formatSql.append("LIKE '").append(toQuotedLiteralContent(propertyValue)).append("%'");
			break;
		}
		case END_WITH:
			formatSql.append("LIKE '%").append(toQuotedLiteralContent(propertyValue)).append("'");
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
		// Example: bounds S and E give name >= S AND name < E, with the start inclusive and the
		// end exclusive. For a value that is not a RelativeDateRange, both bounds are null and
		// print as null.
		case RELATIVE_DATE_RANGE:
			formatSql.append(">= ").append(relativeStartDate).append(" AND ")
					.append(propertyName).append(" < ")
					.append(relativeEndDate);
			break;
		case VARIABALE_MATCH:
			formatSql.append("= ").append(propertyValue);
			break;
		case CUSTOM_VARIABALE_MATCH:
			formatSql.append("= ").append(propertyValue);
			break;
		default:
			formatSql.append(opt).append(" ").append(propertyValue);
			break;
		}
		return formatSql.toString();
	}

	/**
	 * Doubles single quotes so the value stays inside the quoted pattern: O'Neil becomes O''Neil.
	 * The % and _ characters are left as they are.
	 */
	private static String toQuotedLiteralContent(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
}
