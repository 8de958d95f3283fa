/*
 * Holds one numeric sheet cell: initRawValue parses the cell's text into a Double and records
 * where its last decimal point sits. The getters then derive a display string, a type name for
 * column type detection, and BigDecimal or long forms of the number from that pair. Empty text
 * leaves the value null, which reports no type. newInstance carries both fields into the copy, so
 * the copy answers the same way without being parsed again.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import com.dornemex.bos.qing.data.util.ExcelDataUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

public class NumberCellInfo extends CellInfo{

    private Double rawValue;
    
    /**
     * Index of the last '.' in the cell text, or -1 when there is none or the text was empty;
     * getDataTypeClassName reads it.
     */
    private int dotIndex = -1;
    
    public NumberCellInfo(){
        setCellDataType(CellDataType.NUMBER);
    }
    
    @Override
    public Object getRawValue() {
        return rawValue;
    }

    @Override
    protected CellInfo newInstance() {
        NumberCellInfo cellInfo = new NumberCellInfo();
        cellInfo.rawValue = this.rawValue;
        cellInfo.dotIndex = this.dotIndex;
        return cellInfo;
    }
    
    @Override
    public void initRawValue(SharedStringsTable sharedStringsTable) {
        if(getCellOriginalValue().isEmpty()){
            rawValue = null;
            return;
            
        }
        // Text that Double.valueOf cannot read throws NumberFormatException out of this method.
        rawValue = Double.valueOf(getCellOriginalValue());
        dotIndex = getCellOriginalValue().lastIndexOf('.');
    }


    @Override
    protected String getFormateString() {
        if(getNumFmtString() != null){
            return ExcelDataUtil.getNumberFormateString(rawValue, getNumFmtIndex(), getNumFmtString());
        }
        return getCellOriginalValue();
    }
    
    @Override
    public String getDataTypeClassName() {
        // 空值应该认为是不清楚数据类型
        if(rawValue == null){
            return null;
        }
        // 有小数点：小数点位置不超过16位算作double，否则算作文本
        if (dotIndex != -1) {
            // For "123.45" the dot is at index 3, so the type is Double; text whose dot sits
            // beyond index 16 is reported as String.
            return dotIndex <= 16 ? "java.lang.Double" : "java.lang.String";
        }
        // 超出long范围的整数算作文本，其余算作long
        if (rawValue > Long.MAX_VALUE || rawValue < Long.MIN_VALUE) {
            return "java.lang.String";
        }
        return "java.lang.Long";
    }
    
    @Override
    protected BigDecimal getNumericValue() throws ParseException {
        BigDecimal bigDecimal =  BigDecimal.valueOf(rawValue);
        // 数据库中采用定精度存储，小数位过长时强制保留小数点后15位，四舍五入
        if(bigDecimal.scale() > 15){
            // Example: 0.12345678901234568 has scale 17 and becomes 0.123456789012346.
            bigDecimal = bigDecimal.setScale(15,RoundingMode.HALF_UP);
        }
        return bigDecimal;
    }

    @Override
    protected BigDecimal getBigInt() throws ParseException {
        // longValue drops the fraction toward zero, so 3.9 gives 3 and -3.9 gives -3.
        return BigDecimal.valueOf(rawValue.longValue());
    }
    
    @Override
    protected Long getLongValue() throws ParseException {
        return rawValue.longValue();
    }

}
