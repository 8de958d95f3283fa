/*
 * Turns file-based sources (Excel, XML, CSV, TXT) into typed, filtered rows and controls whether a
 * file is read directly or through a QS file. newInstance picks the subclass from the file type,
 * and that subclass supplies doExtractData, doGetPreviewData and doGetDataCount. Each parsed row
 * goes through filterRow: convert fills the per-thread row cache, the row may be copied to a QS
 * writer, it is split by ColumnToRowDataHandler, and then it is filtered. extractData, under a
 * per-entity lock, either reads an existing QS file or creates one on the first extraction by
 * attaching a writer to the runtime entity before doExtractData runs.
 */
package com.dornemex.bos.qing.data.domain.source.file.domain;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.lock.LockFactory;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.data.domain.handler.DataHandler;
import com.dornemex.bos.qing.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.file.FileResult;
import com.dornemex.bos.qing.data.domain.source.file.model.ResultContent;
import com.dornemex.bos.qing.data.domain.source.file.parser.FileEncodingParser;
import com.dornemex.bos.qing.data.domain.unionsource.EntityExtractContext;
import com.dornemex.bos.qing.data.exception.AbstractFileSourceException;
import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.source.FileSource;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.data.model.runtime.RuntimeProperty;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.PreviewDataModel;
import com.dornemex.bos.qing.data.util.DataTypeUtils;
import com.dornemex.bos.qing.data.util.DateUtils;
import com.dornemex.bos.qing.data.util.ThreadCache;
import com.dornemex.bos.qing.data.util.formate.DateFormateHelper;
import com.dornemex.bos.qing.data.util.formate.DateFormateMatchResult;
import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;
import com.dornemex.bos.qing.datasource.meta.DataType;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;
import com.dornemex.bos.qing.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

/**
 * 文件类型数据源的基本逻辑
 */
public abstract class AbstractFileSourceDomain extends AbstractDataSourceDomain implements IFileSourceDomain {

    /**
     * Hands the work to FileEncodingParser; callers use it to choose a charset before a text file
     * is parsed.
     */
    public static String guessFileEncoding(String fileUrl) throws AbstractFileSourceException {
        return FileEncodingParser.guessFileEncoding(fileUrl);
    }
    
    /**
     * The cast means the source must be a FileSource, or a ClassCastException is thrown; the
     * domain is then chosen from its file type.
     */
    public static AbstractFileSourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException {
        FileSource fileSource = (FileSource) source;
        return newInstance(fileSource.getFileType());
    }
    
    /**
     * 从新生成的Qs文件中获取可用的实体列表
     * @param qingContext
     * @param qsFileList
     * @return
     */
    public abstract AbstractNode getUsableEntities(QingContext qingContext, List<AbstractSource> qsFileList) throws AbstractSourceException, AbstractQingIntegratedException;

    /**
     * EXCEL(".xls,.xlsx"),CSV(".csv"),XML(".xml"),TXT(".txt");
     *
     * @param type
     * @return
     * @throws UnSupportDataSourceException
     */
    public static AbstractFileSourceDomain newInstance(FileSource.FileType type) throws UnSupportDataSourceException {
        // Excel and XML come from their own factory methods, while CSV and TXT share
        // TextSourceDomain and differ only in the extension string passed in. Any other enum
        // constant is rejected.
        switch (type) {
        case EXCEL:
            return ExcelSourceDomain.newInstance();
        case XML:
            return XMLSourceDomain.newInstance();
        case CSV:
            return new TextSourceDomain(".csv");
        case TXT:
            return new TextSourceDomain(".txt");
        default:
            throw new UnSupportDataSourceException("unsupport FileType:" + type);
        }
    }

    /**
     * Always true for file sources, so entities may change while online.
     */
    @Override
    public boolean canEntityChangeOnline() {
        return true;
    }
    
    /**
     * Empty on purpose, so no legality check is run for file sources.
     */
    @Override
    public void checkSourceLegality(QingContext context, AbstractSource source, List<Entity> entityArrayList, AbstractDataSourceDomain domain) {
    }

