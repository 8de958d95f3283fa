/*
 * Holds the relations between the inner entities of a union, together with the name of the root
 * union entity, and maps them to and from an InnerRelations XML element. Each Relation child
 * element corresponds to one entry of the list, in order.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

import java.util.ArrayList;
import java.util.List;

public class BizUnionInnerEntityRelations {
    private List<Relation> relations = new ArrayList<Relation>();
    private String rootUnionEntityName;

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public String getRootUnionEntityName() {
        return rootUnionEntityName;
    }

    public void setRootUnionEntityName(String rootUnionEntityName) {
        this.rootUnionEntityName = rootUnionEntityName;
    }

    /**
     * Appends to the current list without clearing it, so reading into an instance that already
     * holds relations keeps the old ones ahead of the new ones.
     */
    public void fromXml(final IXmlElement node) throws ModelParseException {
        this.rootUnionEntityName = node.getAttribute("rootUnionEntityName");

        List<IXmlElement> nodeChildren = node.searchChildren("Relation");
        for (IXmlElement nodeChild : nodeChildren) {
            Relation relation = new Relation();
            relation.fromXml(nodeChild);
            relations.add(relation);
        }
    }

    /**
     * Writes the root name attribute, then one child per relation in list order, matching what
     * fromXml collects from Relation children.
     */
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("InnerRelations");
        node.setAttribute("rootUnionEntityName", this.rootUnionEntityName);
        for (Relation relation : this.relations) {
            node.addChild(relation.toXml());
        }
        return node;
    }
}
