/*
 * Builds designer models from RESTful JSON responses decoded by RESTfulHttpResultParseTool.
 * getUsableEntities lists the remote entities as leaves under one folder, narrowing the list to
 * the configured resource path when one is set. getDesigntimeDataObject turns the returned entity
 * structure into Entity and Property objects, renaming properties so that their names and aliases
 * stay unique. Decoding errors surface as the OpenAPIException thrown by the decoding call.
 */
package com.dornemex.bos.qing.data.domain.source.api.parser;

import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.RESTfulURLModel;
import com.dornemex.bos.qing.data.model.runtime.api.restful.EntityStructure;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulEntity;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulNode;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulProperty;
import com.dornemex.bos.qing.data.model.vo.AbstractNode;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;
import com.dornemex.bos.qing.data.model.vo.FolderNode;
import com.dornemex.bos.qing.data.model.vo.LeafNode;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTfulResultParseTool {

    public static AbstractNode getUsableEntities(String resultJsonStr, RESTfulURLModel restfulURLModel) throws OpenAPIException {

        List<RESTfulNode> restfulEntityList = RESTfulHttpResultParseTool.getUsableEntities(resultJsonStr);

        FolderNode root = new FolderNode();

        for (RESTfulNode restfulEntity : restfulEntityList) {

            LeafNode leafNode = new LeafNode();

            leafNode.setName(restfulEntity.getName());
            leafNode.setDisplayName(restfulEntity.getAlias());
            leafNode.setCommentInfo(restfulEntity.getAlias());
            leafNode.setType("table");

            root.addChild(leafNode);

        }
        // With a blank resource path every entity is offered; otherwise the list is narrowed to
        // the one entity named by the path.
        if(StringUtils.isBlank(restfulURLModel.getResourcePath())) {
            return root;
        } else {
            return isNotRootPathGetUsableEntities(restfulURLModel, root);
        }
    }

    private static AbstractNode isNotRootPathGetUsableEntities(RESTfulURLModel restfulURLModel, FolderNode root) {
        // keep only the node whose name matches the resource path
        String entityName = restfulURLModel.getResourcePath();
        // If no child name equals the path, this leaf stays unset and is still added as the only
        // child.
        LeafNode leafNode = new LeafNode();
        for(AbstractNode node : root.getChildren()) {
            // Matching is exact and case-sensitive, and the first match wins.
            if(!node.getName().equals(entityName)) {
                continue;
            }
            leafNode.setName(entityName);
            leafNode.setDisplayName(node.getDisplayName());
            leafNode.setCommentInfo(node.getDisplayName());
            leafNode.setType("table");
            break;
        }
        root.setChildren(null);
        root.addChild(leafNode);
        return root;
    }

    public static DesigntimeDataObject getDesigntimeDataObject(String dbName, String resultJsonStr, String associateName) throws OpenAPIException {

        EntityStructure entityStructure = RESTfulHttpResultParseTool.getDesigntimeDataObject(resultJsonStr);

        // construct entities
        List<Entity> entities = new ArrayList<Entity>(entityStructure.getEntities().size());

        // Both maps span all entities of the response, so a property is renamed even when the
        // clashing name comes from an earlier entity, while the suffix counter j restarts at 0 for
        // each entity.
        Map<String,String> nameMap = new HashMap<String,String>();
        Map<String,String> aliasMap= new HashMap<String,String>();
        for (RESTfulEntity resTfulEntity : entityStructure.getEntities()) {

            Entity entity = new Entity();

            entity.setSource(dbName);

            entity.setUnionUnit(false);
            entity.setName(resTfulEntity.getName());
            entity.setAlias(resTfulEntity.getAlias());
            entity.setCommentInfo(resTfulEntity.getAlias());
            entity.setAssociateName(resTfulEntity.getName());

            // construct properties
            List<Property> properties = new ArrayList<Property>(resTfulEntity.getProperties().size());
            int j = 0;
            for (RESTfulProperty resTfulProperty : resTfulEntity.getProperties()) {
                Property property = new Property();
                String name = resTfulProperty.getName();
                String alias = resTfulProperty.getAlias();
                // Names and aliases are renamed on their own, so a property may end up with a
                // suffixed name but its original alias. The suffix skips numbers whose suffixed
                // name or alias is already taken.
                while (nameMap.containsKey(name + "_" + j) || aliasMap.containsKey(alias + "_" + j)) {
                    j++;
                }
                // Trace for three properties all named a with alias A: the first stays a/A; the
                // second finds a and A taken and becomes a_0/A_0, raising j to 1; the third
                // becomes a_1/A_1.
                name = nameMap.containsKey(name)?name + "_" + (j):name;
                alias = aliasMap.containsKey(alias)?alias + "_" + (j):alias;
                // j advances only when something was renamed, so properties that keep their names
                // use up no suffix numbers.
                if (!name.equals(resTfulProperty.getName()) || !alias.equals(resTfulProperty.getAlias())) {
                    j++;
                }
                property.setName(name);
                property.setAlias(alias);
                // The comment carries the possibly suffixed name, while the associate name below
                // keeps the original name from the response.
                property.setCommentInfo(name);
                property.setDataType(resTfulProperty.getDataType());
                // The declared type is copied into both the data type and the appointed data type.
                property.setAppointedDataType(resTfulProperty.getDataType());
                property.setAssociateName(resTfulProperty.getName());
                property.setHide(false);
                property.setRelatedBaseProperty("");
                properties.add(property);
                // Recording the final names means a later property whose name equals a renamed
                // value, such as a second a_0, gets a suffix in turn.
                nameMap.put(name,name);
                aliasMap.put(alias,alias);
            }

            entity.setProperties(properties);

            entities.add(entity);
        }
        // get DesigntimeDataObject
        DesigntimeDataObject designtimeDataObject = new DesigntimeDataObject();
        designtimeDataObject.setName(associateName);
        designtimeDataObject.setEntities(entities);

        return designtimeDataObject;
    }

}
