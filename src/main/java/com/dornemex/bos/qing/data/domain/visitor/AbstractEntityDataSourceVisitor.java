/*
 * Pairs one design-time model entity with its data-source meta entity for a single-source visitor.
 * The meta entity is converted to MetaInfo once, in the constructor. Name-keyed property lookups
 * for both sides are built lazily on first request and then cached. getMeta wraps the single meta
 * entity in a new DSMeta on every call.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.datasource.meta.DSMeta;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.meta.DSMetaProperty;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEntityDataSourceVisitor extends AbstractSingleDataSourceVisitor {
    protected AbstractEntity dmEntity;
    protected DSMetaEntity dsMetaEntity;
    protected MetaInfo metaInfo;
    
    /**
     * Null until the first call to getDSMetaEntityPropertyNameMap, then reused, so properties
     * added to the meta entity afterwards do not appear in it.
     */
    private Map<String, DSMetaProperty> dsMetaEntityPropertyNameMap;
    private Map<String, Property> dmEntityPropertyNameMap;

    public AbstractEntityDataSourceVisitor(AbstractEntity dmEntity, DSMetaEntity dsMetaEntity) {
        this.dmEntity = dmEntity;
        this.dsMetaEntity = dsMetaEntity;
        this.metaInfo = dsMetaEntity.toMetaInfo();
    }
    
    public Map<String, DSMetaProperty> getDSMetaEntityPropertyNameMap() {
        if (dsMetaEntityPropertyNameMap == null) {
            List<DSMetaProperty> dsMetaProperties = dsMetaEntity.getProperties();
            // Sized to the property count. If two properties share a name, the later one in list
            // order replaces the earlier.
            dsMetaEntityPropertyNameMap = new HashMap<String, DSMetaProperty>(dsMetaProperties.size());
            for (DSMetaProperty dsMetaProperty : dsMetaProperties) {
                dsMetaEntityPropertyNameMap.put(dsMetaProperty.getName(), dsMetaProperty);
            }
        }
        return dsMetaEntityPropertyNameMap;
    }
    
    /**
     * Same lazy caching as the meta map, keyed by model property name. Duplicate names also keep
     * the last property.
     */
    public Map<String, Property> getDMEntityPropertyNameMap() {
        if (dmEntityPropertyNameMap == null) {
            List<Property> properties = dmEntity.getProperties();
            dmEntityPropertyNameMap = new HashMap<String, Property>(properties.size());
            for (Property property : properties) {
                dmEntityPropertyNameMap.put(property.getName(), property);
            }
        }
        return dmEntityPropertyNameMap;
    }
    
    public DSMeta getMeta() {
        // 每次都拼成只包含当前这一张表的DSMeta
        DSMeta dsMeta = new DSMeta();
        // The list is created fresh each time, so callers can modify the returned DSMeta without
        // touching other results.
        dsMeta.setEntities(new ArrayList<DSMetaEntity>());
        dsMeta.getEntities().add(dsMetaEntity);
        return dsMeta;
    }
    
    @Override
    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

}
