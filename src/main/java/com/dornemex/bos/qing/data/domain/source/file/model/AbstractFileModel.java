/*
 * Abstract base for a model of a spreadsheet file. It holds the file path, plus an optional table
 * name and topN limit fixed at construction, and cache fields that subclasses fill and read:
 * column index to name, column name to type set, merge cells and table names. Subclasses list
 * tables, describe columns, build preview rows and count rows. The base class turns a stored file
 * path into a local filesystem path or an input stream. It looks first in persistent data-modeling
 * storage and falls back to temporary upload storage. The cache fields are protected, so
 * subclasses can test them for null before parsing again, and public setters let callers fill them
 * in advance.
 */
package com.dornemex.bos.qing.data.domain.source.file.model;

import com.dornemex.bos.qing.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileAccessException;
import com.dornemex.bos.qing.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingPersistentFileType;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractFileModel {

    private IFileSourceDomain fileSourceDomain;
    /**
     * Column position to column name; null means not yet loaded for models that cache it.
     */
    protected Map<Integer, String> colIndexNameMap;
    /**
     * Column name to the set of type names seen for that column; Excel03Model reduces the set to
     * one type in getColType.
     */
    protected Map<String, java.util.Set<String>> colTypeMap;
    private String path;
    private String fileName;
    protected Map<String, String> mergeCells;
    /**
     * Zero unless the three-argument constructor is used; Excel03Model passes it to column type
     * detection.
     */
    private int topN;
    private String tableName;
    /**
     * Null means not yet read; Excel03Model returns any non-null list as is, so a list given
     * through setTableNames, even an empty one, stops the file from being parsed.
     */
    protected List<String> tableNames;

    public IFileSourceDomain getFileSourceDomain() {
        return fileSourceDomain;
    }

    public void setFileSourceDomain(final IFileSourceDomain fileSourceDomain) {
        this.fileSourceDomain = fileSourceDomain;
    }

    /**
     * 获取文件中所有的行数.
     */
    public abstract int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setMergeCells(final Map<String, String> mergeCells) {
        this.mergeCells = mergeCells;
    }

    public int getTopN() {
        return topN;
    }

    public void setTopN(final int topN) {
        this.topN = topN;
    }

    public String getPath() {
        return path;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableNames(final List<String> tables) {
        this.tableNames = tables;
    }

    /**
     * With this constructor tableName stays null and topN stays 0; subclass methods pass
     * getTableName() to their parsers as is.
     */
    public AbstractFileModel(final String path) {
        this.path = path;
    }

    public AbstractFileModel(final String path, final String tableName) {
        this.path = path;
        this.tableName = tableName;
    }

    public AbstractFileModel(final String path, final String tableName, final int topN) {
        this.path = path;
        this.tableName = tableName;
        this.topN = topN;
    }

    public abstract List<String> getTableNames() throws AbstractSourceException;

    public abstract Map<Integer, String> getColIndexNameMap() throws AbstractSourceException;

    public abstract Map<String, java.util.Set<String>> getColTypeMap() throws AbstractSourceException;

    public abstract String getColType(int colIndex) throws AbstractSourceException;

    public abstract ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor)
            throws AbstractSourceException, DataSourcePersistenceException;

    public void setColIndexNameMap(final Map<Integer, String> map) {
        this.colIndexNameMap = map;
    }

    public void setColTypeMap(final Map<String, java.util.Set<String>> map) {
        this.colTypeMap = map;
    }

    /**
     * The persistent DATAMODELING_DS store is checked first; the UPLOAD store is used without an
     * existence check. A file missing from both therefore fails only when getLocalFileSystemFile
     * throws.
     */
    public String getFileLocalPath(final String filePathName) throws FileSourceFileAccessException {
        IQingFileVisitor file = FileFactory.newFileVisitor(QingPersistentFileType.DATAMODELING_DS, filePathName);
        if (!file.exists()) {
            file = FileFactory.newFileVisitor(QingTempFileType.UPLOAD, filePathName);
        }
        try {
            return file.getLocalFileSystemFile().getPath();
        } catch (FileNotFoundException e) {
            throw new FileSourceFileNotFoundException(e);
        } catch (IOException e) {
            throw new FileSourceFileAccessException(e);
        }
    }

    /**
     * Uses the same two-store lookup as getFileLocalPath; the caller owns the returned stream and
     * must close it, as Excel03Model does with CloseUtil in a finally block.
     */
    public InputStream getFileInputStream(final String filePathName) throws FileSourceFileAccessException {
        IQingFileVisitor file = FileFactory.newFileVisitor(QingPersistentFileType.DATAMODELING_DS, filePathName);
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
