package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.data.util.DataTypeUtils;
import com.dornemex.bos.qing.data.util.DateUtils;
import com.dornemex.bos.qing.data.util.formate.DateFormateHelper;
import com.dornemex.bos.qing.data.util.formate.DateFormateMatchResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Base for cells whose value is kept as text; every typed getter parses rawValue on demand. The
 * number, long and date getters throw when the text does not fit the type; the boolean getter
 * gives false for any text other than "true" (ignoring case).
 */
public abstract class AbstractStringCellInfo extends CellInfo {

	/**
	 * 原始值，当做字符串来使用
	 */
	protected String rawValue;
	
	@Override
	public String getDataTypeClassName(){
		// Empty text counts as no type, the same as null.
		if(rawValue == null || rawValue.isEmpty()){
			return null;
		}
		return DataTypeUtils.getDataTypeClassName(rawValue);
	}
	
	@Override
	protected String getFormateString(){
		 return rawValue;
	}
	
	@Override
	public Object getRawValue() {
		return rawValue;
	}
	
	/**
	 * Scale is capped at 15 digits, e.g. "0.12345678901234567" becomes 0.123456789012346.
	 */
	protected BigDecimal getNumericValue() throws ParseException{
		BigDecimal decimal = new BigDecimal(rawValue);
		if(decimal.scale() > 15){
			decimal = decimal.setScale(15, RoundingMode.HALF_UP);
		}
		return decimal;
	}
	
	/**
	 * Fractions are truncated toward zero, e.g. "12.9" gives 12 and "-12.9" gives -12.
	 */
	protected BigDecimal getBigInt() throws ParseException{
		BigDecimal decimal = new BigDecimal(rawValue);
		long bigInt = decimal.longValue();
		return BigDecimal.valueOf(bigInt);
	}
	
	protected Calendar getDateValue() throws ParseException{
		//按日期格式匹配原始值，看能不能转换成日期类型
		DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(rawValue);
		if(matchResult.isSucceed()){
			Date date = DateUtils.stringToDate(rawValue, matchResult.getDateFormate());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		}else{
			throw new ParseException("is not a date formate value:" + rawValue, 0);
		}
	}
	
	protected Long getLongValue() throws ParseException{
		return Long.valueOf(rawValue);
	}
	
	protected Boolean getBooleanValue() throws ParseException{
		return Boolean.valueOf(rawValue);
	}
	
}
