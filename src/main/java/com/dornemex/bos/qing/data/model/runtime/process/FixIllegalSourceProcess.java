/*
 * Removes data sources that fail their legality check, along with the entities that read from
 * them, and repairs user context on sources. process first groups every plain entity, including
 * each child of a union entity, under its source name. It then asks each source's domain object to
 * check legality with that group. Sources whose check throws UnSupportDataSourceException are
 * deleted from the list and their names are collected. removeSourceEntity then uses those names to
 * prune entities, so both lists are changed in place.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 根据BoxContract的数据源，处理非法的数据集列表<br />
 *
 */
public class FixIllegalSourceProcess {

    /**
     * 处理BoxContract中非法的数据源<br />
     * 分两步处理<br />
     * <ol>
     * <li>检查sources，不合法的数据源会被删除</li>
     * <li>移除不合法数据源对应的数据集</li>
     * </ol>
     * @param qingContext
     * @param sources
     * @param abstractEntities
     */
    public static void process(QingContext qingContext, List<AbstractSource> sources, List<AbstractEntity> abstractEntities) {

        //第一轮，查找数据集对应源
        //数据源到数据集的映射
        Map<String, List<Entity>> entityMap = new HashMap<String, List<Entity>>(sources == null ? 0 : sources.size());

        // abstractEntities is read without a null check, so callers pass a list; union entities
        // are flattened so each child is registered under its own source rather than under the
        // union.
        if (!abstractEntities.isEmpty()) {
            for (AbstractEntity abstractEntity : abstractEntities) {
                if (abstractEntity instanceof Entity) {
                    String sourceName = ((Entity) abstractEntity).getSource();
                    setMapValue(entityMap, (Entity) abstractEntity, sourceName);
                } else if (abstractEntity instanceof UnionEntity) {
                    List<Entity> childrenEntityList = ((UnionEntity) abstractEntity).getChildren();
                    for (Entity entity : childrenEntityList) {
                        String sourceName = entity.getSource();
                        setMapValue(entityMap, entity, sourceName);
                    }
                }
            }
        }

        //需要删除的数据源名称，后边删除对应的数据集
        Set<String> removeSourceNameSet = new HashSet<String>();
        if (sources != null) {
            Iterator<AbstractSource> sourcesIterator = sources.iterator();
            while (sourcesIterator.hasNext()) {
                AbstractSource source = sourcesIterator.next();
                try {
                    // Only UnSupportDataSourceException marks a source as failed, whether it comes
                    // from the factory or from checkSourceLegality; other unchecked exceptions
                    // leave process. A source with no entities gets null as its entity group.
                    AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
                    domain.checkSourceLegality(qingContext, source, entityMap.get(source.getName()), domain);
                } catch (UnSupportDataSourceException e) {
                    // The name is recorded before the source is removed so removeSourceEntity can
                    // find its entities afterwards.
                    removeSourceNameSet.add(source.getName());
                    //不合法，删除
                    sourcesIterator.remove();
                }
            }
        }
        removeSourceEntity(removeSourceNameSet, abstractEntities);

    }

    /**
     * Appends the entity to the list stored under sourceName, creating a one-element list on first
     * use; a null source name is an ordinary key in the HashMap.
     */
    private static void setMapValue(Map<String, List<Entity>> entityList, Entity abstractEntity, String sourceName) {
        if (entityList.containsKey(sourceName)) {
            entityList.get(sourceName).add(abstractEntity);
        } else {
            List<Entity> entityArrayList = new ArrayList<Entity>();
            entityArrayList.add(abstractEntity);
            entityList.put(sourceName, entityArrayList);
        }
    }

    /**
     * 根据未通过检查的数据源集合移除数据集
     * @param remvoeSourceNameSet
     * @param abstractEntities
     */
    private static void removeSourceEntity(Set<String> remvoeSourceNameSet, List<AbstractEntity> abstractEntities) {

        // With no failed sources there is nothing to prune, and abstractEntities is not walked.
        if (remvoeSourceNameSet == null || remvoeSourceNameSet.isEmpty()) {
            //校验结果都合法
            return;
        }

        Iterator<AbstractEntity> abstractEntitiesIterator = abstractEntities.iterator();
        while (abstractEntitiesIterator.hasNext()) {
            AbstractEntity abstractEntity = abstractEntitiesIterator.next();
            // A plain entity is removed when its own source failed.
            if (abstractEntity instanceof Entity) {
                Entity entity = (Entity) abstractEntity;
                String sourceName = entity.getSource();
                if (remvoeSourceNameSet.contains(sourceName)) {
                    abstractEntitiesIterator.remove();
                }
            } else if (abstractEntity instanceof UnionEntity) {
                // For a union entity only the children bound to failed sources are removed.
                // Example: a union with children on s1 and s2, where only s2 failed, keeps the s1
                // child and stays in the list; if both failed, the union itself goes.
                UnionEntity unionEntity = (UnionEntity) abstractEntity;
                List<Entity> children = unionEntity.getChildren();
                Iterator<Entity> childrenIterator = children.iterator();
                while (childrenIterator.hasNext()) {
                    Entity entity = childrenIterator.next();
                    String sourceName = entity.getSource();
                    if (remvoeSourceNameSet.contains(sourceName)) {
                        childrenIterator.remove();
                    }
                }
                // This check also drops a union whose child list was already empty, whenever at
                // least one source failed.
                if (children.isEmpty()) {
                    abstractEntitiesIterator.remove();
                }
            }
        }

    }

    /**
     * 修补数据源的userContext信息
     * @param sources
     * @param ownerId
     */
    static void fixUserContext(List<AbstractSource> sources, String ownerId) {
        // Asks each source's domain object to fix the user context for ownerId. A null list is
        // ignored, and an UnSupportDataSourceException is only logged, so the loop moves on to the
        // next source.
        if (sources == null) {
            return;
        }
        for (AbstractSource source : sources) {
            try {
                AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
                domain.fixUserContext(source, ownerId);
            } catch (UnSupportDataSourceException e) {
                //will not happened
                LogUtil.info("Will not occur.");
            }
        }
    }

}