    /**
     * 
     * @param rowNum
     * @param row
     * @param runtimeFiler
     * @param runtimeEntity
     * @param handler
     * @return
     */
    @Override
    public List<Map<String, Object>> filterRow(int rowNum, Map<String, String> row, IRuntimeFilter runtimeFiler,  RuntimeEntity runtimeEntity, ResultContent handler) {

        // The per-thread row map is reused for each row, so it must be cleared first, or values
        // from the previous row would leak into properties this row does not set.
        ThreadCache.getRow().clear();

        
        // Fills ThreadCache.getRow() with typed values; its return value is always null and is
        // ignored.
        convert(rowNum, row, runtimeFiler, runtimeEntity, handler);
    
        // 过滤每一行
        
        if(runtimeEntity.getDataSourcePersistentWriter() != null){
            // Outputs the converted row for the source runtime entity set up by
            // extractEntityDataAndCreateQSInitSuccess, so each source row is written to the QS
            // file before it is split or filtered.
            Object[] objects = getOutputData(ThreadCache.getRow(),runtimeEntity.getSourceRuntimeEntity(),false);
            try {
                runtimeEntity.getDataSourcePersistentWriter().writeData(objects);
            } catch (DataSourcePersistenceException e) {
                // If a write fails, the writer is closed with the cause and detached, so later
                // rows skip persistence and extractData sees a null writer and does not register
                // the QS file.
                runtimeEntity.getDataSourcePersistentWriter().close(e);
                runtimeEntity.setDataSourcePersistentWriter(null);
                LogUtil.error(e.getMessage(), e);
            } catch (InterruptedException e) {
                runtimeEntity.getDataSourcePersistentWriter().close(e);
                runtimeEntity.setDataSourcePersistentWriter(null);
                LogUtil.error(e.getMessage(), e);
            }
        }
        
        // A new handler is created for each row. It may turn one cached row into several row maps,
        // or into none.
        DataHandler dataHandler = new ColumnToRowDataHandler();
        List<Map<String, Object>> rowDataList = dataHandler.columnToRow( ThreadCache.getRow(), runtimeEntity);
        // An empty or null split result returns null, not an empty list.
        if (CollectionUtils.isNotEmpty(rowDataList)) {
            List<Map<String, Object>> resultList = null;
            for (Map<String, Object> rowMap : rowDataList) {
                // With no runtime filter every split row is accepted; otherwise the filter is
                // tested on the raw values before calculated columns are evaluated.
                if ((runtimeFiler != null && runtimeFiler.innerExcuteFilterWtihRawValue(rowMap)) || runtimeFiler == null) {
                    Map<String, Object> result = filterCalculateColumn(rowMap, runtimeEntity);
                    if (result != null) {
                        // The list is created lazily, so the method returns null when no split row
                        // passes both the filter and filterCalculateColumn.
                        if (resultList == null) {
                            resultList = new ArrayList<Map<String, Object>>();
                        }

                        resultList.add(result);
                    }

                }
            }
            // May be null, as noted above; callers must treat null as "no output rows".
            return resultList;
        } else {
            return null;
        }

    }

    /**
     * 把原始值转换后放入线程缓存的行数据中
     * 
     * @param rowNum
     * @param row
     * @param runtimeFiler
     * @param runtimeEntity
     * @param handler
     */
    public Map<String, Object> convert(int rowNum, Map<String, String> row, IRuntimeFilter runtimeFiler,  RuntimeEntity runtimeEntity, ResultContent handler) {
        // Only the selected primary properties are converted. Each raw value is looked up by its
        // associate name and stored under the property name.
        List<RuntimeProperty> selectedPriProperties = runtimeEntity.getSelectedPriProperties();
        for (RuntimeProperty selectedPriProperty : selectedPriProperties) {
            String selectedPriPropertyName = selectedPriProperty.getName();
            String selectedPriPropertyAssociateName = selectedPriProperty.getAssociateName();
            
            // If the row is null, or has no value for the associate name, nothing is put in the
            // cache, so that key stays absent rather than null.
            if(null != row){
                String v = row.get(selectedPriPropertyAssociateName);
                if(v != null){
                    DataType t = selectedPriProperty.getInputDataType();
                    Object o = null;
                    try {
                        // Parses using the input data type. For example, INT with "1,234" becomes
                        // BigDecimal 1234.
                        o = getColumnValue(t,v);
                    } catch (Exception ex) {
                        // On any parse failure o stays null, so the cache entry becomes null and
                        // the row is still processed.
                        ThreadCache.getRow().put(selectedPriPropertyName , null);
                    }
                    ThreadCache.getRow().put(selectedPriPropertyName , o);
                }
            }
        }

        // Results go only into ThreadCache.getRow(); the return value carries nothing.
        return null;
    }

