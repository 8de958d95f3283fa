/*
 * Keeps one ExcelFastMeta per Excel file in the global Qing session cache, looked up by file name.
 * Every method wraps its cache access in a lock that LockFactory creates from the file name. The
 * update methods share one read-modify-write path: fetch the cached meta, create one named after
 * the file if none exists, set one or two per-sheet values, then store it back. Exceptions are
 * logged and swallowed, so a null result can mean either that nothing was cached or that the step
 * failed.
 */
package com.dornemex.bos.qing.data.domain.source.file.excel07;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.lock.LockFactory;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.List;
import java.util.Map;

public class ExcelMetaInfoReadAndWriter {
	/**
	 * 写入ExcelFastMeta到缓存中
	 * @param fileName
	 * @param excelFastMeta
	 */
	public void writeExcelFastMeta(String fileName, ExcelFastMeta excelFastMeta){
		// The lock is keyed by fileName, but setCache receives only the meta object, so the meta
		// passed in must describe the same file.
		ILock fileLock = LockFactory.createLock(fileName);
		try{
			fileLock.lock();
	    	QingSessionUtil.getGlobalQingSessionImpl().setCache(excelFastMeta);
		}catch(Exception e){
			LogUtil.error("", e);
		}finally{
			// Runs on every path, including after a failed cache call, so the lock is always
			// released.
			fileLock.unlock();
		}
	}
	
	/**
	 * Sets a sheet's total row count and filter MD5 under one lock, so both values change in the
	 * same step; returns the stored meta, or null if anything threw.
	 */
	public ExcelFastMeta updateTotalRowCountAndMd5(String fileName, String sheetName, int totalRowCount, String md5){
		ILock fileLock = LockFactory.createLock(fileName);
    	try{
    		fileLock.lock();
	    	ExcelFastMeta excelFastMeta = QingSessionUtil.getGlobalQingSessionImpl().getCache(fileName, ExcelFastMeta.class);
	    	// A missing cache entry is not an error: a fresh meta is created and given the same
	    	// file name used for the lookup.
	    	if(null == excelFastMeta){
	    		excelFastMeta = new ExcelFastMeta();
	    		excelFastMeta.setOriginalExcelFileName(fileName);
	    	}
	    	excelFastMeta.setTotalCount(sheetName, totalRowCount);
	    	excelFastMeta.setFilterMd5(sheetName, md5);
	    	QingSessionUtil.getGlobalQingSessionImpl().setCache(excelFastMeta);
	    	return excelFastMeta;
    	} catch(Exception e){
    		LogUtil.error("", e);
    		// Callers must treat null as a failed update; the cache may or may not hold a partial
    		// change.
    		return null;
    	}
    	finally{
    		fileLock.unlock();
    	}
	}
	
	/**
	 * Replaces the column-type map of one sheet (column index to type text) and returns the stored
	 * meta, or null on failure.
	 */
	public ExcelFastMeta updateColTypes(String fileName, String sheetName, Map<Integer, String> colTypes){
		ILock fileLock = LockFactory.createLock(fileName);
    	try{
    		fileLock.lock();
	    	ExcelFastMeta excelFastMeta = QingSessionUtil.getGlobalQingSessionImpl().getCache(fileName, ExcelFastMeta.class);
	    	if(null == excelFastMeta){
	    		excelFastMeta = new ExcelFastMeta();
	    		excelFastMeta.setOriginalExcelFileName(fileName);
	    	}
	    	excelFastMeta.setColTypes(sheetName, colTypes);
	    	QingSessionUtil.getGlobalQingSessionImpl().setCache(excelFastMeta);
	    	return excelFastMeta;
    	} catch(Exception e){
    		LogUtil.error("", e);
    		return null;
    	}
    	finally{
    		fileLock.unlock();
    	}
	}
	
	/**
	 * Replaces the column-index map of one sheet, following the same lock, fetch-or-create and
	 * store-back steps as the other updates.
	 */
	public ExcelFastMeta updateColIndex(String fileName, String sheetName, Map<Integer, String> colIndexMap){
		ILock fileLock = LockFactory.createLock(fileName);
    	try{
    		fileLock.lock();
	    	ExcelFastMeta excelFastMeta = QingSessionUtil.getGlobalQingSessionImpl().getCache(fileName, ExcelFastMeta.class);
	    	if(null == excelFastMeta){
	    		excelFastMeta = new ExcelFastMeta();
	    		excelFastMeta.setOriginalExcelFileName(fileName);
	    	}
	    	excelFastMeta.setColIndexMap(sheetName, colIndexMap);
	    	QingSessionUtil.getGlobalQingSessionImpl().setCache(excelFastMeta);
	    	return excelFastMeta;
    	} catch(Exception e){
    		LogUtil.error("", e);
    		return null;
    	}
    	finally{
    		fileLock.unlock();
    	}
	}
	
	/**
	 * Sets a sheet's total count together with its merged-cell ranges, so a reader of the meta
	 * sees both from the same update.
	 */
	public ExcelFastMeta updateMergeRangeAndTotalCounts(String fileName, String sheetName, int totalCount, List<MergeCellRange> mergeCellRangeList){
		ILock fileLock = LockFactory.createLock(fileName);
		try{
			fileLock.lock();
	    	ExcelFastMeta excelFastMeta = QingSessionUtil.getGlobalQingSessionImpl().getCache(fileName, ExcelFastMeta.class);
	    	if(null == excelFastMeta){
	    		excelFastMeta = new ExcelFastMeta();
	    		excelFastMeta.setOriginalExcelFileName(fileName);
	    	}
	    	excelFastMeta.setTotalCount(sheetName, totalCount);
	    	excelFastMeta.setMergeCellRanges(sheetName, mergeCellRangeList);
	    	QingSessionUtil.getGlobalQingSessionImpl().setCache(excelFastMeta);
	    	return excelFastMeta;
    	} catch(Exception e){
    		LogUtil.error("", e);
    		return null;
    	}
    	finally{
    		fileLock.unlock();
    	}
	}
	
	/**
	 * 返回的excel文件元数据，有可能是空的。使用者注意自行判空。
	 * @param fileName
	 * @return
	 */
    public ExcelFastMeta readExcelMeta(String fileName) {
    	// Reads under the same file-name lock the updates use; null means either nothing cached
    	// for this name or a failed lookup.
    	ILock fileLock = LockFactory.createLock(fileName);
    	try{
    		fileLock.lock();
    		return QingSessionUtil.getGlobalQingSessionImpl().getCache(fileName, ExcelFastMeta.class);
    	} catch(Exception e){
    		LogUtil.error("", e);
    		return null;
    	}
        finally{
        	fileLock.unlock();
        }
    }
}
