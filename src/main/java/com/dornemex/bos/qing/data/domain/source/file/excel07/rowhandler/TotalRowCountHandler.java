/*
 * Counts the data rows of a sheet, skipping the header row. When no filter and no column-to-row
 * configuration applies, each row adds one without being converted. Otherwise the row goes through
 * convertAndFilter, and each non-null output array adds one, so a single row can count zero, one
 * or several times.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class TotalRowCountHandler extends RowContentHandler{

	public TotalRowCountHandler(RunningTimeParams runningTimeParams, Map<Integer,String> colIndexAndNameMap) {
		super(runningTimeParams, colIndexAndNameMap);
	}
	@Override
	public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
		if(HEADER_ROW_NUM == rowNum) return;
		//没有过滤条件且没有列转行时，每行计一条记录，无需参与运算
		if(haveNoFiltersAndColumnToRow() ){
			getHandleResult().increaseRowCount();
			return; 
		}
		List<Object[]> convertedDataList = convertAndFilter(rowNum-1, cellInfos);
		// A null list, returned when nothing survives filtering, adds nothing to the count.
		if (CollectionUtils.isNotEmpty(convertedDataList)) {
			for (Object[] convertedDatas : convertedDataList) {
				if (null != convertedDatas) {
					getHandleResult().increaseRowCount();
				}
			}
		}
	}
	
	/**
	 * True only when all four conditions hold: no unpushdownable filter, no runtime filter, no
	 * column-to-row properties on the original entity, and either no extract context or one
	 * without column-to-row properties. The runtime entity and its original entity must be
	 * non-null.
	 */
	private boolean haveNoFiltersAndColumnToRow(){
		boolean isNoUnionColumnToRow = true;
		EntityExtractContext entityExtractContext = runningTimeParams.getRuntimeEntity().getEntityExtractContext();
		if(entityExtractContext !=null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())){
			isNoUnionColumnToRow = false;
		}
		return runningTimeParams.getRuntimeEntity().getUnPushdownableFilter() == null &&
					   runningTimeParams.getRuntimeFilter() == null &&
					   CollectionUtils.isEmpty( runningTimeParams.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties()) && 
					   isNoUnionColumnToRow;
	}

}
