package com.dornemex.bos.qing.data.model.vo;

/**
 * A node of the usable-entities tree sent to the designer.
 */
public abstract class AbstractNode {

    /**
     * Both fields start null; nothing here checks or fills them.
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