    @Override
    public Map<String, Object> filterCalculateColumn(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        // Calculated columns and filtering are done by the inherited helper, which may return null
        // to drop the row.
        return getRowDataAfterCalculateAndFilter(primaryRowData, runtimeEntity);
    }

    @Override
    protected boolean isDataFieldUnique(QingContext qingContext, RuntimeEntity entity, RuntimeProperty property) throws AbstractFileSourceException {
        // File sources never report a field as unique.
        return false;
    }

    /**
     * 返回列的主要数据类型
     * 
     * @param result
     * @param col
     * @param defineTypeRowCount
     * @return
     */
    protected String calculateType(FileResult result, String col, int defineTypeRowCount) {
        // 总行数
        int rowCount = result.getTotalRowCount();// 行

        // Collects the distinct class names seen in the column; caculateColumnType then reduces
        // them to one type.
        Set<String> set = Sets.newHashSet();

        // 遍历总行数
        for (int r = 1; r <= rowCount; r++) {
            // Rows are keyed from 1 to totalRowCount. Missing rows are skipped and do not count
            // toward defineTypeRowCount, because the stop check sits inside this branch.
            if (null != result.getOriginalRow().get(r)) {
                String v = result.getOriginalRow().get(r).get(col);
                // 如果列的值不为空，则添加到set里面
                if (!StringUtils.isBlank(v)) {
                    // Blank cells add no type, so an all-blank column ends with an empty set and
                    // returns String.
                    set.add(getColumnClassName(v));
                }
                // 如果到达了限制的行数，或者发现了至少有一个String类型，则结束循环
                if (r == defineTypeRowCount || set.contains("java.lang.String")) {
                    // Stops at the sample limit, or as soon as String is seen, since String
                    // already decides the result.
                    break;
                }
            }
        }
        // set中多于1个数据类型，则计算出主要类型
        if (set.size() > 1) {
            // Mixed types are resolved by precedence. For example, {Long, Double} gives Double,
            // and {Double, Date} gives String.
            return calculate(set);
        }

        // With exactly one type, that type is returned. With none, the result defaults to
        // java.lang.String.
        return set.size() > 0 ? set.toArray()[0].toString() : "java.lang.String";
    }

    @Override
    public String calculateType2(String v) {
        return getColumnClassName(v);
    }

    @Override
    public String calculate(Set<String> set) {
        return caculateColumnType(set);
    }

