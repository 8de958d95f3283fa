/*
 * Reads delimited text files as data sources, either comma-separated or plain text depending on
 * the suffix given at construction. It lists one entity per file, derives column names and types
 * from the header and the first rows, previews or extracts filtered rows, and counts rows. Every
 * read opens the file through getLocalFileInputStream, decodes it with the source's character set
 * and parses it with CSVReaderExt. Blank header cells get positional names, and repeated names are
 * numbered by a per-thread counter in ThreadCache. That counter lives only for the duration of one
 * read.
 */
package com.dornemex.bos.qing.data.domain.source.file.domain;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.trace.TraceSpan;
import com.dornemex.bos.qing.common.trace.TracerUtil;
import com.dornemex.bos.qing.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.bos.qing.data.domain.source.file.FileResult;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.parser.CSVReaderExt;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileAccessException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileParseException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.source.TextSource;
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
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文件数据源业务类
 */
public class TextSourceDomain extends AbstractFileSourceDomain{
	/**
	 * Prefix for the names of blank header cells; the cell's zero-based index is appended, so a
	 * blank third cell becomes "column2".
	 */
	private static final String COLUMN = "column";

	/**
	 * Extension expected at the end of file names, matched against the lower-cased name; it picks
	 * the leaf node type and is cut off to form entity names and aliases.
	 */
	private String suffix;
	
	/**
	 * suffix：.csv 或 .txt
 	 */
	public TextSourceDomain(String suffix) {
		this.suffix = suffix;
	}
	
	/**
	 * Builds the table structure: getColunms supplies the header names, then defineType reopens
	 * and rescans the file once per column, so a five-column file is read six times. Field i takes
	 * the name stored under index i and the inferred Java class name, which DataTypeUtil maps to a
	 * data type.
	 */
	public Table getTable(TextSource fileSource, String tableName) throws AbstractFileSourceException{
		Table table = null;
		FileResult result = getColunms(fileSource);
		table = new Table();
		table.setName(tableName);
		table.setSource(fileSource.getName());
		int columnCount = result.getColIndexAndNameMap().size();
		for(int col = 0; col < columnCount; col++){
			Field field = new Field();
			String columnName = result.getColIndexAndNameMap().get(col);
			field.setName(columnName);
			String className = defineType(col, fileSource);
			field.setClassName(className);
			field.setDataType(DataTypeUtil.parseDataType(className));
			table.addField(field);
		}
		return table;
	}

	@Override
	public AbstractNode getUsableEntities(QingContext qingContext, AbstractSource source)
			throws AbstractFileSourceException {
		FolderNode root = new FolderNode();
		addLeafNodesToRoot(source, root);
		return root;
	}

	/**
	 * 加入叶子节点
	 */
	private void addLeafNodesToRoot(AbstractSource source, FolderNode root) {
		// The cast requires a TextSource; any other source type raises ClassCastException.
		TextSource fileSource = (TextSource) source;
		LeafNode leafNode = new LeafNode();
		leafNode.setType("csv");
		// The type defaults to csv and switches to txt only for the exact suffix ".txt".
		if(suffix.equals(".txt")){
			leafNode.setType("txt");
		}
		// The extension position is found in the lower-cased name but cut from the original, so
		// "Sales.CSV" with suffix ".csv" yields "Sales" with its case kept; only the last
		// occurrence is removed, so "a.csv.csv" yields "a.csv".
		String fileName = fileSource.getFileName().substring(0, fileSource.getFileName().toLowerCase().lastIndexOf(suffix));
		leafNode.setName(fileName);
		leafNode.setDisplayName(fileName);
		leafNode.setCommentInfo(fileName);
		root.addChild(leafNode);
	}

