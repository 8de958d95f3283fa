/*
 * Base for per-row sheet handlers: it maps a row's cells to values keyed by the selected runtime
 * properties, and may stream that raw row to a persistence writer. It then expands the row through
 * column-to-row conversion, applies the runtime filter and calculated columns, and converts each
 * surviving map into an output array. Subclasses call convertAndFilter from handle and record
 * their results in the ResultContent returned by getHandleResult. The writer is taken from the
 * runtime entity once, at construction; after a failed write it is closed and cleared both here
 * and on the entity, so later rows skip persistence.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler;

import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RowContentHandler implements IRowDataHandler<ResultContent>{
	
	/**
	 * 运行时参数对象
	 */
	protected RunningTimeParams runningTimeParams;
	/**
	 * 存放数据实体
	 */
	protected RuntimeEntity runtimeEntity;
	
	/**
	 * Null when the runtime entity is null or has no writer, and set to null after any failed
	 * write; doFilter checks it before each write.
	 */
	protected QSDataSourceWriter dataSourcePersistentWriter;
	
	/**
	 * 每列<列索引,列名>
	 */
	protected Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>();
	
	/**
	 * 用于存放行列处理结果
	 */
	private ResultContent resultContent = new ResultContent();

	
	/**
	 * runningTimeParams must be non-null; a null runtime entity only leaves the writer null.
	 */
	public RowContentHandler(RunningTimeParams runningTimeParams, Map<Integer, String> colIndexAndNameMap) {
		this.runningTimeParams = runningTimeParams;
		this.colIndexAndNameMap = colIndexAndNameMap;
		this.runtimeEntity = runningTimeParams.getRuntimeEntity();
		if (runtimeEntity != null) {
			dataSourcePersistentWriter = runtimeEntity.getDataSourcePersistentWriter();
		}
	}


	/**
	 * Returns null when no row survives doFilter, so callers must check for null as well as
	 * emptiness; maps that are null or empty are skipped, and the result can therefore be an empty
	 * list.
	 */
	protected List<Object[]> convertAndFilter(int thisRow, List<CellInfo> cellInfos) {
		List<Map<String, Object>> filterRowList = doFilter(thisRow, cellInfos);
		if (CollectionUtils.isNotEmpty(filterRowList)) {
			List<Object[]> resultList = new ArrayList<Object[]>();
			for (Map<String, Object> filterRow : filterRowList) {
				if (null == filterRow || filterRow.size() <= 0) {
					continue;
				}
				// The output array is built against the runtime entity, whereas the persisted copy
				// in doFilter uses the source runtime entity.
				resultList.add(AbstractDataSourceDomain.getOutputData(filterRow, runningTimeParams.getRuntimeEntity(), runningTimeParams.isPreview()));
			}
			return resultList;
		}
		return null;
	}
	
	/**
	 * 实际数据过滤
	 * 1.列转行
	 * 2.运行时filter
	 */
	private List<Map<String, Object>> doFilter(int rowNum, List<CellInfo> cellInfos) {
		Map<String, Object> rowDatas = convertToInputDataType(rowNum, cellInfos);
		// Persists the raw row, before column-to-row expansion and filtering, and only when at
		// least one cell was mapped to a property.
		if (dataSourcePersistentWriter != null && null != rowDatas && rowDatas.size() > 0) {
			Object[] outputData = AbstractDataSourceDomain.getOutputData(rowDatas, runningTimeParams.getSourceRuntimeEntity(),
					runningTimeParams.isPreview());
			try {
				dataSourcePersistentWriter.writeData(outputData);
			} catch (DataSourcePersistenceException e) {
				LogUtil.error(e.getMessage(), e);
				dataSourcePersistentWriter.close(e);
				dataSourcePersistentWriter = null;
				runtimeEntity.setDataSourcePersistentWriter(null);
			}catch(InterruptedException e){
				LogUtil.error(e.getMessage(), e);
				dataSourcePersistentWriter.close(e);
				dataSourcePersistentWriter = null;
				runtimeEntity.setDataSourcePersistentWriter(null);
			}
		} 
		//列转行
		DataHandler dataHandler = new ColumnToRowDataHandler();
		// One input row may expand into several maps here, one per resulting output row.
		List<Map<String, Object>> rowDataList = dataHandler.columnToRow(rowDatas, this.runtimeEntity);
		
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		//rowfilter
		if(CollectionUtils.isNotEmpty(rowDataList)){
			for(Map<String, Object> rowDataMap : rowDataList){
				IRuntimeFilter runtimeFiler = this.runningTimeParams.getRuntimeFilter();
				// A map is kept when no filter is configured or when the filter accepts its raw
				// values; kept maps then get their calculated columns from the file source domain.
				if((runtimeFiler != null && runtimeFiler.innerExcuteFilterWtihRawValue(rowDataMap)) || runtimeFiler == null){
					resultList.add(runningTimeParams.getFileSourceDomain().filterCalculateColumn(rowDataMap, runningTimeParams.getRuntimeEntity()));
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Each cell's column index is looked up in colIndexAndNameMap, and that name in the selected
	 * property map; cells without a name or a matching property are dropped. For example, with
	 * {2:"Amount"} and a property "Amount" whose name is "amount", a cell in column 2 is stored
	 * under "amount".
	 */
	private Map<String, Object> convertToInputDataType(int rowNum, List<CellInfo> cellInfos){
		RuntimeEntity runtimeEntity = runningTimeParams.getRuntimeEntity();
		//将字段<英文名,RunningTimeProperty>放在map<String,Object>中
		Map<String, RuntimeProperty> selectedPriAssociatePropertyMap = runtimeEntity.getSelectedPriAssociatePropertyMap();
		Map<String, Object> rowDatas = new HashMap<String, Object>();
		for (CellInfo cellInfo : cellInfos) {
			int col = cellInfo.getCol();
			String associateColName = colIndexAndNameMap.get(col);
			RuntimeProperty rp = selectedPriAssociatePropertyMap.get(associateColName);
			if (null != rp) {
				rowDatas.put(rp.getName(), getCellValue(cellInfo, rp));
			}
		}
		return rowDatas;
	}
	
	/**
	 * Any conversion exception yields null, so one bad cell leaves its key with a null value
	 * instead of aborting the row.
	 */
	private Object getCellValue(CellInfo cellInfo, RuntimeProperty rp){
		try{
			return cellInfo.getCellValue(rp.getInputDataType());
		}catch(Exception ex){
			return null;
		}
	}


	@Override
	public ResultContent getHandleResult() {
		return this.resultContent;
	}
	
	
}
