/*
 * Session-cacheable metadata for one Excel file, keyed by its original file name: per-sheet merge
 * ranges, row count, column names, inferred column types and a filter digest, plus the sheet name
 * list. Per-sheet entries are created on demand by getSheetMeta, and each per-sheet setter raises
 * contentChanged, which isContentChanged reports. The whole object is written and read as JSON
 * through JsonUtil and expires from the cache after two days.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.bos.qing.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * excel读取元数据缓存
 */
public class ExcelFastMeta implements ISessionCacheable{
	/**
	 * Entries are keyed by sheet name, created lazily and never removed.
	 */
	private Map<String,SheetMeta> metaMap = new HashMap<String,SheetMeta>();
	//sheet名列表
	private List<String> sheetNames;
	
	private String originalExcelFileName;
	/**
	 * Starts false and is only ever set to true; being transient keeps it out of Java
	 * serialization.
	 */
	private transient boolean contentChanged = false;
	
	public void setMergeCellRanges(String sheetName,List<MergeCellRange> ranges) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setMergeCellRanges(ranges);
		contentChanged = true;
	}
	
	public String getOriginalExcelFileName() {
		return originalExcelFileName;
	}
	/**
	 * 原始excel文件名,同时作为缓存key
	 */
	public void setOriginalExcelFileName(String originalExcelFileName) {
		this.originalExcelFileName = originalExcelFileName;
	}
	
	public boolean isContentChanged(){
		return this.contentChanged;
	}
	
	
	public void setTotalCount(String sheetName,int totalCount) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setTotalCount(totalCount);
		contentChanged = true;
	}
	
	/**
	 * Returns -1 when the sheet has no entry at all; a sheet with an entry but no stored count
	 * returns 0, the int default.
	 */
	public int getTotalCount(String sheetName) {
		SheetMeta sheetMeta = metaMap.get(sheetName);
		if(null == sheetMeta){
			return -1;
		}else{
			return sheetMeta.getTotalCount();
		}
	}
	
	/**
	 * 获取字段名<->列号对应关系
	 * @param sheetName
	 * @return
	 */
	public Map<Integer, String> getColIndexMap(String sheetName) {
		// Reading through getSheetMeta creates an empty entry for an unknown sheet and returns
		// null without raising contentChanged; getColTypes and getFilterMd5 behave the same way.
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		return  sheetMeta.getColIndexMap();
	}
	/**
	 * 缓存字段名<->列号对应关系
	 * @param sheetName
	 * @param colIndexMap
	 */
	public void setColIndexMap(String sheetName,Map<Integer, String> colIndexMap) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setColIndexMap(colIndexMap);
		contentChanged = true;
	}
	
	/**
	 * 存放推断的字段类型
	 * @param sheetName
	 * @param types
	 */
	public void setColTypes(String sheetName,Map<Integer,String> types) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setColTypes(types);
		contentChanged = true;
	}
	
	/**
	 * 获取推断的字段类型
	 * @param sheetName
	 * @return
	 */
	public Map<Integer, String> getColTypes(String sheetName) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		return sheetMeta.getColTypes();
	}
	
	/**
	 * Get-or-create, so setters and the column and digest getters always receive a non-null entry
	 * that is already stored in metaMap.
	 */
	private SheetMeta getSheetMeta(String sheetName) {
		SheetMeta sheetMeta = metaMap.get(sheetName);
		if(null == sheetMeta){
			sheetMeta = new SheetMeta();
			metaMap.put(sheetName, sheetMeta);
		}
		return sheetMeta;
	}
	
	public List<MergeCellRange> getMergeCellRanges(String sheetName){
		// Unlike the column getters, this lookup creates no entry, so an unknown sheet gives null.
		SheetMeta sheetMeta = metaMap.get(sheetName);
		if(null == sheetMeta){
			return null;
		}else{
			return sheetMeta.getMergeCellRanges();
		}
	}
	
	public String getFilterMd5(String sheetName){
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		return sheetMeta.getFilterMd5();
	}
	
	public void setFilterMd5(String sheetName,String md5){
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setFilterMd5(md5);
		contentChanged = true;
	}
	
	@Override
	public String getCacheKey() {
		// Null until setOriginalExcelFileName has been called.
		return originalExcelFileName;
	}

	@Override
	public String toJson() {
		return JsonUtil.encodeToString(this);
	}


	@Override
	public ISessionCacheable fromJson(String json) {
		// Decodes into a new ExcelFastMeta and returns it; this instance is left unchanged.
		return (ISessionCacheable) JsonUtil.decodeFromString(json,ExcelFastMeta.class);
	}

	@Override
	public int getTimeoutSeconds() {
		//缓存2天
		return 2*24*60*60;
	}
	
	/**
	 * Holder for one sheet's cached values; each field stays null or 0 until set through
	 * ExcelFastMeta.
	 */
	private static class SheetMeta{
		/**
		 * 合并单元格范围
		 */
		private List<MergeCellRange> mergeCellRanges;
		/**
		 * 数据总数
		 */
		private int totalCount;
		/**
		 * 列字段的类型
		 */
		private Map<Integer,String> colTypes;
		/**
		 * 字段名称
		 */
		private Map<Integer, String> colIndexMap;
		/**
		 * 数据过滤条件的md5
		 */
		private String filterMd5;
		
		public String getFilterMd5() {
			return filterMd5;
		}
		public void setFilterMd5(String filterMd5) {
			this.filterMd5 = filterMd5;
		}
		public Map<Integer, String> getColIndexMap() {
			return colIndexMap;
		}
		public void setColIndexMap(Map<Integer, String> colIndexMap) {
			this.colIndexMap = colIndexMap;
		}

		public List<MergeCellRange> getMergeCellRanges() {
			return mergeCellRanges;
		}
		public void setMergeCellRanges(List<MergeCellRange> mergeCellRanges) {
			this.mergeCellRanges = mergeCellRanges;
		}
		public int getTotalCount() {
			return totalCount;
		}
		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}
		public Map<Integer,String> getColTypes(){
			return this.colTypes;
		}
		public void setColTypes(Map<Integer,String> types) {
			this.colTypes = types;
		}
	}

	public List<String> getSheetNames() {
		return sheetNames;
	}

	/**
	 * Replaces the list without raising contentChanged, unlike the per-sheet setters.
	 */
	public void setSheetNames(List<String> sheetNames) {
		this.sheetNames = sheetNames;
	}
	
	
}
