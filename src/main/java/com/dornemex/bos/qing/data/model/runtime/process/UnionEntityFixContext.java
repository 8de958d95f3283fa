/*
 * Coordinates the fixing of a group of union entities that read from one data source. prepare()
 * must run before the getters return anything useful. It first resolves a data-source domain, then
 * builds a SubUnionEntityContext for each union keyed by name. Next it regroups the unions' child
 * entities by union location into FixedEntityGroups. Finally it attaches live design-time metadata
 * to each group, taking it from the caller's cache map or loading it and adding it there. The
 * caught loading failures do not escape; they are recorded as error info on the group's root
 * entity.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLExcuseException;
import com.dornemex.bos.qing.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSPExecuteException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.bos.qing.data.exception.db.DBSPNotSupportException;
import com.dornemex.bos.qing.data.exception.db.DBSQLExcuseException;
import com.dornemex.bos.qing.data.exception.macro.MacroDBUnsetException;
import com.dornemex.bos.qing.data.exception.macro.MacroNotFoundException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorInfo;
import com.dornemex.bos.qing.data.model.designtime.EntityErrorState;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.util.DesignTimeDataObjectUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 矫正对象
 *
 */
public class UnionEntityFixContext {

    /**
     * Order matters: the first union's child count sets how many groups are built.
     */
    private List<UnionEntity> unionEntities;

    private Map<String, SubUnionEntityContext> subUnionEntityContextMap = new HashMap<String, SubUnionEntityContext>();

    private Map<String, UnionEntity> unionEntityMap = new HashMap<String, UnionEntity>();

    /**
     * Replaced as a whole by each prepare() call.
     */
    private List<FixedEntityGroup> fixedEntityGroups = new ArrayList<FixedEntityGroup>();

    private BoxFixScene fixScene;

    /**
     * Stays null if the factory rejects the source; once set it is kept across later prepare()
     * calls.
     */
    private AbstractDataSourceDomain dataSourceDomain;

    public UnionEntityFixContext(List<UnionEntity> unionEntityGroup, BoxFixScene boxFixScene) {
        this.unionEntities = unionEntityGroup;
        this.fixScene = boxFixScene;
    }

    public BoxFixScene getFixScene() {
        return fixScene;
    }

    public List<UnionEntity> getUnionEntities() {
        return unionEntities;
    }

    public UnionEntity getUnionEntity(String unionEntityName) {
        return this.unionEntityMap.get(unionEntityName);
    }

    public SubUnionEntityContext getSubContext(String unionEntityName) {
        return this.subUnionEntityContextMap.get(unionEntityName);
    }

    /**
     * Searches every union's sub-context. If more than one union holds the name, the one reached
     * first in the HashMap's iteration order wins; null means no union holds it.
     */
    public EntityFixContext getBizEntityFixContext(String bizEntityName) {
        for (SubUnionEntityContext subUnionEntityContext : this.subUnionEntityContextMap.values()) {
            if (subUnionEntityContext.containsEntity(bizEntityName)) {
                return subUnionEntityContext.getEntityFixContext(bizEntityName);
            }
        }
        return null;
    }

    /**
     * The steps run in a fixed order. The domain is resolved before any metadata load that uses
     * it. Groups are built from the registered unions before metadata is attached to them. The
     * caller's map is both read as a cache and extended with newly loaded metadata.
     */
    public void prepare(QingContext qingContext,
                        Map<String, DesigntimeDataObject> designtimeDataObjectMap,
                        AbstractSource source) {
        initSourceDomain(source);
        for (UnionEntity unionEntity : this.unionEntities) {
            SubUnionEntityContext subUnionEntityContext = new SubUnionEntityContext(unionEntity);
            subUnionEntityContext.prepare();
            this.subUnionEntityContextMap.put(unionEntity.getName(), subUnionEntityContext);
            this.unionEntityMap.put(unionEntity.getName(), unionEntity);
        }
        // Reads the first union with get(0), so the union list must not be empty.
        this.fixedEntityGroups = convertBizUnionToEntityGroup();
        prepareEntityMetaIfNotExist(qingContext, designtimeDataObjectMap, source);
    }

    public List<FixedEntityGroup> getFixedEntityGroups() {
        return fixedEntityGroups;
    }

    public AbstractDataSourceDomain getDataSourceDomain() {
        return dataSourceDomain;
    }

    /**
     * Resolves the domain only when none is set yet. An unsupported source is logged and leaves
     * the domain null, and no exception reaches the caller.
     */
    private void initSourceDomain(AbstractSource source) {
        if(this.dataSourceDomain == null) {
            dataSourceDomain = null;
            try {
                dataSourceDomain = SourceDomainFactory.getSourceDomain(source);
            } catch (UnSupportDataSourceException e) {
                LogUtil.error("not supported data source: " + source.getType(), e);
                return;
            }
        }
    }
    
