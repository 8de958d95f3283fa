/*
 * Guesses the Java type name for a text value by trying a date match first, then numbers, then a
 * boolean spelling, and falling back to String.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.data.util.formate.DateFormateHelper;
import com.dornemex.bos.qing.data.util.formate.DateFormateMatchResult;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class DataTypeUtils {

    /**
     * '0' and '-0' match; leading zeros and a '+' sign do not.
     */
    private static Pattern IntegerPattern = Pattern.compile("^-?([1-9]\\d*|0)$");

    public static boolean isInteger(String v){
        return IntegerPattern.matcher(v).matches();
    }

    //带小数点的数字，或0
    private static Pattern NumericPattern = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
    /**
     * A decimal point is needed except for a lone '0': '1.', '0.05' and '.00' match, while '.5'
     * and '5' do not.
     */
    public static boolean isNumeric(String v){
        return NumericPattern.matcher(v).matches();
    }

    public static boolean tryToBoolean(String v){
        if("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)){
            return true;
        }
        return false;
    }

    public static String getDataTypeClassName(String strValue){
        DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(strValue);
        // A date match wins over every other check.
        if(matchResult.isSucceed()){
            if(matchResult.isHasTime()){
                return "java.sql.Time";
            }
            return "java.util.Date";
        }
        else if(isNumeric(strValue) ||  isInteger(strValue)){
            // Trailing zeros are stripped, so '3.000' becomes '3' and is typed Long, while '1.500'
            // becomes '1.5' and is typed Double.
            strValue = new BigDecimal(strValue).stripTrailingZeros().toPlainString();
            int dotIndex = strValue.lastIndexOf('.');
            // More than 16 characters before the point, minus sign included, gives String; in
            // '12345678901234567.5' the point sits at index 17.
            if(dotIndex > 16){
                return "java.lang.String";
            }
            else if(isInteger(strValue)){
                double v = Double.parseDouble(strValue);
                if ((v > Long.MAX_VALUE) || (v < Long.MIN_VALUE) ) {
                    return "java.lang.String";
                }
                return "java.lang.Long";
            }
            else{
                return "java.lang.Double";
            }
        }
        else if(tryToBoolean(strValue)){
            return "java.lang.Boolean";
        }
        else{
            return "java.lang.String";
        }
    }

}
