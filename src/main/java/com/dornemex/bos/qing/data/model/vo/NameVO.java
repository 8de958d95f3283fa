package com.dornemex.bos.qing.data.model.vo;

/**
 * A name and its display name, as a catalog or schema lists them.
 */
public class NameVO {

    /**
     * Same two fields as AbstractNode, but not a tree node; both start null.
     */
    private String name;
    private String displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