	/**
	 * Adds one leaf per source, in list order, into a single shared folder.
	 */
	@Override
	public AbstractNode getUsableEntities(QingContext qingContext, List<AbstractSource> sources)
			throws AbstractFileSourceException {
		FolderNode root = new FolderNode();
		for(int i=0; i<sources.size(); i++){
			addLeafNodesToRoot(sources.get(i), root);
		}
		return root;
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, AbstractSource source, String tableName)
			throws AbstractFileSourceException {
		TextSource fs = (TextSource) source;
		Table table = getTable(fs, tableName);
		Entity entity = Entity.fromTable(table);
		// The alias is derived from the file name in the same way as the leaf name in
		// addLeafNodesToRoot.
		entity.setAlias(fs.getFileName().substring(
				0,
				fs.getFileName().toLowerCase().lastIndexOf(suffix)));
		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	@Override
	public PreviewDataModel doGetPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int rowCount)
			throws AbstractSourceException{
		TextSource fileSource = (TextSource) runtimeEntity.getSource();
		// When the prediction reports that the filter can never match, an empty preview is
		// returned without opening the file.
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		if (prediction.isAlwaysFalse()) {
			return new PreviewDataModel(new ArrayList<Object[]>());
		}

		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
		List<Object[]> result = Collections.emptyList();
		try {
			// Preview mode passes no writer and no progress processor; readAndFilter uses the
			// writer only when not previewing and checks the processor for null.
			result = readAndFilter(null, rowCount, fileSource, true, iRuntimeFilter, runtimeEntity,
					null);
		} catch (AbstractDataSourceException e) {
			// On these failures result keeps its empty initial value, so the caller receives a
			// preview with no rows instead of an exception.
			LogUtil.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			LogUtil.error(e.getMessage(), e);
		}
		return new PreviewDataModel(result);
	}

    /**
     * 读取并过滤
     * 
     * @param dataSourceWriter  数据写入器
     * @param rowCount          总上限
     * @param fileSource        数据源
     * @param isPreview         是否预览
     * @param iRuntimeFilter    运行时过滤器
     * @param runtimeEntity     运行时表
     * @param progressProcessor 进度条辅助工具
     * @return 预览的结果
     * @throws AbstractSourceException
     * @throws DataSourcePersistenceException
     * @throws InterruptedException
     */
	private List<Object[]> readAndFilter(IDataSourceWriter dataSourceWriter, int rowCount, TextSource fileSource,
			boolean isPreview, IRuntimeFilter iRuntimeFilter, RuntimeEntity runtimeEntity,
			ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
		FileResult fileResult = new FileResult();
		InputStreamReader streamReader = null;
		List<Object[]> previewResult = new ArrayList<Object[]>();
		CSVReaderExt ext = null;
		String path = fileSource.getFileUrl();
		String textLimitSign = fileSource.getTextLimitSign();

		// Resets the per-thread duplicate-name counter and row maps before parsing; the outer
		// finally removes them again, including after the early returns inside the loop.
		ThreadCache.setIndex(0);
		ThreadCache.setRow(new HashMap<String, String>());
		ThreadCache.setRowWithCalculate(new HashMap<>());

		ResultContent rc = new ResultContent();

		// Opened before the try, so an open failure propagates as FileSourceFileNotFoundException
		// or FileSourceFileAccessException.
		InputStream inputStream = getLocalFileInputStream(path);
		try {
			streamReader = new InputStreamReader(inputStream, fileSource.getCharacterSet());
			// The delimiter is the first character of the split sign; the text qualifier is the
			// first character of the limit sign, or a double quote when that sign is blank.
			ext = new CSVReaderExt(streamReader, fileSource.getSplitSign().charAt(0),
					StringUtils.isBlank(textLimitSign) ? '"' : textLimitSign.charAt(0));

			// rowIndex counts only non-empty records, because the continue for empty ones skips
			// the increment at the loop end; the first non-empty record becomes the header.
			int rowIndex = 0;
			// One map is reused for every record and cleared in the inner finally, so values from
			// one record never carry into the next.
			Map<String, String> row = new HashMap<String, String>();
			ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
			while (ext.isHasNext()) {
				// Checks the request context for interruption once per record, before the record
				// is read.
				ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
				String[] arr = ext.readNext();
				//达到总上限，执行预览时，直接返回已得到结果
				if (previewResult.size() >= rowCount && isPreview) {
					return previewResult;
				}
				try {
					if (null == arr || arr.length == 0) {
						continue;
					}
					// Header names have tabs turned into spaces and are trimmed before the
					// duplicate test, and one counter numbers duplicates across the whole header:
					// "a,a,b,b" becomes a, a_1, b, b_2.
					if (rowIndex == 0) {
						for (int n = 0; n < arr.length; n++) {
							String colName = StringUtils.isBlank(arr[n]) ? COLUMN + n : arr[n];
							colName = colName.replaceAll("\t", " ").trim();
							if (fileResult.getColIndexAndNameMap().containsValue(colName)) {
								Integer j = ThreadCache.getIndex() + 1;
								colName = colName + "_" + j;
								ThreadCache.setIndex(j);
							}
							fileResult.getColIndexAndNameMap().put(n, colName);
						}
						fileResult.setColumnCount(arr.length);
					} else {
						//rowIndex	计算字段使用第几行数据
						for (int j = 0; j < arr.length; j++) {
							// Each cell is keyed by its header name; cells past the header width
							// get the null name returned by the map lookup.
							row.put(fileResult.getColIndexAndNameMap().get(j), arr[j]);
						}
						// filterRow returns a list of output rows, which may be empty, for one
						// record. It receives the record position counting the header as 1, so the
						// first data record passes 2.
						List<Map<String, Object>> rowValueList = filterRow(rowIndex + 1, row, iRuntimeFilter,
								runtimeEntity, rc);
						//过滤满足的数据，写表或者展示预览数据
						if (CollectionUtils.isNotEmpty(rowValueList)) {
							for (Map<String, Object> rowValue : rowValueList) {
								Object[] objects = getOutputData(rowValue, runtimeEntity, isPreview);
								// dealOneRow is counted for every produced row, before the preview
								// limit check, so rows dropped at the limit are counted too.
								if(progressProcessor != null) {
									progressProcessor.dealOneRow();
								}
								if (isPreview) {
									// A record that yields several rows can overflow the preview;
									// the surplus is dropped and the loop returns when the next
									// record is read.
									if (previewResult.size() >= rowCount) {
										break;
									} else {
										previewResult.add(objects);
									}
								} else {
								    //非预览，需要落表
									dataSourceWriter.writeData(objects);
									if(progressProcessor != null) {
										progressProcessor.writeOneRow();
										if (progressProcessor.isDataLimit()) {
											// Stops the scan once the processor reports its data
											// limit; previewResult is still empty in this mode, so
											// no rows are returned.
											return previewResult;
										}
									}
								}
							}
						}
					}
				} finally {
					// Also runs on continue, leaving the reused row map empty for the next record.
					row.clear();
				}
				rowIndex++;
			}
		} catch (UnsupportedEncodingException e) {
			// Raised by InputStreamReader for an unknown character set name; it must precede the
			// IOException catch because it is a subclass, and both paths wrap as a parse error.
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			// Closes the reader, stream and parser together on every exit path.
			CloseUtil.close(streamReader, inputStream, ext);
		}
		return previewResult;
	}

