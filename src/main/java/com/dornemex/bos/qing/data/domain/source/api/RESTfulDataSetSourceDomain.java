/*
 * Reads a data set from a RESTful API: it checks the configured URLs, lists the usable entities,
 * fetches one entity's metadata, counts rows, previews rows and writes extracted rows. Every
 * public method builds a fresh RESTfulURLModel and validates it against the source before any
 * request. Each request then posts to one of the model's URLs, with headers from the source's auth
 * model, and hands the JSON reply to a parser. Row paths first ask the row-count URL for the
 * total, turn it into a page count and fetch page by page. Each row goes through field mapping,
 * the inner filter, column-to-row expansion and calculated-field filtering, and the instance keeps
 * no state between calls.
 */
package com.dornemex.bos.qing.data.domain.source.api;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.bos.qing.data.domain.source.api.http.RESTfulHttp;
import com.dornemex.bos.qing.data.domain.source.api.parser.RESTfulHttpResultParseTool;
import com.dornemex.bos.qing.data.domain.source.api.parser.RESTfulResultParseTool;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLTranslateException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.RESTfulURLModel;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RESTful API
 * QING 数据集功能
 * 
 */
public class RESTfulDataSetSourceDomain extends AbstractOpenAPISourceDomain {
	
	/**
	 * Returns a new instance on every call; nothing is shared between instances.
	 */
	public static RESTfulDataSetSourceDomain newInstance(){
		return new RESTfulDataSetSourceDomain();
	}
	
