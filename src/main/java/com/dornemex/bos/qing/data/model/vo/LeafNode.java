package com.dornemex.bos.qing.data.model.vo;

/**
 * A selectable entity of the usable-entities tree; its name is the associate name, its type the
 * kind of object ("table", "excel", "csv", "txt", "xml").
 */
public class LeafNode extends AbstractNode {

    private String commentInfo;
    /**
     * Expected to be one of the kinds listed above; the setter does not check it.
     */
    private String type;

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }

    public void setType(String type) {
        this.type = type;
    }
}
