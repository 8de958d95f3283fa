/*
 * Entity exception with its error code fixed to 103 (ENTITY_NOT_SUPPORT_QINGANALYSIS), created
 * with or without a message; the offending entity's full path can be attached afterwards through
 * the setter.
 */
package com.dornemex.bos.qing.data.exception.entity;

import com.dornemex.bos.qing.data.exception.AbstractEntityException;

/**
 * 表不支持创建capi分析模型
 * 错误码: ENTITY_NOT_SUPPORT_QINGANALYSIS,103<br>
 */
public class EntityNotSupportQingAnalysisException extends AbstractEntityException {

    private static final long serialVersionUID = -7588284125720766808L;
    /**
     * Stays null unless setEntityFullPath is called, since neither constructor sets it.
     */
    private String entityFullPath;
    
    public EntityNotSupportQingAnalysisException () {
        super( ErrorCode.ENTITY_NOT_SUPPORT_QINGANALYSIS );
    }

    public EntityNotSupportQingAnalysisException( String message ) {
        super( message, ErrorCode.ENTITY_NOT_SUPPORT_QINGANALYSIS );
    }
    
    public void setEntityFullPath( String entityFullPath ) {
        this.entityFullPath = entityFullPath;
    }
    
    public String getEntityFullPath() {
        return this.entityFullPath;
    }
}