    private void prepareEntityMetaIfNotExist(QingContext qingContext,
                                             Map<String, DesigntimeDataObject> designtimeDataObjectMap,
                                             AbstractSource source) {
        for (FixedEntityGroup entityGroup : this.fixedEntityGroups) {
            Entity rootEntity = entityGroup.getRootEntity();
            DesigntimeDataObject designtimeDataObject;
            // Key is the source name joined to the root's associate name without a separator, e.g.
            // source "s1" and associate "t" give "s1t".
            String key = source.getName() + rootEntity.getAssociateName();
            designtimeDataObject = designtimeDataObjectMap.get(key);

            // A cached object is attached without any load.
            if (null != designtimeDataObject) {
                entityGroup.setLiveEntityMeta(designtimeDataObject);
            } else {
                // A null load result attaches nothing and records no error. The listed exceptions
                // each become an error state on the root entity; any other exception propagates.
                try {
                    designtimeDataObject = DesignTimeDataObjectUtil.loadAndCache(qingContext,
                            rootEntity.getAssociateName(),
                            source,
                            this.dataSourceDomain, fixScene);
                    if (null != designtimeDataObject) {
                        designtimeDataObjectMap.put(key, designtimeDataObject);
                        entityGroup.setLiveEntityMeta(designtimeDataObject);
                    }
                } catch (AbstractMacroException e) {
                    setEntityMacroErrorState(qingContext, e, rootEntity);
                } catch (DBKSQLNotSupportException e) {
                    rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.KSQL_NOT_SUPPORT));
                } catch (DBSPNotSupportException e) {
                    rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.STORED_PROCEDURE_NOT_SUPPORT));
                } catch (DBSQLExcuseException e) {
                    rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SQL_EXECUTE_EXCEPTION));
                } catch (DBSPExecuteException e) {
                    rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION));
                } catch (DBKSQLExcuseException e) {
                    rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.KSQL_EXECUTE_EXCEPTION));
                } catch (DBSPNotFoundResultSetException e) {
                    rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION));
                }
            }
        }
    }

    /**
     * Only the two macro subtypes checked here produce error info; any other macro exception
     * leaves the entity unchanged. The description is the localized text with "#1" replaced by the
     * exception message. The message is also stored as custom info, under "MacroName" for an unset
     * database or "MacroId" for a missing macro.
     */
    private void setEntityMacroErrorState(QingContext qingContext,
                                          AbstractMacroException e,
                                          Entity dmEntity) {
        if (e instanceof MacroDBUnsetException) {
            EntityErrorInfo dbUnsetErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_DBUNSET);
            String dbUnsetDesc = EntityErrorState.MACROERROR_DBUNSET.getI18n(qingContext);
            dbUnsetErrInfo.setErrorDesc(dbUnsetDesc.replace("#1", e.getMessage()));
            dbUnsetErrInfo.addCustomInfo("MacroName", e.getMessage());
            dmEntity.setErrorInfo(dbUnsetErrInfo);
        } else if (e instanceof MacroNotFoundException) {
            EntityErrorInfo macroNotFoundErrInfo =
                    new EntityErrorInfo(EntityErrorState.MACROERROR_NOTFOUND);
            String notFoundDesc = EntityErrorState.MACROERROR_NOTFOUND.getI18n(qingContext);
            macroNotFoundErrInfo.setErrorDesc(notFoundDesc.replace("#1", e.getMessage()));
            macroNotFoundErrInfo.addCustomInfo("MacroId", e.getMessage());
            dmEntity.setErrorInfo(macroNotFoundErrInfo);
        }
    }

    /**
     * For each location from 0 up to the first union's child count minus one, takes from each
     * union its child at that location, skipping unions that have none. Example: union A has
     * children at locations 0 and 1, union B at 0, 1 and 2. This yields two groups, [A@0, B@0] and
     * [A@1, B@1], and B@2 lands in no group.
     */
    private List<FixedEntityGroup> convertBizUnionToEntityGroup() {
        List<FixedEntityGroup> groupList = new ArrayList<FixedEntityGroup>(10);
        UnionEntity root = this.unionEntities.get(0);
        int mergeSize = root.getChildren().size();
        for (int location = 0; location < mergeSize; location++) {
            FixedEntityGroup entityGroup = new FixedEntityGroup();
            List<Entity> entities = new ArrayList<Entity>();
            for (int i = 0; i < this.unionEntities.size(); i++) {
                Entity entity = findEntityByLocation(this.unionEntities.get(i), location);
                if (null != entity) {
                    entities.add(entity);
                }
            }
            entityGroup.setEntities(entities);
            groupList.add(entityGroup);
        }
        return groupList;
    }

    /**
     * Returns the first child whose union location equals the given one, or null if none does.
     */
    private Entity findEntityByLocation(UnionEntity unionEntity, int location) {
        List<Entity> currentUnionEntities = unionEntity.getChildren();
        for (Entity entity : currentUnionEntities) {
            if (entity.getUnionLocation() == location) {
                return entity;
            }
        }
        return null;
    }
}
