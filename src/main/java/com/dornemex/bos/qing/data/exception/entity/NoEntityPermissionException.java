/*
 * Entity exception with its error code fixed to 101 (NO_ENTITY_PERMISSION), created with or
 * without a message, that can also carry the full path of the entity the user has no permission
 * for.
 */
package com.dornemex.bos.qing.data.exception.entity;

import com.dornemex.bos.qing.data.exception.AbstractEntityException;

/**
 * 错误码: NO_ENTITY_PERMISSION,101<br>
 */
public class NoEntityPermissionException extends AbstractEntityException {
    
    private static final long serialVersionUID = -7588284125720766808L;
    /**
     * Null until setEntityFullPath is called; no constructor fills it.
     */
    private String entityFullPath;
    
    public NoEntityPermissionException () {
        super( ErrorCode.NO_ENTITY_PERMISSION );
    }

    public NoEntityPermissionException( String message ) {
        super( message, ErrorCode.NO_ENTITY_PERMISSION );
    }

    public String getEntityFullPath() {
        return entityFullPath;
    }

    public void setEntityFullPath( String entityFullPath ) {
        this.entityFullPath = entityFullPath;
    }
    

}
