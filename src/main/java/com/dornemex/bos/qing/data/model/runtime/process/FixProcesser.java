/*
 * Repairs a box or a single entity before it is used for extraction, analysis, preview or data
 * modeling. Every path first removes illegal sources and their entities with
 * FixIllegalSourceProcess, then runs the repair for its scene. Box paths delegate to
 * FixListEntityPropertyProcess with a BoxFixScene. Preview repairs only the requested entity, or
 * every BIZ_UNION entity when the requested one is of that type.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Box;
import com.dornemex.bos.qing.data.model.designtime.EntityType;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.util.EntityNameKeySelector;
import com.dornemex.bos.qing.util.MapUtils;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FixProcesser {

    /**
     * 抽取方案修补Box逻辑
     */
    public static void fixBoxForExtract(QingContext qingContext, Box box, String ownerId) {
        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();

        //第一步，去掉非法源和对应的非法数据集
        FixIllegalSourceProcess.process(qingContext, sources, abstractEntities);
        // Runs after the source check, so only sources that passed get their user context fixed
        // for ownerId; the analysis path skips this step.
        FixIllegalSourceProcess.fixUserContext(sources, ownerId);

        FixListEntityPropertyProcess listEntityPropertyProcess = new FixListEntityPropertyProcess();
        listEntityPropertyProcess.process(qingContext, box, BoxFixScene.extract);

    }

    /**
     * 分析执行方案修补逻辑
     */
   public static void fixBoxForAnalysis(QingContext qingContext, Box box) {
        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();

        //第一步，去掉非法源和对应的非法数据集
        FixIllegalSourceProcess.process(qingContext, sources, abstractEntities);

        FixListEntityPropertyProcess listEntityPropertyProcess = new FixListEntityPropertyProcess();
        listEntityPropertyProcess.process(qingContext, box, BoxFixScene.analysis);
    }

    /**
     * 数据集预览修补逻辑
     * @param qingContext
     * @param entity
     * @param source
     * @param entitys
     */
    public static boolean fixEntityForPreview(QingContext qingContext, AbstractEntity entity,
                                              AbstractSource source, List<AbstractEntity> entitys) {
        // Wraps the single source in a mutable list, since the source check may remove it.
        List<AbstractSource> sources = new ArrayList<AbstractSource>();
        sources.add(source);
        return fixEntityForPreview(qingContext, entity, sources, entitys);
    }

    /**
     * 数据集预览修补逻辑
     * @param qingContext
     * @param entity
     * @param sources
     * @param entitys
     */
    public static boolean fixEntityForPreview(QingContext qingContext, AbstractEntity entity,
            List<AbstractSource> sources, List<AbstractEntity> entitys) {
        // Both lists are pruned in place before any lookup map is built, so removed sources and
        // entities are absent from the maps.
        FixIllegalSourceProcess.process(qingContext, sources, entitys);
        // If no entities survive the source check, nothing else runs and the result is false.
        if (!entitys.isEmpty()) {
            Map<String, AbstractEntity> entitysMap = MapUtils.collectionToMap(entitys, new EntityNameKeySelector());
            final Map<String, AbstractSource> sourcesMap = new HashMap<String, AbstractSource>(sources.size());
            for (AbstractSource source : sources) {
                sourcesMap.put(source.getName(), source);
            }

            setEntityParent(entitys, entitysMap);
            // For a BIZ_UNION entity, every BIZ_UNION entity in the list is repaired as a batch
            // with a fresh, empty DesigntimeDataObject map, and the method returns false whatever
            // the batch does; otherwise it returns the result of the single-entity repair, which
            // is built without a box.
            if (entity.getEntityType() == EntityType.BIZ_UNION) {
                List<AbstractEntity> bizUnionEntities = new ArrayList<AbstractEntity>();
                for (AbstractEntity absEntity : entitys) {
                    if (absEntity.getEntityType() == EntityType.BIZ_UNION) {
                        bizUnionEntities.add(absEntity);
                    }
                }
                new FixBizUnionEntityBatchProcess(qingContext, BoxFixScene.preview).
                        fixBizUnionEntity(bizUnionEntities, new HashMap<String, DesigntimeDataObject>(), sourcesMap);
            } else {
                FixAbstractEntityProcess abstractEntityProcess = new FixAbstractEntityProcess(qingContext, null, BoxFixScene.preview);
                return abstractEntityProcess.process(entity, sourcesMap, entitysMap);
            }
       }
       return false;

    }

    /**
     * 设置parent属性
     * @param entitys
     * @param entitysMap
     */
    private static void setEntityParent(List<AbstractEntity> entitys, Map<String, AbstractEntity> entitysMap) {
        // Links each entity to its parent by name; a name absent from the map sets a null parent,
        // and an empty parent name leaves the current parent untouched.
        for (AbstractEntity absEntity : entitys) {
            //设置parent对象
            String parentName = absEntity.getParentName();
            if (StringUtils.isNotEmpty(parentName)) {
                absEntity.setParentEntity(entitysMap.get(parentName));
            }
        }
    }

    /**
     * 数据建模修补逻辑
     * @param qingContext
     * @param box
     */
    public static void fixBoxForDataModeling(QingContext qingContext, Box box) {

        // A null box is a no-op.
        if (box == null) {
            return;
        }
        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();

        //第一步，去掉非法源和对应的非法数据集
        FixIllegalSourceProcess.process(qingContext, sources, abstractEntities);

        // When no entities remain after the source check, the list pass is skipped, so the
        // relation check and enum fixes do not run either.
        if (!abstractEntities.isEmpty()) {
            FixListEntityPropertyProcess listEntityPropertyProcess = new FixListEntityPropertyProcess();
            listEntityPropertyProcess.process(qingContext, box, BoxFixScene.datamodeling);
        }

    }

}