	/**
	 * Extracts every matching row into the writer inside a trace span named after the entity
	 * alias. It returns null both after writing and when the filter can never match.
	 */
	@Override
	public String doExtractData(QingContext qingContext, IDataSourceWriter dataSourceWriter,
			RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {

		TraceSpan traceSpan = null;
		try {
			traceSpan = TracerUtil.create(Messages
					.getMLS("TXTDataTable", "TXT数据表[", Messages.ProjectName.QING_DATA)
					+ runtimeEntity.getAlias()
					+ Messages.getMLS("getData", "]取数", Messages.ProjectName.QING_DATA));
			traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
			traceSpan.addAttribute(
					Messages.getMLS("tableName", "数据表名", Messages.ProjectName.QING_DATA),
					runtimeEntity.getName());
			traceSpan.addAttribute(
					Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.QING_DATA),
					runtimeEntity.getAlias());
			TextSource fileSource = (TextSource) runtimeEntity.getSource();
			RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
			if (prediction.isAlwaysFalse()) {
				return null;
			}

			IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
			// rowCount -1 with isPreview false disables the preview limit, so only the progress
			// processor's data limit can end the scan early.
			readAndFilter(dataSourceWriter, -1, fileSource, false, iRuntimeFilter,
					runtimeEntity, progressProcessor);
		}
		finally {
			// Runs on every exit path, including the early null return and exceptions.
			TracerUtil.close(traceSpan);
		}
		return null;
	}

