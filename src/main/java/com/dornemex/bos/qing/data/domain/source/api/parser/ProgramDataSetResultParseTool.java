/*
 * Converts program-supplied table descriptions into the designer's models: getDesigntimeDataObject
 * maps one APITable into a DesigntimeDataObject holding a single Entity, and getUsableEntities
 * turns the first entity of such an object into a one-leaf folder tree for selection.
 */
package com.dornemex.bos.qing.data.domain.source.api.parser;

import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.runtime.api.APIField;
import com.dornemex.bos.qing.data.model.runtime.api.APITable;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.FolderNode;
import com.dornemex.bos.qing.data.model.vo.LeafNode;
import com.dornemex.bos.qing.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

public class ProgramDataSetResultParseTool {

    public static AbstractNode getUsableEntities(DesigntimeDataObject designtimeDataObject) {

        FolderNode root = new FolderNode();

        LeafNode table = new LeafNode();

        // Only the first entity is read; an empty entity list makes get(0) throw.
        String alias = designtimeDataObject.getEntities().get(0).getAlias();
        String name = designtimeDataObject.getEntities().get(0).getName();

        table.setName(name);
        table.setDisplayName(alias);
        table.setCommentInfo(alias);
        // The alias serves as both display text and comment, while the name identifies the leaf.
        table.setType("table");

        root.addChild(table);

        return root;
    }

    public static DesigntimeDataObject getDesigntimeDataObject(
            APITable apiTable, OpenAPISource openAPISource, String associateName) throws OpenAPIException {

        // construct entities
        List<Entity> entities = new ArrayList<Entity>();

        Entity entity = new Entity();

        entity.setSource(openAPISource.getName());

        entity.setUnionUnit(false);
        entity.setName(apiTable.getName());
        entity.setAlias(apiTable.getAlias());
        // Entity name and associate name are both the table name; the alias doubles as the
        // comment.
        entity.setAssociateName(apiTable.getName());
        entity.setCommentInfo(apiTable.getAlias());
        // construct properties
        List<Property> properties = new ArrayList<Property>(apiTable.getAPIFields().size());
        for (APIField field : apiTable.getAPIFields()) {
            Property property = new Property();
            property.setName(field.getName());
            property.setAlias(field.getAlias());
            // Property comments carry the field name, unlike the entity, whose comment is its
            // alias.
            property.setCommentInfo(field.getName());
            // transform api field datatype to designing datatype
            try {
                // The field type is converted through its persistence form, so an APIFieldType
                // only maps when DesigningDataType accepts the same persisted value; a
                // ModelParseException aborts the whole conversion as OpenAPIException 2062200.
                property.setDataType(DesigningDataType.fromPersistance(field.getDataType().toPersistance()));
            } catch (ModelParseException e) {
                throw new OpenAPIException(2062200,
                        StackTraceUtil.getStackTrace(e.fillInStackTrace()));
            }
            property.setAssociateName(field.getName());

            properties.add(property);
        }

        entity.setProperties(properties);

        entities.add(entity);

        // get DesigntimeDataObject
        DesigntimeDataObject designDataObject = new DesigntimeDataObject();
        // The returned object takes the caller's associateName, not the table name.
        designDataObject.setName(associateName);
        designDataObject.setEntities(entities);

        return designDataObject;
    }

}
