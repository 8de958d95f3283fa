/*
 * Presents XML files as tables for the data layer: it lists the table paths found in each file as
 * tree leaves, builds a table's field schema, returns preview rows, runs full extraction and
 * counts filtered rows. Each data method turns a table name into a path inside the file with
 * getXPath, builds an XmlParseDataModel for that path and drives it. Preview, extraction and
 * counting also pass filter, entity, source and limits to the model through a RunningTimeParams.
 * Around each model call the per-thread ThreadCache index and row maps are seeded first and
 * removed in a finally block, so nothing is left behind on the thread.
 */
package com.dornemex.bos.qing.data.domain.source.file.domain;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.bos.qing.data.domain.source.file.model.AbstractFileModel;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.domain.source.file.model.XmlParseDataModel;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.source.XMLSource;
import com.dornemex.bos.qing.data.model.runtime.Field;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.bos.qing.data.model.runtime.Table;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.FolderNode;
import com.dornemex.bos.qing.data.model.vo.LeafNode;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLSourceDomain extends AbstractFileSourceDomain {

	/**
	 * The single shared instance, created lazily by newInstance; it is volatile so the
	 * double-checked lock never hands another thread a partly built object.
	 */
	private static volatile AbstractFileSourceDomain thiz;
	
	/**
	 * Type tag set on every leaf node built by addLeafNodesToRoot.
	 */
	private static String XML = "xml";

	private XMLSourceDomain(){
	}
	/**
	 * The unsynchronized first check skips the lock once the instance exists, and the second check
	 * inside the lock stops two threads that both saw null from each creating one.
	 */
	public static AbstractFileSourceDomain newInstance() {
		if(thiz == null){
			synchronized (XMLSourceDomain.class) {
				if(thiz == null){
					thiz = new XMLSourceDomain();
				}
			}
		}
		return thiz;
	}
	
	@Override
	public AbstractNode getUsableEntities(QingContext qingContext,
			AbstractSource source) throws AbstractSourceException {
		// In the single-source form the leaves hang directly under an unnamed root, while the list
		// form adds one folder per file.
		FolderNode root = new FolderNode();
		addLeafNodesToRoot(source, root);
		return root;
	}

	/**
	 * Parses the file's table names and adds one leaf per name, in the order the model returns
	 * them.
	 */
	private void addLeafNodesToRoot(AbstractSource source, FolderNode root) throws AbstractSourceException {
		XMLSource fileSource = (XMLSource)source;
		String fileUrl = fileSource.getFileUrl();
		AbstractFileModel xmlParseDataModel = new XmlParseDataModel(fileUrl);
		List<String> tableNames = xmlParseDataModel.getTableNames();
		for (int i = 0; i < tableNames.size(); i++) {
			LeafNode leafNode = new LeafNode();
			leafNode.setType(XML);
			// For file "orders.xml" and table path "root/item", the leaf name is
			// "orders.xml/root/item", which getXPath later strips back to ["root","item"], and the
			// display name below is "item".
			leafNode.setName(fileSource.getSimpleFileName() + "/" + tableNames.get(i));
			leafNode.setCommentInfo(tableNames.get(i));
			// 显示名取表名路径的最后一级
			String[] arrTalbeNames = tableNames.get(i).split("/");
			leafNode.setDisplayName(arrTalbeNames[arrTalbeNames.length - 1]);
			root.addChild(leafNode);
		}
	}

	@Override
	public AbstractNode getUsableEntities(QingContext qingContext,
			List<AbstractSource> sources) throws AbstractSourceException {
		// Builds a two-level tree: one folder per source, named by its simple file name and
		// holding that file's table leaves; each element of sources must be an XMLSource or the
		// cast throws ClassCastException.
		FolderNode root = new FolderNode();
		//分析所有数据源下的目录和表
		for (int i = 0; i < sources.size(); i++) {
			XMLSource source = (XMLSource) sources.get(i);
			FolderNode subRoot = new FolderNode();
			subRoot.setName(source.getSimpleFileName());
			subRoot.setDisplayName(source.getSimpleFileName());
			addLeafNodesToRoot(source, subRoot);
			root.addChild(subRoot);
		}
		return root;
	}
	
	/**
	 * 获取XML数据表的预览数据
	 */
	@Override
	public PreviewDataModel doGetPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int topN) throws AbstractSourceException {
		// 构建运行时过滤器
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		// This return happens before ThreadCache is seeded, so there is nothing to clean up.
		if(prediction.isAlwaysFalse()){	//表达式为恒假,直接返回空表
			return new PreviewDataModel(new ArrayList<Object[]>());
		}
		
		XMLSource fileSource = (XMLSource) runtimeEntity.getSource();
		// 当前待处理sheetname的树形结构
		String[] xPath = getXPath(runtimeEntity.getAssociateName(), fileSource);
		AbstractFileModel model = new XmlParseDataModel(fileSource.getFileUrl(), xPath,
				fileSource);
		model.setFileSourceDomain(this);
		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();//获取下推的过滤信息
		// The row index starts at 0 and the row map holds one row's values keyed by column index;
		// both are per-thread and must be in place before topNRow runs, and the finally block
		// removes them even when parsing fails.
		Integer index = 0;
		ThreadCache.setIndex(index);
		ThreadCache.setRow(new HashMap<Integer, Object>(16));// 保存一行的值
		
		RunningTimeParams params = new RunningTimeParams();//承载所有运行时状态参数
		params.setRuntimeFilter(iRuntimeFilter);//设置过滤器
		params.setRuntimeEntity(runtimeEntity);
		params.setSource(fileSource);
		params.setTopN(topN);
		// topN is passed through unchanged with preview mode on; no writer or progress processor
		// is given to the model here.
		params.setPreview(true);
		
		ResultContent resultContent = null;
		try {
			resultContent = model.topNRow(params, null);
		} catch (DataSourcePersistenceException e) {
			// A persistence failure is rethrown unchecked, since this method declares only
			// AbstractSourceException.
			throw new RuntimeException(e);
		}finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
		}
		
		return new PreviewDataModel(resultContent.getPreviewResult());
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, AbstractSource source, String sheetName) throws AbstractSourceException {
		XMLSource fileSource = (XMLSource)source;
		Table table = getTable(sheetName, null, fileSource, qingContext);
		// The alias joins the simple file name and the table's display name with "_", e.g.
		// "orders.xml_item" for table "orders.xml/root/item".
		Entity entity = Entity.fromTable(table);
		entity.setAlias(fileSource.getSimpleFileName() + "_" + table.getDisplayName());
		
		return DesigntimeDataObject.createSingleDataObject(entity);
	}
	
	@Override
	public String doExtractData(QingContext qingContext,
			IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
			ProgressProcessor progressProcessor) throws AbstractSourceException,
			DataSourcePersistenceException {
		XMLSource fileSource = (XMLSource) runtimeEntity.getSource();
		// 当前待处理sheetname的树形结构
		String[] xPath = getXPath(runtimeEntity.getAssociateName(), fileSource);
		AbstractFileModel model = new XmlParseDataModel(fileSource.getFileUrl(), xPath,
				fileSource);
		model.setFileSourceDomain(this);
		Integer index = 0;
		ThreadCache.setIndex(index);
		ThreadCache.setRow(new HashMap<Integer, Object>());//保存一行的值
		ThreadCache.setRowWithCalculate(new HashMap<Integer, Object>());
		TraceSpan traceSpan = null;
		// The trace span and the filter check sit inside the try, so even the early null return
		// still clears ThreadCache and closes the span; if building the span fails,
		// TracerUtil.close receives null.
		try {
		//===trace code===
		traceSpan = TracerUtil.create(Messages.getMLS("XmlDataTable", "Xml数据表[", Messages.ProjectName.QING_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.QING_DATA));
		traceSpan.addClassMethodAttribute(getClass().getName() + ".extractData");
		traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA), runtimeEntity.getName());
		traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA), runtimeEntity.getAlias());
		
		// 构建运行时过滤器
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		// A skipped extraction returns null here, while a completed run returns an empty string.
		if(prediction.isAlwaysFalse()){	//表达式为恒假,不取数
			return null;
		}
		
		// 获取下推的过滤信息
		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
		RunningTimeParams params = new RunningTimeParams();//承载所有运行时状态参数
		params.setRuntimeFilter(iRuntimeFilter);
		params.setRuntimeEntity(runtimeEntity);
		params.setDataSourceWriter(dataSourceWriter);
		params.setSource(fileSource);
		params.setPreview(false);//非预览
		// Non-preview mode with topN -2 and the writer set requests the full table; the writer and
		// progress processor are handed to topNRow, whose return value is not used.
		params.setTopN(-2);//返回全表
		model.topNRow(params, progressProcessor);
		
		}finally{
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			TracerUtil.close(traceSpan);
		}
		
		return "";
	}

	// 去掉表名开头的"文件名/"，得到表的树形路径
	private String[] getXPath(String tableName, XMLSource fileSource) {
		String prefix = fileSource.getSimpleFileName() + "/";
		return (tableName.startsWith(prefix) ? tableName.substring(prefix.length()) : tableName).split("/");
	}

	/**
	 * 获取当前sheet,其包含的Table及类型等信息
	 * @param sheetName
	 * @param runtimeEntity
	 * @param fileSource
	 * @param qingContext
	 * @return
	 * @throws AbstractSourceException
	 */
	private Table getTable(String sheetName,
			RuntimeEntity runtimeEntity, XMLSource fileSource,
			QingContext qingContext) throws AbstractSourceException {
		// Builds the schema from the model's column index-to-name map and the set of value types
		// seen per column name; each column becomes a Field whose class name comes from filterType
		// and whose data type is parsed from that class name. runtimeEntity is not read here.
		Table table = null;
		// 当前待处理sheetname的树形结构
		String[] xPath = getXPath(sheetName, fileSource);
		
		String fileUrl = fileSource.getFileUrl();
		String sourceName = fileSource.getName();
		Integer index = 0;
		ThreadCache.setIndex(index);
		ThreadCache.setRow(new HashMap<Integer, Object>());//保存一行的值
		ThreadCache.setRowWithCalculate(new HashMap<Integer, Object>());
		
		AbstractFileModel model = null;
		try {
		model = new XmlParseDataModel(fileUrl, xPath, fileSource);
		model.setFileSourceDomain(this);
		
		table = new Table();
		table.setName(sheetName);
		table.setSource(sourceName);
		// For "orders.xml/root/item" the table name stays the full name and the display name is
		// "item".
		table.setDisplayName(xPath[xPath.length - 1]);
		
		Map<String,Set<String>> colTypeMap = model.getColTypeMap();
  		// Fields are added in the iteration order of getColIndexNameMap, so the table's column
  		// order follows that map.
  		for (Map.Entry<Integer, String> c : model.getColIndexNameMap().entrySet()) {
			Field field = new Field();
  			String columnName = c.getValue();
			field.setName(columnName);
			String className = filterType(colTypeMap.get(columnName));
			field.setClassName(className);
			/** 数据库表字段类型  **/
			field.setDataType(DataTypeUtil.parseDataType(className));
			table.addField(field);
		}
		} finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
		}
		
		return table;
	}
	
  	//对解析出来的类型进行转换
  	private String filterType(Set typeSet){
  		if(typeSet.contains("java.lang.String")){//有字符串 类型为字符串
  			return "java.lang.String";
  		}else if(typeSet.size() > 1){//有多种类型
  			return  calculate(typeSet);
  		}else if(typeSet.isEmpty() || typeSet.toArray()[0] == null){
  			return "java.lang.String";
  		}
  	// By this point the set holds exactly one non-null element, whose string form is returned.
  	return typeSet.size() > 0 ? typeSet.toArray()[0].toString() : "java.lang.String";
  	}
	
  	/**
  	 * 获取xml的返回数据总数(考虑了过滤条件)<br>
  	 * 
  	 */
	@Override
	public long doGetDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
		
		// 构建运行时过滤器
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		if(prediction.isAlwaysFalse()){	//表达式为恒假,数据总数为0
			return 0;
		}
		XMLSource fileSource = (XMLSource) runtimeEntity.getSource();

		// Unlike extraction, only the index and row map are seeded here, without the
		// calculated-row map.
		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();//获取下推的过滤信息
		Integer index = 0;
		ThreadCache.setIndex(index);
		ThreadCache.setRow(new HashMap<Integer, Object>());// 保存一行的值
		
		RunningTimeParams params = new RunningTimeParams();//承载所有运行时状态参数
		params.setRuntimeFilter(iRuntimeFilter);//设置过滤器
		params.setRuntimeEntity(runtimeEntity);
		params.setSource(fileSource);
		int rowCount = 0;
		try {
		
		// 当前待处理sheetname的树形结构
		String[] xPath = getXPath(runtimeEntity.getAssociateName(), fileSource);
		AbstractFileModel model = new XmlParseDataModel(fileSource.getFileUrl(), xPath,
				fileSource);
		model.setFileSourceDomain(this);
		// The count comes back as an int and is widened to long on return.
		rowCount = model.getTotalRowCount(params);
		
		}finally{
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
		}
		
		return rowCount;
	}
}
