/*
 * Carries the shared state of one entity extraction run: source and entity lookup maps, relations,
 * per-entity read visitors and write files, owner, theme and context, plus a warning buffer.
 * Relations, the warning buffer and both file maps start empty, and the other fields stay null
 * until set. The QS file, unique-key, source-entity, read-visitor and cache-flag methods delegate
 * to the ISubjectEntityExtractDataCallBack. Without that callback they return null or do nothing.
 * newProgress asks the prepare-data callback for a progress writer.
 */
package com.dornemex.bos.qing.data.domain.unionsource;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.exception.AbstractQingIntegratedException;
import com.dornemex.bos.qing.common.lock.QingLockRequireException;
import com.dornemex.bos.qing.data.exception.file.qs.QSFileWriteException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.bos.qing.data.model.designtime.ColumnToRowProperty;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.bos.qing.data.model.runtime.ISubjectEntityExtractDataCallBack;
import com.dornemex.bos.qing.data.model.runtime.ProgressProcessor;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityExtractContext {
    private IQingFile dataFile;
    /**
     * getSource and getEntity call get on these maps directly, so the maps must be set first. Keys
     * match by the map's own equality, not by the ignore-case test used for relations.
     */
    private Map<String, AbstractSource> sourcesMap;
    private Map<String, AbstractEntity> entityNamesMap;
    private QingContext qingContext;
    private String ownerId;
    // 本次预处理数据的结果回调
    private IMultiFilePrepareDataCallBack callBackFunction;

    /**
     * Messages are appended with no separator, so adding "a" then "b" makes getWarmingMsg return
     * "ab". With nothing added the result is empty, not null.
     */
    private StringBuilder warmingMsgBuilder = new StringBuilder();
    /**
     * Starts as an empty list so getRelations and existRelation work before setRelations runs.
     * setRelations stores the given list itself, which must not be null.
     */
    private List<Relation> relations = new ArrayList<>();
    /**
     * Lookups rely on Entity's equals and hashCode. setReadQingFileMap swaps in the caller's map
     * without copying it.
     */
    private Map<Entity, IQingFileVisitor> readQingFileMap = new HashMap<>();
    private ISubjectEntityExtractDataCallBack subjectEntityExtractDataCallBack;
    /**
     * Filled one entry at a time through putWriteQingFile. A second put for an equal Entity
     * replaces the first file.
     */
    private Map<Entity, IQingFile> writeQingFileMap = new HashMap<>();
    private String themeId;
    private Set<String> whitePropertySet;
    /**
     * 抽取中间文件的Entity
     */
    private Entity qsEntity;

    private List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations;

    /**
     * 列转行用到的信息
     */
    private List<ColumnToRowProperty> columnToRowProperties;

    public List<ColumnToRowProperty> getColumnToRowProperties() {
        return columnToRowProperties;
    }

    public void setColumnToRowProperties(List<ColumnToRowProperty> columnToRowProperties) {
        this.columnToRowProperties = columnToRowProperties;
    }

    /**
     * 供外部set和get，本类中不做任何使用
     */
    public Entity getQsEntity() {
        return qsEntity;
    }

    public void setQsEntity(Entity qsEntity) {
        this.qsEntity = qsEntity;
    }

    public ISubjectEntityExtractDataCallBack getSubjectEntityExtractDataCallBack() {
        return subjectEntityExtractDataCallBack;
    }

    public List<BizUnionInnerEntityRelations> getBizUnionInnerEntityRelations() {
        return bizUnionInnerEntityRelations;
    }

    public void setBizUnionInnerEntityRelations(List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations) {
        this.bizUnionInnerEntityRelations = bizUnionInnerEntityRelations;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public void setReadQingFileMap(Map<Entity, IQingFileVisitor> readQingFileMap) {
        this.readQingFileMap = readQingFileMap;
    }

    public void setSubjectEntityExtractDataCallBack(ISubjectEntityExtractDataCallBack subjectEntityExtractDataCallBack) {
        this.subjectEntityExtractDataCallBack = subjectEntityExtractDataCallBack;
    }

    /**
     * Returns null when no file was put for this entity.
     */
    public IQingFile getWriteQingFile(Entity entity) {
        return writeQingFileMap.get(entity);
    }

    public void putWriteQingFile(Entity entity, IQingFile qingFile) {
        writeQingFileMap.put(entity, qingFile);
    }

    public IQingFileVisitor getReadQingFile(Entity entity) {
        return readQingFileMap.get(entity);
    }

    public Map<String, AbstractSource> getSourcesMap() {
        return sourcesMap;
    }

    /**
     * Keeps relations whose from or to entity matches ignoring case, each once and in list order.
     * Example: for A→B, C→D and B→C, the name "b" returns A→B then B→C.
     */
    public List<Relation> getRelations(String entityName) {
        List<Relation> result = new ArrayList<Relation>();
        for (Relation relation : relations) {
            if (relation.getFromEntity().equalsIgnoreCase(entityName)
                    || relation.getToEntity().equalsIgnoreCase(entityName)) {
                result.add(relation);
            }
        }
        return result;
    }

    /**
     * Uses the same ignore-case test as getRelations but stops at the first match instead of
     * building a list.
     */
    public boolean existRelation(String entityName) {
        for (Relation relation : relations) {
            if (relation.getFromEntity().equalsIgnoreCase(entityName)
                    || relation.getToEntity().equalsIgnoreCase(entityName)) {
                return true;
            }
        }
        return false;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public IMultiFilePrepareDataCallBack getCallBackFunction() {
        return callBackFunction;
    }

    public void setCallBackFunction(IMultiFilePrepareDataCallBack callBackFunction) {
        this.callBackFunction = callBackFunction;
    }

    public IQingFile getDataFile() {
        return dataFile;
    }

    public void setDataFile(IQingFile dataFile) {
        this.dataFile = dataFile;
    }

    public void setSourcesMap(Map<String, AbstractSource> sourcesMap) {
        this.sourcesMap = sourcesMap;
    }

    public Map<String, AbstractEntity> getEntityNamesMap() {
        return entityNamesMap;
    }

    public void setEntityNamesMap(Map<String, AbstractEntity> entityNamesMap) {
        this.entityNamesMap = entityNamesMap;
    }

    public QingContext getQingContext() {
        return qingContext;
    }

    public void setQingContext(QingContext qContext) {
        this.qingContext = qContext;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public AbstractSource getSource(String sourceName) {
        return sourcesMap.get(sourceName);
    }

    public AbstractEntity getEntity(String entityName) {
        return entityNamesMap.get(entityName);
    }

    /**
     * 新建一个进度回写器
     */
    public ProgressProcessor newProgress() {
        // A callback supplies the processor for each entity. Without one, a standalone
        // ProgressProcessor built with -1L is returned.
        if (callBackFunction != null) {
            return callBackFunction.startOneEntity();
        } else {
            return new ProgressProcessor(-1L);
        }
    }

    public void addWarmingMsg(String msg) {
        // Null is skipped, and any other message is appended as is.
        if (null != msg) {
            this.warmingMsgBuilder.append(msg);
        }
    }

    /**
     * 返回多个实体的告警信息
     */
    public String getWarmingMsg() {
        return this.warmingMsgBuilder.toString();
    }

    public void setWhitePropertySet(Set<String> whitePropertySet) {
        this.whitePropertySet = whitePropertySet;
    }

    public Set<String> getWhitePropertySet() {
        return whitePropertySet;
    }


    /**
     * Without a callback this returns null, so callers cannot tell from null alone whether a
     * callback was set.
     */
    public String getEntityUniqueKey(AbstractSource source, Entity entity) {
        if (subjectEntityExtractDataCallBack != null) {
            return subjectEntityExtractDataCallBack.getEntityUniqueKey(source, entity);
        }
        return null;
    }

    /**
     * Hands the callback qingContext and this context. Callers must cast the declared Object
     * result, which is null without a callback.
     */
    public Object getQSFileWriterOrVisitor(AbstractSource source, Entity entity, String fromId)
            throws AbstractQingIntegratedException, SQLException {
        if (subjectEntityExtractDataCallBack != null) {
            return subjectEntityExtractDataCallBack.getQSFileWriterOrVisitor(qingContext, source, entity, fromId, this);
        }
        return null;
    }

    /**
     * Uses the themeId field rather than a parameter, so setThemeId should run first.
     */
    public void addQSFile(IQingFile writeQingFile, AbstractSource source, Entity entity) {
        if (subjectEntityExtractDataCallBack != null) {
            subjectEntityExtractDataCallBack.addQSFile(qingContext, writeQingFile, source, entity, themeId);
        }
    }

    /**
     * 根据BizUnion上的定义信息，取出Entity对应的数据源Entity
     *
     * @param designtimeDataObject BizUnion对应的元数据对象
     * @param entity               需要的是数据源Entity的BizUnion里的实体定义
     * @return BizUnion中Entity对应的数据源Entity的定义，未设置回调时返回null
     */
    public Entity getSourceEntity(DesigntimeDataObject designtimeDataObject, Entity entity) {
        if (subjectEntityExtractDataCallBack != null) {
            return subjectEntityExtractDataCallBack.getSourceEntity(designtimeDataObject, entity);
        }
        return null;
    }

    /**
     * Takes themeId as an argument and ignores the field. The callback's lock and interruption
     * exceptions pass straight through.
     */
    public void setConvertingQSFlagToCache(String themeId, String fileUrl, String entityName) throws QingLockRequireException, InterruptedException {
        if (subjectEntityExtractDataCallBack != null) {
            subjectEntityExtractDataCallBack.setConvertingQSFlagToCache(themeId, fileUrl, entityName);
        }
    }

    /**
     * Uses the same arguments and exception rules as setConvertingQSFlagToCache, and removes
     * nothing when no callback is set.
     */
    public void removeConvertingQSFlagFromCache(String themeId, String fileUrl, String entityName) throws QingLockRequireException, InterruptedException {
        if (subjectEntityExtractDataCallBack != null) {
            subjectEntityExtractDataCallBack.removeConvertingQSFlagFromCache(themeId, fileUrl, entityName);
        }
    }

    /**
     * Passes this context to the callback. Without one, getReadQingFile keeps answering from the
     * map as it stands.
     */
    public void initReadQingFileVisitor(AbstractEntity abstractEntity) throws QSFileWriteException {
        if (subjectEntityExtractDataCallBack != null) {
            subjectEntityExtractDataCallBack.initReadQingFileVisitor(abstractEntity, this);
        }
    }

}
