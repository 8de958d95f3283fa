/*
 * Design-time entity backed by one data source, optionally acting as one unit of a union. It adds
 * source, union flag and union position to the base entity's XML through subToXml and subFromXml.
 * fromTable builds an entity from a runtime Table with one property per field. Property lookup
 * falls back from the base properties to the tree-node properties. copy() clones through an XML
 * round trip, then reattaches the extension provider and a read-only view of the tree-node
 * properties.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.annotations.FieldPersistable;
import com.dornemex.bos.qing.data.model.runtime.Field;
import com.dornemex.bos.qing.data.model.runtime.IPropertyFilter;
import com.dornemex.bos.qing.data.model.runtime.Table;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Entity extends AbstractEntity {

    private String source;
    private boolean isUnionUnit;
    /**
     * -1 means no position; subToXml writes it only for a union unit whose position is above -1.
     */
    private int unionLocation = -1;

    /**
     * Marked transient and not persistable, so copy() passes the provider on by hand.
     */
    @FieldPersistable(false)
    private transient IEntityExtensionProvider<?> extensionProvider;

    /**
     * Returns null when there is no provider or it holds no object; otherwise Class.cast throws
     * ClassCastException if klass does not match the stored object.
     */
    public <T> T getExtension(Class<T> klass) {
        if (null == extensionProvider) {
            return null;
        }
        if (extensionProvider.getExtendObject() == null) {
            return null;
        }
        return klass.cast(extensionProvider.getExtendObject());
    }

    public void setExtensionProvider(IEntityExtensionProvider extension) {
        extensionProvider = extension;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUnionUnit(boolean isUnionUnit) {
        this.isUnionUnit = isUnionUnit;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.SINGLE;
    }

    public int getUnionLocation() {
        return unionLocation;
    }

    public void setUnionLocation(int unionLocation) {
        this.unionLocation = unionLocation;
    }

    @Override
    public boolean isRealDataEntity() {
        return true;
    }

    @Override
    public boolean isUnionUnitEntity() {
        return isUnionUnit;
    }

    @Override
    protected void subToXml(IXmlElement node) {
        node.setAttribute("source", source);
        if (isUnionUnit) {
            node.setAttribute("unionUnit", "true");
            if (unionLocation > -1) {
                node.setAttribute("unionLocation", String.valueOf(unionLocation));
            }
        }
    }

    @Override
    protected void subFromXml(IXmlElement node, Set<String> unknownSourceNames) throws ModelParseException {
        this.source = node.getAttribute("source");
        // A missing attribute parses as false, so older nodes read as non-union entities.
        this.isUnionUnit = Boolean.parseBoolean(node.getAttribute("unionUnit"));
        String unionLocationValue = node.getAttribute("unionLocation");
        // An absent attribute leaves unionLocation unchanged (-1 on a new entity); a non-numeric
        // value throws NumberFormatException.
        if (null != unionLocationValue) {
            unionLocation = Integer.parseInt(unionLocationValue);
        }

        // The source check comes after the other attributes are read, so a node without a source
        // still aborts the parse with ModelParseException.
        if (source == null) {
            throw new ModelParseException("Entity's source info not found.");
        }
    }

    @Override
    public boolean isIgnore(Set<String> unknownSourceNames) {
        // The entity is skipped when its source is among the unknown source names.
        return unknownSourceNames.contains(source);
    }

    @Override
    public boolean isInvalid() {
        // A non-union entity is invalid when it has no properties or existNullAttributeValue flags
        // name, alias or associate name; a union unit is judged on those names alone.
        if (!isUnionUnit) {
            return !isPropertyExist() ? true : existNullAttributeValue(new String[] { getName(), getAlias(),
                    getAssociateName() });
        } else {
            return existNullAttributeValue(new String[] { getName(), getAlias(), getAssociateName() });
        }
    }

    @Override
    public Property getProperties(IPropertyFilter filter) {
        Property matchProperty = super.getProperties(filter);
        if (null != matchProperty) {
            return matchProperty;
        }
        // First match wins: base properties are searched first, then each tree-node property in
        // list order.
        for (TreeProperty treeProperty : getTreeNodeProperties()) {
            Property property = treeProperty.getProperties(filter);
            if (null != property) {
                return property;
            }
        }
        return null;
    }

    public Entity copy() throws ModelParseException {
        Entity newEntity = new Entity();
        // Passes null for the unknown-source set.
        newEntity.fromXml(this.toXml(), null);
        newEntity.setExtensionProvider(extensionProvider);
        if (null != this.getTreeNodeProperties()) {
            // The copy gets an unmodifiable view of the same list, so later changes to this
            // entity's list show through, while the copy itself cannot modify it.
            newEntity.setTreeNodeProperties(Collections.unmodifiableList(this.getTreeNodeProperties()));
        }
        return newEntity;
    }

    public static Entity fromTable(Table table) {
        Entity entity = new Entity();
        // Only field names share the repeatedNameIndex map across the loop; the table name is
        // purified with null.
        entity.setName(NameUtil.getPureName(table.getName(), null));
        entity.setAssociateName(table.getName());
        entity.setCommentInfo(table.getName());
        // A null or empty display name falls back to the raw name, e.g. display "" and name
        // "T_ORDER" give alias "T_ORDER".
        entity.setAlias(null == table.getDisplayName() || table.getDisplayName().equals("") ? table.getName()
                : table.getDisplayName());
        entity.setSource(table.getSource());

        // Sized from getFieldNames while the loop walks getFields; the size is only a capacity
        // hint.
        List<Property> properties = new ArrayList<Property>(table.getFieldNames().size());
        Map<String, Integer> repeatedNameIndex = new HashMap<String, Integer>();

        for (Field field : table.getFields()) {
            Property property = new Property();
            property.setCommentInfo(field.getName());
            property.setName(NameUtil.getPureName(field.getName(), repeatedNameIndex));
            property.setAssociateName(field.getName());
            property.setAlias(null == field.getDisplayName() || field.getDisplayName().equals("") ? field.getName()
                    : field.getDisplayName());
            property.setHide(false);
            property.setDataType(DataTypeToDesigningDataType.runtimeToDesigntime(field.getDataType()));
            // The appointed data type starts equal to the converted runtime type.
            property.setAppointedDataType(property.getDataType());
            // Records the field's class name under the extension key COLUMN_CLASS_NAME.
            property.addExtensionData("COLUMN_CLASS_NAME", field.getClassName());
            properties.add(property);
        }

        entity.setProperties(properties);

        return entity;
    }
}
