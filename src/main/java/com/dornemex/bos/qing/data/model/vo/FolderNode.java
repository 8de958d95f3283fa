package com.dornemex.bos.qing.data.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the usable-entities tree: a file of a multi-file request, or the root.
 */
public class FolderNode extends AbstractNode {

    private List<AbstractNode> children = new ArrayList<AbstractNode>();

    public List<AbstractNode> getChildren() {
        return children;
    }

    /**
     * Null is accepted here. addChild rebuilds the list on its next call, but getChildren returns
     * null until then.
     */
    public void setChildren(List<AbstractNode> children) {
        this.children = children;
    }

    /**
     * Creates the child list again when it was set to null.
     */
    public void addChild(AbstractNode child) {
        if (null == children) {
            children = new ArrayList<AbstractNode>();
        }
        children.add(child);
    }
}
