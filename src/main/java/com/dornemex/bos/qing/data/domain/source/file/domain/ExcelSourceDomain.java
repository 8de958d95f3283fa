/*
 * Serves Excel workbooks as a data source. It lists sheets as selectable entities, derives a
 * sheet's column schema, and runs preview, row counting and full extraction through a workbook
 * reader. Every path picks Excel07Model or Excel03Model from the file name. Every path except
 * sheet listing gets the sheet name from an entity name shaped "simpleFileName/sheet". The runtime
 * paths first ask initRuntimeFilter whether the filter can never match, and if so they return
 * without building a reader. Before a reader is used, per-thread ThreadCache entries are set and
 * later removed in finally blocks, so that state lasts for exactly one call.
 */
package com.dornemex.bos.qing.data.domain.source.file.domain;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.bos.qing.data.domain.source.file.FileResult;
import com.dornemex.bos.qing.data.domain.source.file.model.AbstractFileModel;
import com.dornemex.bos.qing.data.domain.source.file.model.Excel03Model;
import com.dornemex.bos.qing.data.domain.source.file.model.Excel07Model;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceSheetNotFoundException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.source.ExcelSource;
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
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelSourceDomain extends AbstractFileSourceDomain{
	/**
	 * Lazily created shared instance. It is volatile so that the double-checked locking in
	 * newInstance hands other threads a fully constructed object.
	 */
	private volatile static AbstractFileSourceDomain thiz = null;

	/**
	 * The private constructor leaves newInstance as the only way to obtain an instance.
	 */
	private ExcelSourceDomain() {}

	public static AbstractFileSourceDomain newInstance() {
		// The unlocked check avoids synchronizing once the instance exists. The second check
		// inside the lock stops two threads that both saw null from creating two instances.
		if (thiz == null) {
			synchronized (ExcelSourceDomain.class) {
				if (thiz == null) {
					thiz = new ExcelSourceDomain();
				}
			}
		}
		return thiz;
	}
	
	/**
	 * Extension test: any file name whose ".xlsx", in any case, appears after position 0 is read as Excel 2007+,
	 * everything else as Excel 97-2003.
	 */
	private String XLSX =".xlsx";
	
	@Override
	public AbstractNode getUsableEntities(QingContext qingContext, AbstractSource source) throws AbstractSourceException {
		FolderNode root = new FolderNode();
		addLeafNodesToRoot(source,root);
    	return root;
	}

	private void addLeafNodesToRoot( AbstractSource source ,FolderNode root) throws AbstractSourceException {
		// The cast is unconditional, so a source of another type fails with ClassCastException.
		ExcelSource fileSource = (ExcelSource) source;
    	String fileName = fileSource.getFileName();//含后缀名 
    	String fileUrl = fileSource.getFileUrl();
    	List<String> sheets = new ArrayList<String>();
    	// Example: "Report.XLSX" lowercases to "report.xlsx", where ".xlsx" is found at index 6 >
    	// 0, so Excel07Model is used.
    	if(fileName.toLowerCase().lastIndexOf(XLSX)>0){
    		sheets = new Excel07Model(fileUrl).getTableNames();
    	}else{
    		sheets = new Excel03Model(fileUrl).getTableNames();
    	}
    
    	int sheetCount = sheets.size();
    	for(int i =0;i<sheetCount;i++){
    		String name = sheets.get(i);
    		LeafNode leafNode = new LeafNode();
    		// This "simpleFileName/sheet" name is what later arrives as the entity's associate
    		// name. The other methods take the text after the first "/" to recover the sheet, e.g.
    		// "sales/Q1" gives "Q1".
    		leafNode.setName(fileSource.getSimpleFileName()+"/"+name);
    		leafNode.setDisplayName(name);
    		leafNode.setCommentInfo(name);
    		leafNode.setType("excel");
    		root.addChild(leafNode);
    	}
	}

	@Override
	public AbstractNode getUsableEntities( QingContext qingContext, List<AbstractSource> sources) throws AbstractSourceException {
    	FolderNode root = new FolderNode();
    	
    	// Each source becomes a folder named after its simple file name holding its own sheet
    	// leaves, so equal sheet names in different files stay apart.
    	for (int i = 0; i < sources.size(); i++) {
    		ExcelSource source = (ExcelSource) sources.get(i);
    		FolderNode subRoot = new FolderNode();
    		subRoot.setName(source.getSimpleFileName());
    		subRoot.setDisplayName(source.getSimpleFileName());
    		addLeafNodesToRoot( source ,subRoot);
    		root.addChild(subRoot);
    	}
    	return root;
	}

	@Override
	public PreviewDataModel doGetPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int topN) throws AbstractSourceException {
		ExcelSource fileSource = (ExcelSource) runtimeEntity.getSource();	
        String fileName = fileSource.getFileName(); 
    	String fileUrl = fileSource.getFileUrl();
    	
    	RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		// A filter that can never match yields an empty preview before the workbook reader is
		// built.
		if (prediction.isAlwaysFalse()) {
			return new PreviewDataModel(new ArrayList());
		}
    	
	    IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
	    // The reader and the domain callbacks share the column index and current-row map through
	    // ThreadCache, so these must be set before topNRow runs. The finally block clears them so
	    // nothing leaks into later work on this thread.
	    Integer colIndex=0;
	    ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        
     	RunningTimeParams params = new RunningTimeParams();
		params.setFileSourceDomain(this);
		params.setRuntimeFilter(iRuntimeFilter);
		params.setRuntimeEntity(runtimeEntity);
    	params.setSource(fileSource);
		params.setTopN(topN);
		params.setPreview(true);
		
		ResultContent rc =null;	
		AbstractFileModel model =null ;
		try {
		     if(fileName.toLowerCase().lastIndexOf(XLSX)>0){
	    	    	// With no "/" in the associate name, indexOf returns -1, +1 gives 0, and the
	    	    	// whole name is used as the sheet name.
	    	    	model = new Excel07Model(fileUrl,
	    	    			runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
				}else{
			    	 model = new Excel03Model(fileUrl,
			    			 runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
				}
		     model.setFileSourceDomain(this);
			 rc =model.topNRow(params,null);
			 
		}catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			return new PreviewDataModel(new ArrayList(),e.getMessage());
		}finally{
			 ThreadCache.removeIndex();
		     ThreadCache.removeRow();
		}
		// Messages are joined with CRLF only between entries, e.g. ["a","b"] gives "a\r\nb". An
		// empty list gives "".
		StringBuilder msg = new StringBuilder(); 
		if (null!=rc) {
		    List<String> messages = rc.getMessages();
		    if (messages.size()>0) {
			   for (int index = 0;index < messages.size();index++) {
				  msg.append(messages.get(index));
				  if(index<messages.size()-1){
					  msg.append("\r\n");
				  }
			   }
		    }
		    return new PreviewDataModel(rc.getPreviewResult(),msg.toString());
		}
		return new PreviewDataModel(null,msg.toString());
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, AbstractSource source, String sheetName) throws AbstractSourceException {
        ExcelSource fileSource = (ExcelSource) source;
   		Table table = getTable( sheetName ,null,fileSource,qingContext);
		Entity entity = Entity.fromTable(table);
		// Example: simple file name "sales" and sheet name "sales/Q1" give the alias "sales_Q1".
		entity.setAlias(fileSource.getSimpleFileName()+"_"+sheetName.substring(sheetName.indexOf("/")+1));
		return DesigntimeDataObject.createSingleDataObject(entity);
	}
	
	@Override
	public String doExtractData(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException {
		ExcelSource fileSource = (ExcelSource) runtimeEntity.getSource();
	        	
        String fileName = fileSource.getFileName();//含后缀名 
    	String fileUrl = fileSource.getFileUrl();   	
	    Integer colIndex =0;
	    ThreadCache.setIndex(colIndex);
	    ThreadCache.setRow(new HashMap<>());
		// Extraction also sets the calculated-row map, which the preview path does not set.
		ThreadCache.setRowWithCalculate(new HashMap<>());

	    TraceSpan traceSpan = null;
		try {
			    // The span is created inside try, so the finally block closes it on every exit,
			    // including the early return for an always-false filter.
			    traceSpan = TracerUtil.create(Messages.getMLS("excelDataTable", "Excel数据表[", Messages.ProjectName.QING_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.QING_DATA));
			    traceSpan.addClassMethodAttribute(getClass().getName() + ".extractData");
			    traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA), runtimeEntity.getName());
			    traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA), runtimeEntity.getAlias());
			    
	        	RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
				if (prediction.isAlwaysFalse()) {
					// This null is the same value a successful extraction with no messages
					// returns.
					return null;
				}

				IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
		    	RunningTimeParams params = new RunningTimeParams();
				params.setFileSourceDomain(this);
				params.setRuntimeFilter(iRuntimeFilter);
				params.setRuntimeEntity(runtimeEntity);
				// Unlike preview, this path gives the reader the data source writer, the source
				// runtime entity and the progress processor.
				params.setDataSourceWriter(dataSourceWriter);
				params.setSource(fileSource);
				params.setPreview(false);
				// Extraction hands the reader a fixed -2 here, while preview passes the caller's
				// topN.
				params.setTopN(-2);
				params.setSourceRuntimeEntity(runtimeEntity.getSourceRuntimeEntity());
				ResultContent rc =null;			
				AbstractFileModel model =null ;
				   if(fileName.toLowerCase().lastIndexOf(XLSX)>0){
		    	    	model = new Excel07Model(fileUrl,
		    	    			runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
					}else{
				    	 model = new Excel03Model(fileUrl,
				    			 runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
					}
				 model.setFileSourceDomain(this);
				 rc =model.topNRow(params,progressProcessor);
			
					StringBuilder msg = new StringBuilder(); 
					if (null!=rc) {
					    List<String> messages = rc.getMessages();
					    if (messages.size()>0) {
						   for (int index = 0;index < messages.size();index++) {
							  msg.append(messages.get(index));
							  if(index<messages.size()-1){
								  msg.append("\r\n");
							  }
						   }
					    }	
					}
					// A blank joined message becomes null. Otherwise the CRLF-joined messages are
					// returned.
					return StringUtils.isBlank(msg.toString())?null:msg.toString();
		} finally {
			    ThreadCache.removeIndex();
		        ThreadCache.removeRow();
		        ThreadCache.removeRowWithCalculate();
	    	    TracerUtil.close(traceSpan);
		    }
	}




	/**
	 * Builds the design-time Table for a sheet, with one Field per entry of the reader's
	 * column-index-to-name map. Each Field's class name comes from model.getColType and is
	 * converted by DataTypeUtil into a data type. Unlike the runtime paths, the reader is given
	 * the source's defineTypeRowCount.
	 */
	private Table getTable( String sheetName , RuntimeEntity runtimeEntity ,
			ExcelSource fileSource ,QingContext qingContext) throws AbstractSourceException {
		// A missing sheet throws FileSourceSheetNotFoundException here, before any ThreadCache
		// state is set, so there is nothing to clean up.
		checkTableExist(fileSource, sheetName.substring(sheetName.indexOf("/")+1));
		Table table = null;
		String fileName = fileSource.getFileName();
    	String fileUrl = fileSource.getFileUrl();
    	String sourceName = fileSource.getName();
    	FileResult result = new FileResult();
        Integer colIndex =0;
        ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		AbstractFileModel model =null ;
		try{
		   if ( fileName.toLowerCase().lastIndexOf( XLSX ) > 0 ) {
	    	    	model = new Excel07Model(fileUrl,sheetName.substring(sheetName.indexOf("/")+1),
	    	    			fileSource.getDefineTypeRowCount());
			} else {
		    	 model = new Excel03Model(fileUrl,sheetName.substring(sheetName.indexOf("/")+1)
		    			, fileSource.getDefineTypeRowCount());
			}
		   model.setFileSourceDomain(this);
		   if (null!=result) {
			   table = new Table();
			   // The table keeps the full "file/sheet" name, not just the sheet part.
			   table.setName(sheetName);
			   table.setSource(sourceName);
			   // Fields are added in the iteration order of the map the reader returns.
			   for (Map.Entry<Integer, String> c : model.getColIndexNameMap().entrySet())  {
   					Field field = new Field();
   					String columnName = c.getValue();
   					field.setName(columnName);
   					String className = model.getColType(c.getKey());
   					field.setClassName(className);
   					field.setDataType(DataTypeUtil.parseDataType(className));
   					table.addField(field);
   			   }
		   }
		}finally{
			ThreadCache.removeIndex();
		    ThreadCache.removeRow();
		    ThreadCache.removeRowWithCalculate();
		}
		return table;
	}
	
	@Override
	public long doGetDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
		ExcelSource fileSource = (ExcelSource) runtimeEntity.getSource();
		String fileName = fileSource.getFileName();//含后缀名 
    	String fileUrl = fileSource.getFileUrl();
		
    	RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		if (prediction.isAlwaysFalse()) {
			// Zero rows when the filter can never match, without building a reader.
			return 0l;
		}
    	
	    IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
	    Integer colIndex=0;
	    ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<>());
        
     	RunningTimeParams params = new RunningTimeParams();
		params.setFileSourceDomain(this);
		params.setRuntimeFilter(iRuntimeFilter);
		params.setRuntimeEntity(runtimeEntity);
    	params.setSource(fileSource);
		int count=0;
		AbstractFileModel model = null;
		try {
		   if(fileName.toLowerCase().lastIndexOf(XLSX)>0){
	    	    model = new Excel07Model(fileUrl,
	    	    	   runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			 }else{
			   model = new Excel03Model(fileUrl,
			    	runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}
			model.setFileSourceDomain(this);
		    // The int count is widened to long on return.
		    count = model.getTotalRowCount(params);
		   
		} finally {
			ThreadCache.removeIndex();
		    ThreadCache.removeRow();
		    ThreadCache.removeRowWithCalculate();
		}
		return count;
	}

	@Override
	public String getEntityTitle(QingContext qingContext, AbstractEntity entity) {
		// The title is the localized initial-name label, a colon and the alias, e.g.
		// "<label>:sales_Q1".
		String prefix = Messages.getMLS(qingContext.getIi18nContext(), "initialName", "初始名称",Messages.ProjectName.QING_DATA);
	    return prefix + ":" + entity.getAlias();
	}
	
	/**
	 * Builds a reader only to list the sheet names. The match is exact and case-sensitive, because
	 * List.contains compares with equals.
	 */
	private void checkTableExist(ExcelSource fileSource, String sheetName) throws AbstractSourceException {
        String fileName = fileSource.getFileName();//含后缀名 
    	String fileUrl = fileSource.getFileUrl();
    	List<String> sheets = new ArrayList<String>();
    	if(fileName.toLowerCase().lastIndexOf(XLSX)>0){
    		sheets =new Excel07Model(fileUrl).getTableNames();
    	}else{
    		sheets =new Excel03Model(fileUrl).getTableNames();
    	}
    	if(!sheets.contains(sheetName)) {
    		throw new FileSourceSheetNotFoundException();
    	}
    }
	
	
}