    /**
     * Resolution order matters. Any String, or any conflicting pair (number with date or boolean,
     * date with boolean), gives String. Otherwise Double wins over Long, Long over Time, Time over
     * Date, and Date over Boolean.
     */
    public static String caculateColumnType(Set<String> set) {
        // A null or empty set falls back to String, the same as an all-blank column.
        if (null == set || set.isEmpty()) {
            // 默认为String
            return "java.lang.String";
        }
        // 包含了String类型
        if (set.contains("java.lang.String")) {
            return "java.lang.String";
        }
        // 包含double和日期，返回String
        if (set.contains("java.lang.Double") && set.contains("java.util.Date")) {
            return "java.lang.String";
        }
        // 包含double和布尔，返回String
        if (set.contains("java.lang.Double") && set.contains(Boolean.class.getName())) {
            return "java.lang.String";
        }
        // 包含长整型和日期，返回String
        if (set.contains(Long.class.getName()) && set.contains("java.util.Date")) {
            return "java.lang.String";
        }
        // 包含长整型和布尔，返回String
        if (set.contains(Long.class.getName()) && set.contains(Boolean.class.getName())) {
            return "java.lang.String";
        }
        // 包含日期类型和布尔，返回String
        if (set.contains("java.util.Date") && set.contains(Boolean.class.getName())) {
            return "java.lang.String";
        }
        // 包含double 返回double
        if (set.contains(java.lang.Double.class.getName())) {
            // Reached only with no conflicting pair, so {Double, Long} or {Double, Time} gives
            // Double.
            return java.lang.Double.class.getName();
        }
        // 包含long 返回long
        if (set.contains(java.lang.Long.class.getName())) {
            return java.lang.Long.class.getName();
        }
        // 包含time 返回time
        if (set.contains(java.sql.Time.class.getName())) {
            // Time outranks Date here, so {Time, Date} gives java.sql.Time.
            return java.sql.Time.class.getName();
        }
        // 包含日期类型 返回日期
        if (set.contains("java.util.Date")) {
            return "java.util.Date";
        }
        // 包含布尔类型 返回布尔
        if (set.contains(Boolean.class.getName())) {
            return Boolean.class.getName();
        }
        // 其余默认为String
        return "java.lang.String";
    }

    /**
     * Type detection for one value is done by DataTypeUtils; subclasses may override this hook.
     */
    protected String getColumnClassName(String v) {
        return DataTypeUtils.getDataTypeClassName(v);
    }

    /**
     * 返回列的数据
     * 
     * @param v
     * @param type
     * @return
     * @throws ParseException
     * @throws NumberFormatException
     */
    protected Object getColumnValue(DataType type, String v) throws NumberFormatException, ParseException {
        // STRING returns the raw value untouched, without trimming, so blank and padded strings
        // are kept as they are.
        if (DataType.STRING.equals(type)) {
            return v;
        }
        // For every non-string type a blank value means null, not a parse error.
        if (StringUtils.isBlank(v)) {
            return null;
        }
        // Trimmed before parsing, so " 12 " parses as a number.
        v = v.trim();
        Object value = "";
        switch (type) {
        case STRING:
            value = v;
            break;
        case BOOLEAN:
            value = Boolean.parseBoolean(v);
            break;
        case INT:
            // Thousands separators are removed first, so "1,234" becomes 1234.
            BigDecimal decimalInt = new BigDecimal(v.replace(",", ""));
            // setScale(0) with no rounding mode throws ArithmeticException when a fraction would
            // be lost. "2.00" becomes 2, but "1.5" throws, and convert turns that into null.
            decimalInt = decimalInt.setScale(0);
            value = decimalInt;
            break;
        case NUMBER:
            // Commas are removed as for INT; the value keeps its own scale unless that scale is
            // above 15.
            BigDecimal decimal = new BigDecimal(v.replace(",", ""));
            if (decimal.scale() > 15) // 如果精度大于15,则默认使用15
            {
                // Scale is capped at 15 with HALF_UP, so 0.1234567890123456 becomes
                // 0.123456789012346.
                decimal = decimal.setScale(15, RoundingMode.HALF_UP);
            }

            value = decimal;
            break;
        case DATE:
        case DATETIME:
            // The date format is detected from the value itself, and that format is then used to
            // parse it into a Calendar.
            DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(v);
            if (matchResult.isSucceed()) {
                Calendar calendar = Calendar.getInstance();// 日历对象
                calendar.setTime(DateUtils.stringToDate(v, matchResult.getDateFormate()));// 设置当前日期
                value = calendar;
            }else{
                // An unrecognised date format is raised as ParseException, which convert turns
                // into a null value.
                throw new ParseException("date value parse exception",0);
            }

            break;
        default:
            // Types not handled above produce null rather than an error.
            return null;
        }
        return value;
    }

