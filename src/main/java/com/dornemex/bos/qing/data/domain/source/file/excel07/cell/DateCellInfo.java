/*
 * Date cell whose value is the Excel serial number parsed from the original text. All conversions
 * go through POI DateUtil.getJavaDate with the 1900 date system (false). A fractional part makes
 * the class name "java.sql.Time", and the string form then includes the time.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.data.util.DateUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.model.SharedStringsTable;

public class DateCellInfo extends CellInfo{
	
	private Double rawValue;
	
	public DateCellInfo(){
		setCellDataType(CellDataType.DATE);
	}
	
	@Override
	public void initRawValue(SharedStringsTable sharedStringsTable) {
		// Empty text leaves rawValue null, so getStringValue and getCellValue return null instead
		// of parsing.
		if(!StringUtils.isEmpty(this.getCellOriginalValue())){
			rawValue = Double.parseDouble(this.getCellOriginalValue());
		}
	}
	
	@Override
	protected String getFormateString(){
		if("java.sql.Time".equals(this.getDataTypeClassName())){
			// Time-class values are formatted with date and time, and whole-day values with the
			// date only.
			Date date = DateUtil.getJavaDate(rawValue, false);
			return DateUtils.DateTimeToString(date);
		}
		Date date = DateUtil.getJavaDate(rawValue, false);
		return DateUtils.DateToString(date);
	}
	
	@Override
	protected CellInfo newInstance(){
		DateCellInfo cellInfo = new DateCellInfo();
		cellInfo.rawValue = this.rawValue;
		return cellInfo;
	}

	@Override
	public String getDataTypeClassName() {
		if(rawValue == null){
			return null;
		}
		// For 45000.5 the fraction is 0.5, so the class is "java.sql.Time"; for 45000.0 it is 0,
		// so the class is "java.util.Date".
		double digit = rawValue - rawValue.longValue();
		if(digit > 0){
			return "java.sql.Time";
		}else{
			return "java.util.Date";
		}
	}
	
	@Override
	public Object getRawValue(){
		return rawValue;
	}
	
	@Override
	protected BigDecimal getNumericValue() throws ParseException{
		BigDecimal decimal = BigDecimal.valueOf(rawValue.doubleValue()); 
		// The scale is always forced to 15: 45000.5 becomes 45000.500000000000000.
		decimal = decimal.setScale(15, RoundingMode.HALF_UP);
		return decimal;
	}
	
	protected BigDecimal getBigInt() throws ParseException{
		// The fraction is truncated, so the time of day is dropped (45000.75 gives 45000).
		return BigDecimal.valueOf(rawValue.longValue());
	}
	
	protected Calendar getDateValue() throws ParseException{
		Calendar calendar = Calendar.getInstance();
		Date date = DateUtil.getJavaDate(rawValue, false);
		calendar.setTime(date);
		return calendar;
	}
	
	protected Long getLongValue() throws ParseException{
		return rawValue.longValue();
	}
}
