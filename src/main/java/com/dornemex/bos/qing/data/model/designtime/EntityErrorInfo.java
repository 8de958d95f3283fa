/*
 * Describes one error found on an entity: an error state fixed at construction, an optional
 * description, the entity name and lazily created custom key-value info. A transient priority, 0
 * by default, lets callers compare two errors with isHigherPriority.
 */
package com.dornemex.bos.qing.data.model.designtime;

import java.util.HashMap;
import java.util.Map;

public class EntityErrorInfo {

    private EntityErrorState errorState;

    // 错误信息描述
    private String errorDesc;

    // 实体名/血缘名
    private String entityName;

    private Map<String, String> customInfo;

    private transient int priority = 0;

    private EntityErrorInfo() {
    };

    public EntityErrorInfo(EntityErrorState errState) {
        this.errorState = errState;
    }

    public EntityErrorState getErrorState() {
        return errorState;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void addCustomInfo(String key, String value) {
        if (customInfo == null) {
            customInfo = new HashMap<String, String>();
        }
        customInfo.put(key, value);
    }

    /**
     * A null argument always loses; equal priorities return false, e.g. 2 against 2.
     */
    public boolean isHigherPriority(EntityErrorInfo entityErrorInfo) {
        if (entityErrorInfo == null) {
            return true;
        }
        return priority > entityErrorInfo.getPriority();
    }
}
