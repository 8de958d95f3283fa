package com.dornemex.bos.qing.common.systemvar;

/**
 * System variables a filter can compare with. A collection variable holds a set of values and
 * is compared with IN, the others with "=".
 */
public enum SystemVarType {
    CURRENT_USER_ID(false),
    CURRENT_USER_NAME(false),
    /**
     * The flag decides IN versus "=": only this variable holds several values.
     */
    CURRENT_USER_ORG_IDS(true);

    private final boolean collectionType;

    SystemVarType(boolean collectionType) {
        this.collectionType = collectionType;
    }

    public boolean isCollectionType() {
        return collectionType;
    }
}