    /**
     * 抽取数据，如果第一次执行, 先将数据先存到QS文件中，再从QS文件中抽取数据（合并实体除外）
     * 
     * <p>
     * 注：当多个项目引用同一个实体（合并实体除外）时， 第一个抽取数据的项目把数据先存到QS文件中，并切换数据源 后续项目直接从QS文件中将数据抽出来，而不用从xls等源文件中抽取
     * 
     * @param qingContext
     * @param dataSourceWriter
     *            可以为null
     * @param runtimeEntity
     * @param progressProcessor
     * @return
     * @throws AbstractSourceException
     * @throws InterruptedException
     * @throws DataSourcePersistenceException
     * @throws QingLockRequireException
     */
    @Override
    public String extractData(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
            throws AbstractSourceException, DataSourcePersistenceException, InterruptedException, QingLockRequireException {
        // With no extract context, no QS file is involved and the subclass reads the source file
        // directly.
        EntityExtractContext context = runtimeEntity.getEntityExtractContext();
        if(context == null){    //代表不需要生成qs文件，直接抽取数据
            return doExtractData(qingContext, dataSourceWriter, runtimeEntity, progressProcessor);
        }
        try {
            // If initialising the read visitor fails, the error is only logged and the code
            // carries on; getReadQingFile may then return null, which leads to the create-QS path.
            context.initReadQingFileVisitor(runtimeEntity.getOrinalEntity());
        } catch (Exception e) {
            LogUtil.error(e.getMessage(),e);
        }
        // The QS entity and its source are used both to find an existing QS file and to key the
        // lock and the converting flag.
        Entity entity = context.getQsEntity();
        AbstractSource source = context.getSource(entity.getSource());
        Set<String> whitePropertySet = context.getWhitePropertySet();
        // 获取从qs文件中抽取数据的读取器
        IQingFileVisitor qingFileVisitor = context.getReadQingFile(entity);

        // An existing QS file takes priority over the original file, so later extractions avoid
        // reparsing xls, csv and similar files.
        if (qingFileVisitor != null) {    //可以找到qs文件
            //代表第一次抽取数据时生成的QSFile文件存在，从QS文件中抽取数据构造数据
            QSFileSourceDomain qsFileSourceDomain = new QSFileSourceDomain();
            return qsFileSourceDomain.extractDataFromQSFile(this, dataSourceWriter, runtimeEntity, progressProcessor, qingFileVisitor);
        } else {
            // A QS file is created only when the context supplies a subject callback; otherwise
            // the method falls back to direct extraction at the end.
            QSDataSourceWriter dataSourcePersistentWriter = null;
            // 从qs文件中抽取数据的读取器为空时， 需要将数据源的数据提取到qs文件中，即第一次抽取该实体时发生
            if (context.getSubjectEntityExtractDataCallBack() != null) {
                
                // The lock is keyed by the entity's unique key, so concurrent extractions of the
                // same entity are serialised while different entities run in parallel.
                String EntityName = context.getEntityUniqueKey(source, entity);
                ILock lock = LockFactory.createLock(EntityName);
                Object writerOrVisitor = null;
                try {
                    // If the lock cannot be taken, the QS step is skipped, and the finally block
                    // still calls unlock.
                    if ((toLock(lock))) {
                        // The context returns either a writer, meaning this caller must build the
                        // QS file, or a visitor, meaning the file is already available; on error
                        // it returns null.
                        writerOrVisitor = getQSFileWriterOrVisitor(context, source, entity);
                        if (writerOrVisitor instanceof QSDataSourceWriter) {
                            dataSourcePersistentWriter = (QSDataSourceWriter) writerOrVisitor;
                            // Attaches the writer to runtimeEntity before doExtractData, so
                            // filterRow writes each row as it is read.
                            boolean isSuccess = extractEntityDataAndCreateQSInitSuccess(dataSourcePersistentWriter, this, context, whitePropertySet, source, entity, runtimeEntity);
                            if (isSuccess) {
                                String result;
                                try {
                                    // The data returned to the caller comes from the source file
                                    // in this same pass, while filterRow copies rows into the QS
                                    // file.
                                    result = doExtractData(context.getQingContext(), dataSourceWriter, runtimeEntity, progressProcessor); //调用了doExtractData方法
                                } catch (Exception e) {
                                    // The writer is read back from runtimeEntity, since filterRow
                                    // may already have detached it; on failure it is closed and
                                    // the converting flag is removed before the exception is
                                    // rethrown.
                                    QSDataSourceWriter startedWriter = runtimeEntity.getDataSourcePersistentWriter();
                                    if (startedWriter != null) {
                                        startedWriter.close(e);
                                        runtimeEntity.setDataSourcePersistentWriter(null);
                                    }
                                    context.removeConvertingQSFlagFromCache(context.getThemeId(), ((FileSource) source).getFileUrl(), entity.getName());
                                    throw e;
                                }
                                // Read again because a write failure during extraction sets the
                                // writer to null; in that case finishing and registering are
                                // skipped.
                                dataSourcePersistentWriter = runtimeEntity.getDataSourcePersistentWriter();
                                if (dataSourcePersistentWriter != null) {
                                    Exception exception = null;
                                    boolean writeSuccess = false;
                                    //从源数据中抽取数据完成后，调用 finishWriteData 方法
                                    try {
                                    // Finishing is attempted only after all rows have been
                                    // written; writeSuccess stays false if it throws.
                                    dataSourcePersistentWriter.finishWriteData();
                                    writeSuccess = true;
                                    } catch (Exception e) {
                                        exception = e;
                                        LogUtil.error(e.getMessage(), e);
                                    } finally {
                                        // The writer is closed whether or not finishing succeeded,
                                        // with the exception passed in if there was one.
                                        dataSourcePersistentWriter.close(exception);

                                    }
                                    // The QS file is registered only after a clean finish, so
                                    // later calls find it through getReadQingFile. A failed finish
                                    // clears the converting flag instead.
                                    if (writeSuccess) {
                                        context.addQSFile(context.getWriteQingFile(entity), source, entity);
                                    } else {
                                        context.removeConvertingQSFlagFromCache(context.getThemeId(), ((FileSource) source).getFileUrl(), entity.getName());
                                        
                                    }
                                }
                                return result;
                            }
                        }
                    }
                } finally {
                    // Released on every path out of the locked block, including exceptions and
                    // early returns.
                    lock.unlock();
                }

                // Reached when the context handed back a visitor, or when the writer could not be
                // initialised (then this test fails and the code falls through).
                if (writerOrVisitor instanceof IQingFileVisitor) {
                    //代表qs文件刚生成，可以用它来构造数据
                    qingFileVisitor = (IQingFileVisitor) writerOrVisitor;
                    QSFileSourceDomain qsFileSourceDomain = new QSFileSourceDomain();
                    return qsFileSourceDomain.extractDataFromQSFile(this, dataSourceWriter, runtimeEntity, progressProcessor, qingFileVisitor);
                }
            }

            // Fallback when there is no callback, the lock failed, initialisation failed, or the
            // writer or visitor lookup returned null.
            return doExtractData(context.getQingContext(), dataSourceWriter, runtimeEntity, progressProcessor);

            
        }
    }

    /**
     * Returns true only when the writer has started and the converting flag is set; otherwise the
     * writer is closed and the caller skips extraction through the QS file.
     */
    private boolean extractEntityDataAndCreateQSInitSuccess(QSDataSourceWriter dataSourcePersistentWriter, AbstractDataSourceDomain domain,
            EntityExtractContext context, Set<String> whitePropertySet , AbstractSource source , Entity entity, RuntimeEntity runtimeEntity) {
        try {
            DesigntimeDataObject designtimeDataObject = domain.getDesigntimeDataObject(context.getQingContext(), source, entity.getAssociateName());
            Entity sourceEntity = context.getSourceEntity(designtimeDataObject, entity);

            RuntimeEntity sourceRuntimeEntity = domain.newRuntimeEntity(sourceEntity, context.getEntityNamesMap(), whitePropertySet, source, context.getQingContext() ,context.getOwnerId());
            sourceRuntimeEntity.init(null);
            // The writer must be started with the source entity's metadata before any writeData
            // call from filterRow.
            dataSourcePersistentWriter.start(sourceRuntimeEntity.getMetaInfo());
            // Both fields are read by filterRow: the writer receives rows, and the source runtime
            // entity shapes the output data.
            runtimeEntity.setDataSourcePersistentWriter(dataSourcePersistentWriter);
            runtimeEntity.setSourceRuntimeEntity(sourceRuntimeEntity);
           
            // Marks this file and entity as being converted; extractData removes the mark if
            // extraction or finishing fails.
            context.setConvertingQSFlagToCache(context.getThemeId(), ((FileSource)source).getFileUrl(), entity.getName());
            
            return true;
        }catch(Exception e){
            LogUtil.error(e.getMessage(),e);
            // On any setup failure the writer is closed with the cause, so it is not left open.
            dataSourcePersistentWriter.close(e);
        }
        
        return false;
    }

    /**
     * Turns lock failures into false after logging them, so extractData falls back to direct
     * extraction instead of throwing.
     */
    private boolean toLock(ILock lock) {
        try {
            lock.lock();
            return true;
        } catch (InterruptedException e) {
            LogUtil.error(e.getMessage(), e);
        } catch (QingLockRequireException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Errors from the context are logged and turned into null, which sends extractData to its
     * direct-extraction fallback.
     */
    private Object getQSFileWriterOrVisitor(EntityExtractContext context, AbstractSource source, Entity entity) {
        try {
            return context.getQSFileWriterOrVisitor(source, entity, context.getThemeId());
        } catch (SQLException e) {
            LogUtil.error(e.getMessage(), e);
        } catch (AbstractQingIntegratedException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return null;
    }


    @Override
    public PreviewDataModel getPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int topN) throws AbstractSourceException {
        // Preview reads from the QS file only if one exists; no lock is taken and no file is
        // created here.
        IQingFileVisitor qingFileVisitor = getQingFileVisitor(runtimeEntity);
        if (qingFileVisitor != null) { // 代表第一次抽取数据时生成的QSFile文件存在，从QS文件中抽取数据
            QSFileSourceDomain qSFileSourceDomain = new QSFileSourceDomain();
            return qSFileSourceDomain.previewDataFromQSFile(this, runtimeEntity, topN, qingFileVisitor);

        } else {
            // No usable QS file, so the subclass previews the original file.
            return doGetPreviewData(qingContext, runtimeEntity, topN);
        }
    }

    @Override
    public long getDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        // Counts from the QS file when it exists, otherwise from the subclass's own parse of the
        // source.
        IQingFileVisitor qingFileVisitor = getQingFileVisitor(runtimeEntity);
        if (qingFileVisitor != null) { // 代表第一次抽取数据时生成的QSFile文件存在，从QS文件中抽取数据
            QSFileSourceDomain qSFileSourceDomain = new QSFileSourceDomain();
            return qSFileSourceDomain.getDataCountFromQSFile(this, runtimeEntity, qingFileVisitor);

        } else {
            return doGetDataCount(qingContext, runtimeEntity);
        }

    }

    /**
     * Returns null when there is no extract context, when no reader is found, or when the reader's
     * file does not exist on disk.
     */
    private IQingFileVisitor getQingFileVisitor(RuntimeEntity runtimeEntity) {
        EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
        IQingFileVisitor readQingFile = null;
        if (entityExtractContext != null) {
            Entity entity = entityExtractContext.getQsEntity();
            readQingFile = entityExtractContext.getReadQingFile(entity);
        }
        // The exists() check stops a reader for a file that was never written, or has been
        // removed, from sending preview or count to the QS path.
        return readQingFile != null ? (readQingFile.exists() ? readQingFile : null) : null;
    }

    /**
     * Excel，XML，Text分别实现
     */
    protected abstract long doGetDataCount(QingContext qingContext, RuntimeEntity runtimeEntity) throws AbstractSourceException;

    /**
     * Excel，XML，Text分别实现
     */
    protected abstract String doExtractData(QingContext qingContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
            throws AbstractSourceException, DataSourcePersistenceException, InterruptedException;

    /**
     * Implemented by each file type to read at most topN rows for preview from the original file.
     */
    protected abstract PreviewDataModel doGetPreviewData(QingContext qingContext, RuntimeEntity runtimeEntity, int topN) throws AbstractSourceException;

}
