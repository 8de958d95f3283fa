/*
 * Reads .xlsx workbooks by streaming sheet XML through SAX, and keeps per-workbook metadata (sheet
 * names, column names and types, row counts, merge cells) in an ExcelFastMeta stored under the
 * file name. The constructor loads saved metadata, or else builds it: it reads sheet names through
 * XSSFReader, scans the tail of each sheet's zip entry for the last row number and mergeCell refs,
 * and saves once. Each public getter returns the cached value when there is one; otherwise it runs
 * a full SAX pass through doParseSheet with a row handler, persists the result, and adopts the
 * metadata object the writer returns. A sheetAttributeCache map passed along one call chain lets
 * repeated passes reuse the parsed shared strings and styles tables.
 */
package com.dornemex.bos.qing.data.domain.source.file.parser;

import com.dornemex.bos.qing.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.excel07.Excel07SaxReader;
import com.dornemex.bos.qing.data.domain.source.file.excel07.ExcelFastMeta;
import com.dornemex.bos.qing.data.domain.source.file.excel07.ExcelMetaInfoReadAndWriter;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.ColumnNameRowHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.ColumnTypeHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.FullExtractRowContentHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.PreviewRowContentHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.RowContentHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.TotalRowCountHandler;
import com.dornemex.bos.qing.data.domain.source.file.excel07.rowhandler.TotalRowCountHandlerWithNoFilter;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileParseException;
import com.dornemex.bos.qing.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.bos.qing.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.FilterItem;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.FileUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Excel07Parser {

	/**
	 * Keys under which doParseSheet stores the parsed tables in sheetAttributeCache, so later
	 * passes in the same call chain skip reparsing them.
	 */
	private static final String STYLES_TABLE = "stylesTable";
	private static final String SHARED_STRINGS_TABLE = "sharedStringsTable";
	/**
	 * Searched as plain text in the raw sheet XML; the marker is 7 characters long and is followed
	 * by the opening quote of the row number.
	 */
	private static final String ROW_ELEMENT_FLAG = "<row r=";
	private static final String SHEET_DATA_END_FLAG = "</sheetData>";
	private String filePath;
	/**
	 * Replaced whenever a writer update returns a non-null metadata object, so reads after an
	 * update see the persisted state.
	 */
	private ExcelFastMeta fastMeta;
	//sheet名称到原始的sheet文件名称映射
	private Map<String, String> sheetToSheetFileNameMap = new HashMap<String, String>();

	/**
	 * 构造方法，读取已保存的excel元信息，没有则初始化
	 * @param filePath 文件名包含文件夹路径
	 * @throws AbstractFileSourceException
	 */
	public Excel07Parser(String filePath) throws AbstractFileSourceException {
		this.filePath = filePath;
		ExcelMetaInfoReadAndWriter metaReader = new ExcelMetaInfoReadAndWriter();
		
		// The text after the last separator is the metadata key; with no separator, lastIndexOf
		// gives -1 and the whole path is used.
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		fastMeta = metaReader.readExcelMeta(fileName);
		// Null means no metadata was saved for this file name yet, so it is built from the
		// workbook.
		if (fastMeta == null) {
			fastMeta = new ExcelFastMeta();
			fastMeta.setOriginalExcelFileName(fileName);
			// fastMeta must exist before this call, because initExceBaseMetas writes sheet names,
			// counts and merges into it.
			initExceBaseMetas();
		}
	}
	/**
	 * 初始化一些常用场景下的需要的内容，如整表行数,表名，合并单元格
	 * @throws AbstractFileSourceException
	 */
	private void initExceBaseMetas() throws AbstractFileSourceException {
		
		// Must run before the tail scan, because findSheetName matches zip entries through the
		// sheet names and the name-to-file map that this fills.
		readTableNames();
		
		Map<String, Long> unSucceedSheetMap = new HashMap<String, Long>();
		// Every pass scans all sheet entries again; an entry still in the map uses its doubled
		// tail length. The loop stops once a pass leaves the map empty, and a failure clears the
		// map to stop it.
		do {
			//未能读取到信息的sheet以加倍的读取长度重试
			readTotalRowCountAndMergeCellInfo(unSucceedSheetMap);
		} while (unSucceedSheetMap.size() > 0);

		//实际一次性保存所有信息
		saveExcelFastMeta();
	}

	/**
	 * 从每个sheet文件的尾部获取总行数及mergecell信息
	 * @param unSucceedSheetMap 未读取成功的sheet文件及下次尝试读取的尾部长度
	 */
	private void readTotalRowCountAndMergeCellInfo(
			Map<String, Long> unSucceedSheetMap) {
		long start = System.currentTimeMillis();
		File zipFile = FileUtil.newFile(this.filePath);
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			Enumeration<?> entries = zip.entries();
			while (entries.hasMoreElements()) {
				// 获取xlsx中的文件
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String zipEntryName = entry.getName();
				// Non-sheet entries such as styles or shared strings give null and are skipped.
				String currentSheet = findSheetName(zipEntryName);

				if (null == currentSheet) {
					unSucceedSheetMap.remove(zipEntryName);
					continue;
				}
				InputStream in = zip.getInputStream(entry);
				// Default tail is 2 MiB (2,097,152 bytes); a retried entry uses the length stored
				// for it in the map.
				long reservedSize = 1024 * 1024 * 2; // 2M
				if (unSucceedSheetMap.containsKey(zipEntryName)) {
					reservedSize = unSucceedSheetMap.get(zipEntryName);
				}
				long availableSize = in.available();
				long skipLength = 0;
				// Example: 5,000,000 bytes available with a 2,097,152-byte tail gives a skip of
				// 2,902,848; a smaller entry is read whole with skipLength 0.
				if (availableSize > reservedSize) {
					skipLength = availableSize - reservedSize;
				}

				// The skip can land in the middle of an element; only ASCII markers are searched
				// for, so the text before the first full marker is ignored.
				in.skip(skipLength);

				int totalRow = -1;
				List<MergeCellRange> mergeCellRanges = new ArrayList<MergeCellRange>();

				int sheetDataEndIndex = -1;
				StringBuilder stringBuilder = new StringBuilder();
				int len;
				byte[] buffer = new byte[1024];
				len = -1;
				// The whole tail is held in memory as one string, so the tail length bounds memory
				// use.
				while ((len = in.read(buffer)) != -1) {
					stringBuilder.append(new String(buffer, 0, len, "UTF-8"));
				}
				
				sheetDataEndIndex = stringBuilder.lastIndexOf(SHEET_DATA_END_FLAG);
				// 整个文件已读完仍找不到数据区结束标记，则放弃解析
				if (sheetDataEndIndex == -1 && skipLength == 0) {
					unSucceedSheetMap.remove(zipEntryName);
					continue;
				}// 还有未读完的，那么需要在尝试读取一次
				else if (sheetDataEndIndex <= 0 && skipLength > 0) {
					unSucceedSheetMap.put(zipEntryName, reservedSize * 2);
					continue;
				}
				// Searches backwards from the end marker, so it finds the row element closest to
				// the end of the data section.
				int lastRowBeginIndex = stringBuilder.lastIndexOf(ROW_ELEMENT_FLAG,  sheetDataEndIndex);
				if (lastRowBeginIndex < 0) {
					// The tail can start past the last row element, so no row start is found
					// before the end tag; a longer tail is read next time, unless the whole entry
					// was already read.
					if (skipLength > 0) {
						unSucceedSheetMap.put(zipEntryName, reservedSize * 2);
					} else {
						unSucceedSheetMap.remove(zipEntryName);
					}
					continue;
				}

				// Starts one past the opening quote to find the closing quote; e.g. for <row
				// r="120" the value starts at index +8 and ends at the quote after 120.
				int endRowNumberIndex = stringBuilder.indexOf("\"", lastRowBeginIndex + ROW_ELEMENT_FLAG.length() + 1);
				if (endRowNumberIndex > lastRowBeginIndex) {
					// Offset 8 is the marker plus the opening quote; the example above gives
					// totalRow 120.
					totalRow = Integer.parseInt(stringBuilder.substring(lastRowBeginIndex + 8, endRowNumberIndex));
				}
				//合并单元格信息位于数据区之后，从数据区结束处开始查找
				int tempMergeSearchIndex = sheetDataEndIndex;
				int nextMergeSearchIndex = tempMergeSearchIndex;
				// Advancing the start past each found marker keeps the same mergeCell from
				// matching again.
				while ((tempMergeSearchIndex = stringBuilder.indexOf("<mergeCell ref=", nextMergeSearchIndex)) != -1) {
					nextMergeSearchIndex = tempMergeSearchIndex + "<mergeCell ref=".length();
					if (-1 != tempMergeSearchIndex) {
						// This marker includes the opening quote, so for <mergeCell ref="A1:B2"/>
						// the substring is A1:B2, which is passed to MergeCellRange.parse.
						int endIndex = stringBuilder.indexOf("\"", tempMergeSearchIndex + "<mergeCell ref=\"".length());
						if (endIndex > tempMergeSearchIndex) {
							String mergeCellInfo = stringBuilder.substring(tempMergeSearchIndex + "<mergeCell ref=\"".length(), endIndex);
							mergeCellRanges.add(MergeCellRange.parse(mergeCellInfo));
						}
					}
				}

				// Count and merges are stored only together; when no row number was parsed,
				// neither is stored and getMergeCell later reads them by SAX.
				if (totalRow != -1) {
					// 去掉标题行
					fastMeta.setTotalCount(currentSheet, totalRow - 1);
					fastMeta.setMergeCellRanges(currentSheet, mergeCellRanges);
				}
				in.close();
				// Success removes the entry, so it is not retried with a longer tail.
				unSucceedSheetMap.remove(zipEntryName);
			}
		} catch (Exception e) {
			// Clearing the map ends the retry loop; anything already stored in fastMeta is kept,
			// and getters fill the gaps by full parsing.
			unSucceedSheetMap.clear();
			LogUtil.error("init excel total row and merge cell info error,this will not inflect bussiness,"
					+ "but will read whole excel ", e);
		} finally {
			CloseUtil.close(zip);
		}
		long endTime = System.currentTimeMillis();

		LogUtil.info("init total row and merge cel info time:" + (endTime - start));
	}

	/**
	 * Linear search over the sheet names; returns null when the entry belongs to no sheet.
	 */
	private String findSheetName(String zipEntryName) {
		String currentSheet = null;
		for (String sheetName : fastMeta.getSheetNames()) {
			String sheetRawFileName = sheetToSheetFileNameMap.get(sheetName);
			if (zipEntryName.equals(sheetRawFileName)) {
				currentSheet = sheetName;
				break;
			}
		}
		return currentSheet;
	}
	
	public void saveExcelFastMeta() {
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		// Writes only when the metadata reports a change, so reopening a file with saved metadata
		// does no write.
		if (fastMeta.isContentChanged()) {
			String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
			writer.writeExcelFastMeta(fileName, fastMeta);
		}
	}
	
	public String getFilePath() {
		return this.filePath;
	}
	
	/**
	 * Sheet names come from metadata when loaded or built; otherwise the package is opened and
	 * read.
	 */
	public List<String> getTableNames() throws AbstractFileSourceException {
		if (fastMeta.getSheetNames() != null) {
			return fastMeta.getSheetNames();
		}
		
		readTableNames();
		return fastMeta.getSheetNames();
	}
	
	private void readTableNames() throws AbstractFileSourceException {
		OPCPackage xlsxPackage = null;
		try {
			xlsxPackage = OPCPackage.open(this.filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			// The iterator yields sheets in workbook order, so sheetNames keeps that order.
			XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			List<String> sheetNames = new ArrayList<String>(10);
			while (iter.hasNext()) {
				iter.next();
				sheetNames.add(iter.getSheetName());
				//sheet名称与实际文件的映射，便于按名称从sheet文件中获取数据
				String sheetOriginalFileName = iter.getSheetPart().getPartName().getName();
				// OPC part names start with "/", e.g. /xl/worksheets/sheet1.xml; dropping it gives
				// xl/worksheets/sheet1.xml, the form ZipEntry names use.
				sheetToSheetFileNameMap.put(iter.getSheetName(),  sheetOriginalFileName.substring(1));
			}
			fastMeta.setSheetNames(sheetNames);
		} catch (Exception e) {
			// Any failure while opening or iterating the package is wrapped as a file parse error.
			throw new FileSourceFileParseException(e);
		} finally {
			CloseUtil.close(xlsxPackage);
		}
	}
	/**
	 * sax模式解析excel，获取原始列title列表 (对这种方式：存在获取excel字段时间过长的情况，通过excel metainfo 将原始字段持久化，避免下次重复获取)
	 * @throws DataSourcePersistenceException 
	 */
	public Map<Integer, String> getColumnIndexMap(String sheetName, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		
		// Saved column names are returned without parsing the sheet.
		if (fastMeta.getColIndexMap(sheetName) != null) {
			return fastMeta.getColIndexMap(sheetName);
		}
		
		ColumnNameRowHandler columnNameRowHandler = new ColumnNameRowHandler();
		// Merge cells are fetched first, which may itself run a SAX pass, so the header row is
		// read with merged values applied.
		Excel07SaxReader contentSaxHandler = Excel07SaxReader
				.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), columnNameRowHandler);
		doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
		
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		// Persists the column map; a non-null return replaces the in-memory metadata.
		ExcelFastMeta updatedMeta = writer.updateColIndex(fileName, sheetName, columnNameRowHandler.getHandleResult());
		if (null != updatedMeta) {
			this.fastMeta = updatedMeta;
		}
		// The handler's result is returned even when the writer returns null.
		return columnNameRowHandler.getHandleResult();
	}
	/**
	 * 获取excel中数据区的合并单元格信息
	 */
	public List<MergeCellRange> getMergeCell(String sheetName, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		List<MergeCellRange> mergeCellRanges = fastMeta.getMergeCellRanges(sheetName);
		// Null means unknown; an empty list is a cached answer and is returned as is.
		if (mergeCellRanges != null) {
			return mergeCellRanges;
		}

		// A pass without filters counts every row and gathers merge cells, and both are persisted
		// together.
		TotalRowCountHandlerWithNoFilter rowCountHandler = new TotalRowCountHandlerWithNoFilter();
		Excel07SaxReader handler = Excel07SaxReader.newMergeCellReader(rowCountHandler);
		doParseSheet(sheetName, handler, sheetAttributeCache);
		
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		int totalCount = rowCountHandler.getHandleResult().getTotalRowCount();
		// The reader context collects the merge cells during the pass; the unrepeated list is what
		// gets stored and returned.
		List<MergeCellRange> mergeCellRangeList = handler.getContext().getUnrepeatedMergeCells();
		ExcelFastMeta updatedMeta = writer.updateMergeRangeAndTotalCounts(fileName, sheetName, totalCount,
				mergeCellRangeList);
		if (null != updatedMeta) {
			this.fastMeta = updatedMeta;
		}
		return mergeCellRangeList;
	}
	
	public ResultContent topNRow(String sheetName, RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		boolean isPreview = params.isPreview();

		RowContentHandler rowDataHandler = null;
		
		// Shared across getColumnIndexMap, getMergeCell and doParseSheet in this call, so the
		// shared strings and styles tables are parsed only once.
		Map<String, Object> sheetAttributeCache = new HashMap<String, Object>();
		
		// Preview and full extraction differ only in the handler; the SAX pass is the same.
		if (isPreview) {
			rowDataHandler = new PreviewRowContentHandler(params, getColumnIndexMap(sheetName, sheetAttributeCache));
		} else {
			rowDataHandler = new FullExtractRowContentHandler(params, progressProcessor,
					getColumnIndexMap(sheetName, sheetAttributeCache));
		}

		Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName,
				sheetAttributeCache), rowDataHandler);
		doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
		// Read after parsing; an early stop through InterruptedSAXException still leaves the rows
		// collected so far.
		return rowDataHandler.getHandleResult();
	}
	
	public Map<Integer, String> getColumeTypeMap(String sheetName, int limitRowCount) throws AbstractFileSourceException, DataSourcePersistenceException{
		// Saved column types are returned without parsing.
		if (fastMeta.getColTypes(sheetName) != null) {
			return fastMeta.getColTypes(sheetName);
		}
		
		Map<String, Object> sheetAttributeCache = new HashMap<String, Object>();
		Map<Integer, String> colIndexMap = getColumnIndexMap(sheetName, sheetAttributeCache);
		// limitRowCount is handed to the handler, which decides how many rows it samples.
		ColumnTypeHandler columnTypeHandler = new ColumnTypeHandler(colIndexMap, limitRowCount);
		Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), columnTypeHandler);
		doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
		Map<Integer, String> colTypes = new HashMap<Integer, String>(colIndexMap.size());
		//统计各个sheet中的字段的最终类型
		for (Map.Entry<Integer, String> entry : colIndexMap.entrySet()) {
			// Types are gathered under the column name and reduced by caculateColumnType; the
			// result is keyed by column index.
			Set<String> types = columnTypeHandler.getHandleResult().get(entry.getValue());
			String finalType = AbstractFileSourceDomain.caculateColumnType(types);
			colTypes.put(entry.getKey(), finalType);
		}
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		// Persisted, so later calls hit the cache above.
		ExcelFastMeta updatedMeta = writer.updateColTypes(fileName, sheetName, colTypes);
		if (null != updatedMeta) {
			this.fastMeta = updatedMeta;
		}
		return colTypes;
	}
	
	public int getTotalRowCount(String sheetName, RunningTimeParams params) throws AbstractFileSourceException, DataSourcePersistenceException{
		//过滤条件及列转行设置的md5与存储的一致则直接读取元数据，否则重新统计整个SHEET的行数
		String originalFilterMd5 = fastMeta.getFilterMd5(sheetName);
		List<FilterItem> filterItems = params.getRuntimeEntity().getFilters();
		StringBuilder sb = new StringBuilder();
		for (FilterItem filter : filterItems) {
			sb.append(filter);
		  }
		List<ColumnToRowProperty> columnToRowProperties = params.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties();
		if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
			for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
				sb.append(columnToRowProperty);
			}
		}

		List<ColumnToRowProperty> unionColumnToRowProperties = null;
		EntityExtractContext entityExtractContext = params.getRuntimeEntity().getEntityExtractContext();
		if (entityExtractContext != null) {
			unionColumnToRowProperties = entityExtractContext.getColumnToRowProperties();
			if (unionColumnToRowProperties != null) {
				for (ColumnToRowProperty columnToRowProperty : unionColumnToRowProperties) {
					sb.append(columnToRowProperty);
				}
			}
		}

		String md5 = DigestUtils.md5Hex(sb.toString());
		// Same settings as the stored count, so the saved count is reused.
		if (originalFilterMd5 != null && md5.equals(originalFilterMd5)) {
			return fastMeta.getTotalCount(sheetName);
		} else if (null == originalFilterMd5) {
			// 没有过滤条件才能直接返回上一次的结果
			if (filterItems.isEmpty() && CollectionUtils.isEmpty(columnToRowProperties)
					&& CollectionUtils.isEmpty(unionColumnToRowProperties)
					&& fastMeta.getTotalCount(sheetName) > 0) {
				return fastMeta.getTotalCount(sheetName);
			}
		}
		
		Map<String, Object> sheetAttributeCache = new HashMap<String, Object>();
		// The count handler applies the runtime params, so the result is the filtered count.
		TotalRowCountHandler rowCountHandler = new TotalRowCountHandler(params, getColumnIndexMap(sheetName, sheetAttributeCache));
		Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), rowCountHandler);
		doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
		int totalCount = rowCountHandler.getHandleResult().getTotalRowCount();
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		// Storing the md5 with the count lets the next call with the same settings skip the pass.
		ExcelFastMeta updatedMeta = writer.updateTotalRowCountAndMd5(fileName, sheetName, totalCount, md5);
		if (null != updatedMeta) {
			this.fastMeta = updatedMeta;
		}
		
		return totalCount;
	}

	private void doParseSheet(String sheetName, Excel07SaxReader contentSaxHandler,
			Map<String, Object> sheetAttributeCache) throws AbstractFileSourceException, DataSourcePersistenceException {
		InputStream sheetInputStream = null;
		OPCPackage xlsxPackage = null;
		try {
			// 以下是一个固定的解析过程
			xlsxPackage = OPCPackage.open(this.filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			// A null cache is replaced by a local map so the lookups below work; the tables are
			// then not kept for later passes.
			if (sheetAttributeCache == null) {
				sheetAttributeCache = new HashMap<String, Object>();
			}
			SharedStringsTable sharedStringsTable;
			if (sheetAttributeCache.get(SHARED_STRINGS_TABLE) != null) {
				sharedStringsTable = (SharedStringsTable)sheetAttributeCache.get(SHARED_STRINGS_TABLE);
			} else {
				sharedStringsTable = (SharedStringsTable) xssfReader.getSharedStringsTable();
				sheetAttributeCache.put(SHARED_STRINGS_TABLE, sharedStringsTable);
			}
			
			StylesTable stylesTable;
			if (sheetAttributeCache.get(STYLES_TABLE) != null) {
				stylesTable = (StylesTable) sheetAttributeCache.get(STYLES_TABLE);
			} else {
				stylesTable = xssfReader.getStylesTable();
				sheetAttributeCache.put(STYLES_TABLE, stylesTable);
			}
			// The reader context needs both tables before parsing, so it can resolve shared-string
			// and styled cell values.
			contentSaxHandler.getContext().setSharedStringsTable(sharedStringsTable);
			contentSaxHandler.getContext().setStylesTable(stylesTable);
			//按sheet名称获取sheet的数据流
			sheetInputStream = getSheetInputStream(sheetName, xssfReader);
			// 开始解析真实数据
			InputSource sheetSource = new InputSource(sheetInputStream);
			XMLReader sheetParser = XMLHelper.newXMLReader();
			// Secure processing is enabled on the SAX parser before any sheet XML is read.
			sheetParser.setFeature(
					"http://javax.xml.XMLConstants/feature/secure-processing",
					true);
			sheetParser.setContentHandler(contentSaxHandler);
			
			// Parsing drives the handler callbacks; results stay in the handler for the caller to
			// read.
			sheetParser.parse(sheetSource);
		} catch (Exception e) {
			// Every failure goes through handleException, which decides whether it is rethrown.
			handleException(e);
		} finally {
			// Closes the sheet stream and the package on every path.
			CloseUtil.close(sheetInputStream, xlsxPackage);
		}
	}
	
	/**
	 * Returns the stream of the first sheet whose name matches, or null when no name matches.
	 */
	private InputStream getSheetInputStream(String sheetName, XSSFReader xssfReader) 
			throws IOException, InvalidFormatException {
		InputStream sheetInputStream = null;
		XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator)xssfReader.getSheetsData();
		
		while (iter.hasNext()) {
			InputStream inputream = iter.next();
			if (iter.getSheetName().equals(sheetName)) {
				sheetInputStream = inputream;
				break;
			}
		}
		
		return sheetInputStream;
	}

	/**
	 * The file source's own exceptions pass through unchanged.
	 */
	private void handleException(Exception ex) throws AbstractFileSourceException, DataSourcePersistenceException {
		if (ex instanceof AbstractFileSourceException) {
			throw (AbstractFileSourceException) ex;
		}
		// An interruption is treated as a normal end of parsing, is logged only in debug mode, and
		// leaves the handler's partial result usable.
		if (ex instanceof InterruptedSAXException) {
			if (LogUtil.isDebugEnabled()) {
				LogUtil.error(ex.getMessage(), ex);
			}
		} else if (ex instanceof DataSourceExceptionSAXException) {
			// Unwraps the SAX wrapper and rethrows its cause.
			throw ((DataSourceExceptionSAXException) ex).getCause();
		} else {
			// Any other failure is wrapped as a file parse error.
			throw new FileSourceFileParseException(ex);
		}
	}
}