	/**
	 * Reads only the header: null records are skipped without advancing i, the first non-null one
	 * names the columns, and the loop ends at the next record. If the define-type row count is 0,
	 * the check fires before the header and the name map stays empty.
	 */
	private FileResult getColunms(TextSource textSource) throws AbstractFileSourceException {
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
		FileResult fileResult = new FileResult();
		Integer colIndex = 0;
		// Starts the duplicate-name counter at zero; the finally block removes it again.
		ThreadCache.setIndex(colIndex);
		String filePathName = textSource.getFileUrl();
		int rowNo = textSource.getDefineTypeRowCount();
		String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();

		InputStream inputStream = getLocalFileInputStream(filePathName);
		try {
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0),
					StringUtils.isBlank(textLimitSign) ? '"' : textLimitSign.charAt(0));
			int i = 0;
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (rowNo == i) {
					break;
				}
				if (null == arr) {
					continue;
				}
				if (i == 0) {
					for (int n = 0; n < arr.length; n++) {
						// Null or blank cells get the positional placeholder; the duplicate test
						// compares the trimmed name, and the numeric suffix is appended before
						// tabs are replaced and the name is trimmed.
						String colName = (null == arr[n] || StringUtils.isBlank(arr[n])) ? (COLUMN + n) : arr[n];
						if (fileResult.getColIndexAndNameMap().containsValue(colName.trim())) {
							Integer j = ThreadCache.getIndex() + 1;
							colName += "_" + j;
							ThreadCache.setIndex(j);
						}
						fileResult.getColIndexAndNameMap().put(n, colName.replaceAll("\t", " ").trim());
					}
					fileResult.setColumnCount(arr.length);
					i++;
					continue;
				}
				break;
			}
			return fileResult;
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			CloseUtil.close(streamReader, inputStream, ext);
		}
	}

	/**
	 * Infers one column's Java class name from the first getDefineTypeRowCount records, with the
	 * header counted as one of them. Each data record's trimmed cell goes through calculateType2,
	 * and the results are gathered in a set.
	 */
	private String defineType(int colIndex, TextSource textSource) throws AbstractFileSourceException{
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
		String className = null;
		String filePathName = textSource.getFileUrl();

		int rowNo = textSource.getDefineTypeRowCount();
		String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();

		InputStream inputStream = getLocalFileInputStream(filePathName);
		try{
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0), 
					StringUtils.isBlank(textLimitSign) ? '"' : textLimitSign.charAt(0));
			int i = 0;
			Set<String> set = new HashSet<String>();
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (rowNo == i) {
					break;
				}
				// 首行为表头，不参与类型推断
				if (null != arr && i != 0) {
					// A record shorter than the column index contributes an empty string for this
					// column.
					String v = (colIndex < arr.length) ? arr[colIndex] : "";
					v = v.trim();
					className = calculateType2(v);
				}
				// The set also receives className on the header pass, while it is still null, and
				// on a null record, where it repeats the previous record's type.
				set.add(className);
				i++;
				//一旦出现String类型，就不再检测下一行，直接使用String类型
				if ("java.lang.String".equals(className)) {
					break;
				}
			}
			// Resolution order: any String wins. Several entries, which include the header's null
			// once a data record has been typed, go to calculate. A lone null means no data record
			// was typed and falls back to String.
			if (set.contains("java.lang.String")) {
				return "java.lang.String";
			}
			if (set.size() > 1) {
				return calculate(set);
			}
			if (set.toArray()[0] == null) {
				return "java.lang.String";
			}
			return (set.size() > 0) ? set.toArray()[0].toString() : "java.lang.String";
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		}finally {
			CloseUtil.close(streamReader, inputStream, ext);
		}
	}

	/**
	 * 获取csv/txt文件数据行数
	 */
	@Override
	public long doGetDataCount(QingContext qingContext, RuntimeEntity runtimeEntity)
			throws AbstractFileSourceException {
		// Output rows are counted in one of two ways. Without filters or column-to-row settings,
		// only the header is parsed and ext.count() supplies the rest. Otherwise every record goes
		// through filterRow and the number of returned rows is added.
		InputStream inputStream = null;
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
		FileResult fileResult = new FileResult();
		TextSource textSource = (TextSource) runtimeEntity.getSource();
		String textLimitSign = textSource.getTextLimitSign();
		ThreadCache.setIndex(0);
		ThreadCache.setRow(new HashMap<String, String>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		int rowCount = 0;
		try {
			inputStream = getLocalFileInputStream(textSource.getFileUrl());
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, textSource.getSplitSign().charAt(0), 
					StringUtils.isBlank(textLimitSign) ? '"' : textLimitSign.charAt(0));

			// The file is already open here, so the early return of 0 still closes it through the
			// finally block.
			RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
			if (prediction.isAlwaysFalse()) {
				return 0;
			}

			IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
			int r = 0;
			Map<String, String> row = new HashMap<String, String>();
			ResultContent rc = new ResultContent();
			while (ext.isHasNext()) {
				// 无过滤且无列转行时，表头之后直接计数，不再逐行解析
				if (!hasFilterOrColumnToRow(runtimeEntity) && r != 0) {
					rowCount += ext.count();
					continue;
				}
				String[] arr = ext.readNext();
				// Empty records are skipped before r advances, so the first non-empty record is
				// the header, as in readAndFilter.
				if (null == arr || arr.length == 0) {
					continue;
				}
				if (r == 0) {
					for (int n = 0; n < arr.length; n++) {
						String colName = StringUtils.isBlank(arr[n]) ? (COLUMN + n) : arr[n].replaceAll("\t", " ").trim();
						// Duplicates are named as in the structure, e.g. "a,a" gives "a" and "a_1".
						if (fileResult.getColIndexAndNameMap().containsValue(colName)) {
							Integer j = ThreadCache.getIndex() + 1;
							colName += "_" + j;
							ThreadCache.setIndex(j);
						}
						fileResult.getColIndexAndNameMap().put(n, colName);
					}
					fileResult.setColumnCount(arr.length);
				} else {
					for (int j = 0; j < arr.length; j++) {
						row.put(fileResult.getColIndexAndNameMap().get(j), arr[j]);
					}
					// Passes the running output count plus one, so the first data record gets 1,
					// not the record position used by readAndFilter.
					List<Map<String, Object>> rowValue = filterRow(rowCount + 1, row, iRuntimeFilter,
							runtimeEntity, rc);
					if (CollectionUtils.isNotEmpty(rowValue)) {
						rowCount += rowValue.size();
					}
				}
				r++;
				// Cleared after each parsed record; skipped records never fill it.
				row.clear();
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			CloseUtil.close(streamReader, inputStream, ext);
		}
		return rowCount;
	}

	/**
	 * True when a pushdownable or non-pushdownable filter exists, or when column-to-row properties
	 * are set on the original entity or on the extract context. Any one of these forces
	 * record-by-record counting.
	 */
	private boolean hasFilterOrColumnToRow(RuntimeEntity runtimeEntity) {
		boolean isUnionColumnToRow = false;
		EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
		if (entityExtractContext != null) {
			isUnionColumnToRow = CollectionUtils.isNotEmpty(
					entityExtractContext.getColumnToRowProperties()) ? true : false;
		}
		return runtimeEntity.getUnPushdownableFilter() != null
				|| runtimeEntity.getPushdownableFilter() != null
				|| CollectionUtils.isNotEmpty(
						runtimeEntity.getOrinalEntity().getColumnToRowProperties())
				|| isUnionColumnToRow;
	}

	/**
	 * Looks the path up in the persistent data-modeling store first and falls back to the
	 * temporary upload area when it does not exist there.
	 */
	private InputStream getLocalFileInputStream(String filePathName)
			throws AbstractFileSourceException {
		IQingFileVisitor file = FileFactory.newFileVisitor(
				QingPersistentFileType.DATAMODELING_DS, filePathName);
		if (!file.exists()) {
			file = FileFactory.newFileVisitor(QingTempFileType.UPLOAD, filePathName);
		}

		try {
			return file.getInputStream();
		} catch (FileNotFoundException e) {
			throw new FileSourceFileNotFoundException(e);
		} catch (IOException e) {
			throw new FileSourceFileAccessException(e);
		}
	}
}
