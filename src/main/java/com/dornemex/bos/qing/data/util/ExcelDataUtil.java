/*
 * Decides whether a numeric Excel cell holds a date or time. It first uses POI's own date-format
 * check, then fallback sets of format ids and format strings filled once at class load. Raw
 * numbers are formatted through one shared POI DataFormatter.
 */
package com.dornemex.bos.qing.data.util;

import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelDataUtil {
    private static final Set<Integer> POI_UNSUPPORT_DATE_ID_SETS = new HashSet<Integer>();
    private static final Set<Integer> POI_UNSUPPORT_TIME_ID_SETS = new HashSet<Integer>();
    private static final Set<String> POI_UNSUPPORT_TIME_FORMATE_SETS = new HashSet<String>();
    static {
        // Unit and half-day words come from message lookups made once during class initialization,
        // so the stored format strings stay fixed for the life of the class.
        String i18nHour = Messages.getMLS("hour", "时", Messages.ProjectName.QING_DATA);
        String i18nMinute = Messages.getMLS("minute", "分", Messages.ProjectName.QING_DATA);
        String i18nSecond = Messages.getMLS("second", "秒", Messages.ProjectName.QING_DATA);

        String i18nMorning = Messages.getMLS("morning", "上午", Messages.ProjectName.QING_DATA);
        String i18nAfternoon = Messages.getMLS("afternoon", "下午", Messages.ProjectName.QING_DATA);

        //引入长短时间类型
        POI_UNSUPPORT_TIME_FORMATE_SETS.add("h\""+i18nHour+"\"mm\""+i18nMinute+"\";@");
        // A cell's format string must match an entry exactly, character for character, because the
        // test is a HashSet lookup.
        POI_UNSUPPORT_TIME_FORMATE_SETS.add("h\""+i18nHour+"\"mm\""+i18nMinute+"\"ss\""+i18nSecond+"\";@");
        POI_UNSUPPORT_TIME_FORMATE_SETS.add(""+i18nMorning+"/"+i18nAfternoon+"h\""+i18nHour+"\"mm\""+i18nMinute+"\";@");
        POI_UNSUPPORT_TIME_FORMATE_SETS.add(""+i18nMorning+"/"+i18nAfternoon+"h\""+i18nHour+"\"mm\""+i18nMinute+"\"ss\""+i18nSecond+"\";@");
        POI_UNSUPPORT_TIME_FORMATE_SETS.add("[DBNum1][$-804]h\""+i18nHour+"\"mm\""+i18nMinute+"\";@");
        POI_UNSUPPORT_TIME_FORMATE_SETS.add("[DBNum1][$-804]"+i18nMorning+"/"+i18nAfternoon+"h\""+i18nHour+"\"mm\""+i18nMinute+"\";@");



        // These ids are matched only against getNumFmtIndex(), and both id sets are checked
        // together.
        POI_UNSUPPORT_TIME_ID_SETS.add(0x20);
        POI_UNSUPPORT_TIME_ID_SETS.add(0x21);
        POI_UNSUPPORT_TIME_ID_SETS.add(0x22);
        POI_UNSUPPORT_TIME_ID_SETS.add(0x23);
        POI_UNSUPPORT_TIME_ID_SETS.add(0x37);
        POI_UNSUPPORT_TIME_ID_SETS.add(0x38);

        POI_UNSUPPORT_DATE_ID_SETS.add(0x1b);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x1c);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x1d);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x1e);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x1f);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x24);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x32);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x33);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x34);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x35);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x36);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x39);
        POI_UNSUPPORT_DATE_ID_SETS.add(0x3A);

    }

    public static boolean isDateCell(CellInfo cellInfo){

        // Only NUMBER cells can be dates; every other type returns false before any format check.
        if(cellInfo.getCellDataType() != CellDataType.NUMBER){
            return false;
        }
        // POI checks both the index and the format string, and the fallbacks run only when it says
        // no.
        if(DateUtil.isADateFormat(cellInfo.getNumFmtIndex(),cellInfo.getNumFmtString())){
            return true;
        }else{
            int numFmtIndex = cellInfo.getNumFmtIndex();
            if (POI_UNSUPPORT_TIME_ID_SETS.contains(numFmtIndex) || POI_UNSUPPORT_DATE_ID_SETS.contains(numFmtIndex)) {
                return true;
            }
            //包括长短时间
            if (POI_UNSUPPORT_TIME_FORMATE_SETS.contains(cellInfo.getNumFmtString())){
                return true;
    	    }
            return false;
        }
    }



    protected static final DataFormatter formatter = new DataFormatter();
    public static String getNumberFormateString(double value,int numFmtIndex,String numFmtString){
        try{
            // Access to the shared formatter is serialized so that concurrent callers never use it
            // at the same time.
            synchronized (formatter) {
                // The final true selects the 1904 date window, so date serials are counted from
                // 1904 instead of 1900.
                return formatter.formatRawCellContents(value,numFmtIndex,numFmtString,true);
            }
        }
        catch(NumberFormatException e){
            // A NumberFormatException falls back to Java's plain rendering, so 1.5 gives '1.5'.
            return String.valueOf(value);
        }
    }


}