	/**
	 * Runs the URL validity check and then the connectivity check in that order, so connectivity
	 * is only tried on a source whose URLs passed; when both return normally the method returns
	 * null.
	 */
	@Override
	public String openAPIInitialCheck(QingContext ctx, AbstractSource source) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		//检查获取URL是否都存在
		restfulURLModel.checkValidity(source);
		//检查能否连通
		restfulURLModel.checkConnectable(source);
		return null;
	}

	/**
	 * Posts with no body to the usable-entities URL and lets the parser build the node tree,
	 * passing it the same URL model the URL came from.
	 */
	@Override
	public AbstractNode getUsableEntities(QingContext ctx, AbstractSource source) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		//检查获取URL是否都存在
		restfulURLModel.checkValidity(source);
		
		String usableEntitiesURL = restfulURLModel.getUsableEntitiesURL();
		Map<String, String> headsMap = getRequestHead(source, usableEntitiesURL);
		String resultJsonStr = RESTfulHttp.post(ctx, usableEntitiesURL, headsMap, null, true);
		
		return RESTfulResultParseTool.getUsableEntities(resultJsonStr, restfulURLModel);
	}

	/**
	 * Same request pattern as getUsableEntities, but the URL is built for associateName, and the
	 * source name and associateName go to the parser along with the JSON.
	 */
	@Override
	public DesigntimeDataObject getDesigntimeDataObject(QingContext ctx, AbstractSource source, String associateName) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		//检查获取URL是否都存在
		restfulURLModel.checkValidity(source);
		
		String designtimeDataObjectUrl = restfulURLModel.getDesigntimeDataObjectURL(associateName);
		Map<String, String> headsMap = getRequestHead(source, designtimeDataObjectUrl);
		String resultJsonStr = RESTfulHttp.post(ctx, designtimeDataObjectUrl, headsMap, null, true);

		return RESTfulResultParseTool.getDesigntimeDataObject(source.getName(), resultJsonStr, associateName);
	}

	/**
	 * Returns 0 when runtime params cannot be built. The raw total from the row-count URL is
	 * returned directly only on the cheap path; otherwise every page is fetched again and
	 * surviving rows are counted one by one.
	 */
	@Override
	public long getDataCount(QingContext ctx, RuntimeEntity runtimeEntity) throws OpenAPIException {
		OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
		if(runtimeParams == null){
			return 0;
		}
		
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		
		//检查获取URL是否都存在
		restfulURLModel.checkValidity(runtimeEntity.getSource());
		
		//获取真实的总行数
		long noFilterRowCount = getRowCount(runtimeEntity, restfulURLModel, ctx);
		
		IRuntimeFilter pushdownableFilter = runtimeEntity.getPushdownableFilter();
		IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter();
		
		//既没有过滤，也没有列转行，则直接使用noFilterRowCount
		List<ColumnToRowProperty> unionColumnToRowProperties = null;
		List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
		
		// The extract context is optional, so the union column-to-row list stays null when it is
		// absent.
		if(runtimeEntity.getEntityExtractContext() != null){
			unionColumnToRowProperties = runtimeEntity.getEntityExtractContext().getColumnToRowProperties();
		}
		
		// The negated isNotEmpty treats a null list and an empty list alike. Filters count as
		// absent when null or invalid, so an invalid filter still takes the fast path.
		boolean noFilterNoColumnToRow = !CollectionUtils.isNotEmpty(unionColumnToRowProperties) 
				&& !CollectionUtils.isNotEmpty(columnToRowProperties)
				&& (pushdownableFilter == null || pushdownableFilter.isInvalid())
				&& (unPushdownableFilter == null || unPushdownableFilter.isInvalid());
		if(noFilterNoColumnToRow){
			return noFilterRowCount;
		}
			
		//需要遍历获取
		return getHasFilterRowCount(noFilterRowCount, runtimeEntity, runtimeParams, restfulURLModel, ctx);
	}
	
	/**
	 * Page size is 2000 unless the URL model supplies one. For example, a raw total of 4500 with
	 * limit 2000 gives 4500/2000 = 2 plus 1 for the remainder, so 3 pages. A raw total of 0 gives
	 * 0 pages, no request and a count of 0.
	 */
	private long getHasFilterRowCount(long noFilterRowCount, RuntimeEntity runtimeEntity,
			OpenAPIRuntimeInfo runtimeParams, RESTfulURLModel restfulURLModel, QingContext ctx) throws OpenAPIException {
		long limit = 2000;
		if(restfulURLModel.getPageSize() != null){
			limit = restfulURLModel.getPageSize();
		}
		
		long maxPageNumber = noFilterRowCount / limit + (noFilterRowCount % limit == 0 ? 0 : 1);
		long hasFilterRowCount = 0;
		
		String selectedFielsds = getSelectedFields(runtimeEntity);
		String extractDataUrl = restfulURLModel.getExtractDataUrl(runtimeEntity);
		
		// Pages are numbered from 1 and go into the system params together with the selected
		// fields and the limit.
		for(int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++){
			
			Map<String, Object> systemParams = RESTfulURLModel.getSystemParams(selectedFielsds, pageNumber, limit);
			
			// Headers are rebuilt for every page, so the auth model is asked again on each
			// request.
			Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), extractDataUrl);
			
			String resultJsonStr = RESTfulHttp.post(ctx, extractDataUrl, headsMap, systemParams, true);
			
			List<Object[]> data = RESTfulHttpResultParseTool.getData(resultJsonStr);
			
			//处理数据源的实际抽取字段字段
			for(Object[] objArr : data) {
				// A null row map means the source row yields nothing and is skipped. In this
				// counting path the inner filter runs on each expanded row after column-to-row.
				// The preview and extract paths run it on the unexpanded row before expansion.
				Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
				if(oneRowMap == null){//下一行
					continue;
				}
				
				//列转行处理
				DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
				List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
				//列转行后为空，则继续下一行
				if(!CollectionUtils.isNotEmpty(rowDataList)){
					continue;
				}
				for(Map<String, Object> rowMap : rowDataList){
					Map<String, Object> innerFilterRowMap = innerExcuteFilterParam(runtimeParams, rowMap);
					if(innerFilterRowMap == null){//不满足过滤条件，则继续下一行
						continue;
					}
					
					//根据计算字段和过滤处理
					Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(innerFilterRowMap, runtimeEntity);
					if(calculatedRowData != null){
						// A row is counted only when it survives the inner filter and the
						// calculated-field filter; one source row can add several counts after
						// expansion.
						hasFilterRowCount++;
					}
				}
			}
		}
		return hasFilterRowCount;
	}

	/**
	 * Page size is fixed at 2000 here and does not read the URL model's page size. The row-count
	 * request sits outside the try, so its exceptions pass through unwrapped.
	 */
	@Override
	public PreviewDataModel getPreviewData(QingContext ctx, RuntimeEntity runtimeEntity, int rows) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		
		//检查获取URL是否都存在
		restfulURLModel.checkValidity(runtimeEntity.getSource());
		
		String previewDataUrl = restfulURLModel.getPreviewDataUrl(runtimeEntity);
		String selectedFields = getSelectedFields(runtimeEntity);
		
		Long rowCount = getRowCount(runtimeEntity, restfulURLModel, ctx);
		Integer limit = 2000;
		long maxPageNumber = rowCount / limit + (rowCount % limit == 0 ? 0 : 1);
		
		List<Object[]> data = new ArrayList<Object[]>();
		try {
			for(int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++){
				Map<String, Object> systemParams = RESTfulURLModel.getSystemParams(selectedFields, pageNumber, limit);
				Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), previewDataUrl);
				String resultJsonStr = RESTfulHttp.post(ctx, previewDataUrl, headsMap, systemParams, true);
				List<Object[]> httpData = RESTfulHttpResultParseTool.getData(resultJsonStr);
				
				// Runtime params are rebuilt for every page. If they come back null, the rows
				// gathered so far are returned; on the first page that is an empty model.
				OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
				if(runtimeParams == null){
					return new PreviewDataModel(data);
				}
				
				//处理数据源的实际抽取字段字段
				for(Object[] objArr : httpData){
					Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
					
					//外层过滤优化
					Map<String, Object> innerFilterRowMap = innerExcuteFilterParam(runtimeParams, oneRowMap);
					if(innerFilterRowMap == null){//不满足过滤条件，则继续下一行
						continue;
					}
					
					//列转行处理
					DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
					
					//列转行后为空，则继续下一行
					if(!CollectionUtils.isNotEmpty(rowDataList)){
						continue;
					}
					
					for(Map<String, Object> rowMap : rowDataList){
						//根据计算字段和过滤处理
						Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if(calculatedRowData == null){//过滤此行数据
							continue;
						}
						
						//设置指定字段值
						data.add(getOutputData(calculatedRowData, runtimeEntity, true));
						// Stops as soon as the list reaches the requested size. With rows = 10,
						// the tenth accepted row returns at once even if the page holds more. With
						// rows of 0 or less the equality never holds, so every page is read.
						if(data.size() == rows){
							return new PreviewDataModel(data);
						}
					}
				}
			}
		}catch (Exception e) {
			// Any failure inside the loop, including an OpenAPIException from the request or the
			// parser, is rewrapped as an OpenAPIException with code 2061202 and the stack trace
			// text.
			throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
		}
		
		return new PreviewDataModel(data);
	}

	/**
	 * Always returns null. It stops early when the progress processor reports its data limit or
	 * when runtime params cannot be built. Three trace spans are involved: the outer one covers
	 * the whole call, one covers the row count, and one records accumulated parse time.
	 */
	@Override
	public String extractData(QingContext ctx, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws OpenAPIException, DBKSQLTranslateException, DataSourcePersistenceException,
			InterruptedException {
		TraceSpan traceSpan = null;
		long cost = 0;
		
		try {
			/*
			 * 追踪：总取数、RESTful获取总行数、第三方取数（总）耗时 总共三个追踪名字
			 */
			traceSpan = TracerUtil.create(Messages.getMLS("openAPIRestfulDataSet", "OpenAPI-RESTful数据表[", Messages.ProjectName.QING_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.QING_DATA));
			traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
			traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA), runtimeEntity.getName());
			traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA), runtimeEntity.getAlias());
			
			RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
			
			//检查获取URL是否都存在
			restfulURLModel.checkValidity(runtimeEntity.getSource());
			
			//获取真实的总行数
			TraceSpan getRowCountTraceSpan = TracerUtil.create(Messages.getMLS("totalRestfulRows", "RESful获取总行数", Messages.ProjectName.QING_DATA));
			getRowCountTraceSpan.addClassMethodAttribute(this.getClass().getName() + ".getRowCount");
			
			long rowCount = 0;
			// The finally closes the row-count span even when the count request throws.
			try {
				rowCount = getRowCount(runtimeEntity, restfulURLModel, ctx);
			} finally {
				getRowCountTraceSpan.close();
			}
				
			long limit = 2000;
			if(restfulURLModel.getPageSize() != null){
				limit = restfulURLModel.getPageSize();
			}
			// Same ceiling division as the count path: with page size 500 and 1200 rows, 1200/500
			// = 2 plus 1, so 3 pages.
			long maxPageNumber = rowCount / limit + (rowCount % limit == 0 ? 0 : 1);
			
			OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
			if(runtimeParams == null){
				return null;
			}
			
			String selectedFielsds = getSelectedFields(runtimeEntity);
			String extractDataUrl = restfulURLModel.getExtractDataUrl(runtimeEntity);
			
			// Timing starts after the row count, so the logged duration covers only the paging
			// loop. Integer division to seconds logs 0 for runs under one second.
			Long begin = System.currentTimeMillis();
			for(int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++){
				
				Map<String, Object> systemParams = RESTfulURLModel.getSystemParams(selectedFielsds, pageNumber, limit);
				Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), extractDataUrl);
				
				String resultJsonStr = RESTfulHttp.post(ctx, extractDataUrl, headsMap, systemParams, true);
				// The clock starts after the post returns, so cost sums JSON parsing time only,
				// not network time.
				long s = System.currentTimeMillis();
				List<Object[]> data = RESTfulHttpResultParseTool.getData(resultJsonStr);
				cost += System.currentTimeMillis() - s;
				
				//处理数据源的实际抽取字段字段
				for(Object[] objArr : data){
					Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
					if(oneRowMap == null){//下一行
						continue;
					}
					
					//外层过滤优化
					Map<String, Object> innerFilterRowMap = innerExcuteFilterParam(runtimeParams, oneRowMap);
					if(innerFilterRowMap == null){//不满足过滤条件，则继续下一行
						continue;
					}
					
					//列转行处理
					DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
					
					//列转行后为空，则继续下一行
					if(!CollectionUtils.isNotEmpty(rowDataList)){
						continue;
					}
					
					for(Map<String, Object> rowMap : rowDataList){
						//根据计算字段和过滤处理
						Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if(calculatedRowData == null){//过滤此行数据
							continue;
						}
						
						//设置指定字段值
						dataSourceWriter.writeData(getOutputData(calculatedRowData, runtimeEntity, false));
						
						// The progress processor is optional; with null, rows are written without
						// progress reporting and without a row limit.
						if(progressProcessor != null){
							//通知推送的QING任务，已经处理了一行
							progressProcessor.dealOneRow();
							//记录到写数据表
							progressProcessor.writeOneRow();
							// Returning here still runs the outer finally, so spans are closed,
							// but the elapsed-time log line is skipped.
							if(progressProcessor.isDataLimit()){
								return null;
							}
						}
					}
				}
			}
			Long end = System.currentTimeMillis();
			LogUtil.info("RESTful: " +  extractDataUrl + "总共耗时" + (end - begin) / 1000 + "秒");
			
			return null;
		}finally {
			// This span is created only at the end and closed with the accumulated parse cost, so
			// it runs even when extraction fails.
			TraceSpan dataTraceSpan = TracerUtil.create(Messages.getMLS("openAPIRestfulDataSetCount", "RESful第三方取数（总）", Messages.ProjectName.QING_DATA));
			TracerUtil.close(dataTraceSpan, cost);
			TracerUtil.close(traceSpan);
		}
	}
	
	/**
	 * Posts with no body to the row-count URL built for this entity and returns the count the
	 * parser reads from the reply.
	 */
	private Long getRowCount(RuntimeEntity runtimeEntity, RESTfulURLModel restfulURLModel, QingContext ctx) throws OpenAPIException {
		String rowCountUrl = restfulURLModel.getRowCountURL(runtimeEntity);
		Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), rowCountUrl);
		String resultJsonStr = RESTfulHttp.post(ctx, rowCountUrl, headsMap, null, true);
		
		return RESTfulHttpResultParseTool.getRowCount(resultJsonStr);
	}
	
	/**
	 * Casts the source to OpenAPISource, so any other source type fails here. The URL is passed to
	 * the auth model so headers may depend on it. The result is null when the source has no auth
	 * model, and that null is what the post receives.
	 */
	private Map<String, String> getRequestHead(AbstractSource source, String realUrl) throws OpenAPIException {
		Map<String, String> headsMap = null;

		OpenAPISource openAPISource = (OpenAPISource) source;
		AbstractAuthModel authModel = openAPISource.getAuthModel();
		if (authModel != null) {
			headsMap = authModel.createRequestHeads(realUrl);
		}
		return headsMap;
	}


}
