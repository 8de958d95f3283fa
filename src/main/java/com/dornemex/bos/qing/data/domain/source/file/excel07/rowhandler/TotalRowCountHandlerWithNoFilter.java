/*
 * Counts every row except the header into its own ResultContent, without reading any cells, for
 * sheets that have no filters at all.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * 没有任何过滤条件，按照记录数处理
 *
 */
public class TotalRowCountHandlerWithNoFilter implements IRowDataHandler<ResultContent>{
	
	private ResultContent rs = new ResultContent();

	@Override
	public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
		if(HEADER_ROW_NUM == rowNum) return;
		rs.increaseRowCount();
	}

	@Override
	public ResultContent getHandleResult() {
		return rs;
	}

}
