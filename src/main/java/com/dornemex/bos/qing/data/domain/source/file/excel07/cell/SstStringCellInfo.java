/*
 * Cell whose text is normally an index into the workbook's shared string table. initRawValue
 * resolves that index to the stored string, and newInstance carries the resolved string into
 * copies.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.cell;

import org.apache.poi.xssf.model.SharedStringsTable;

public class SstStringCellInfo extends AbstractStringCellInfo{
    
    public SstStringCellInfo(){
        setCellDataType(CellDataType.SSTINDEX);
    }
    
    @Override
    public void initRawValue(SharedStringsTable sharedStringsTable) {
        try {
            int index = Integer.parseInt(getCellOriginalValue());
            // For an original value of "3", the string at position 3 of the table becomes the
            // value.
            rawValue = sharedStringsTable.getItemAt(index).getString();
        } catch (NumberFormatException e) {
            // 原始值不是共享字符串索引时，直接使用原始值
            rawValue = getCellOriginalValue();
        }
    }
    

    @Override
    protected CellInfo newInstance() {
        SstStringCellInfo cellInfo = new SstStringCellInfo();
        cellInfo.rawValue = this.rawValue;
        return cellInfo;
    }
    
}
