/*
 * Runs the per-entity repair pass over a whole box. Each non-union entity has its parent linked
 * and is handed to a FixAbstractEntityProcess together with shared lookup maps. Entities it
 * reports for deletion leave both the entity list and the name map. BIZ_UNION entities are set
 * aside and repaired together afterwards. Relations are then checked against the surviving names,
 * and the enum pass runs over the remaining entities.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FixListEntityPropertyProcess {

    /**
     * Created anew on each process call from that call's context, box and scene.
     */
    private FixAbstractEntityProcess abstractEntityProcess;

    public void process(QingContext qingContext, Box box, BoxFixScene fixScene) {

        abstractEntityProcess = new FixAbstractEntityProcess(qingContext, box, fixScene);

        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();

        Map<String, DesigntimeDataObject> designtimeDataObjectMap = new HashMap<>();
        // Name map of the entities, kept in step with the deletions below so later parent lookups
        // and the relation check see only surviving entities; an entity whose parent was deleted
        // earlier in the list gets a null parent.
        Map<String, AbstractEntity> entitysMap = MapUtils.collectionToMap(abstractEntities, new EntityNameKeySelector());
        Map<String, Boolean> hasFixEntity = new HashMap<String, Boolean>();
        // Box sources must be non-null here; if a source name repeats, the last source wins.
        Map<String, AbstractSource> sourcesMap = new HashMap<String, AbstractSource>(sources.size());
        for (AbstractSource source : sources) {
            sourcesMap.put(source.getName(), source);
        }

        Iterator<AbstractEntity> abstractEntityIterator = abstractEntities.iterator();
        List<AbstractEntity> bizUnionEntityList = new ArrayList<AbstractEntity>();
        while (abstractEntityIterator.hasNext()) {
            AbstractEntity abstractEntity = abstractEntityIterator.next();

            //设置parent对象
            String parentName = abstractEntity.getParentName();
            if (StringUtils.isNotEmpty(parentName)) {
                abstractEntity.setParentEntity(entitysMap.get(parentName));
            }

            // BIZ_UNION entities are never deleted by this loop; here they only have their parent
            // set.
            if (abstractEntity.getEntityType() == EntityType.BIZ_UNION) {
                bizUnionEntityList.add(abstractEntity);
            } else {
                boolean isDelete = abstractEntityProcess.process(abstractEntity, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);
                if (isDelete) {
                    abstractEntityIterator.remove();
                    entitysMap.remove(abstractEntity.getName());
                }
            }
        }

        if (bizUnionEntityList.size() > 0) {
            FixBizUnionEntityBatchProcess process = new FixBizUnionEntityBatchProcess(qingContext, fixScene);
            process.fixBizUnionEntity(bizUnionEntityList, designtimeDataObjectMap, sourcesMap);
        }
        // Runs after all deletions so that relations touching a removed entity are dropped.
        FixIllegalRelationProcess.process(box.getRelations(), entitysMap);
        FixEntityEnumProcess.process(abstractEntities);
    }
}
