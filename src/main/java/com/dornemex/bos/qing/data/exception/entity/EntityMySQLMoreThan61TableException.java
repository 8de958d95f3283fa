/*
 * Entity exception with its error code fixed to 102 (MYSQL_MORE_THAN_61_TABLE); callers choose
 * only whether to wrap a cause or give a message.
 */
package com.dornemex.bos.qing.data.exception.entity;

import com.dornemex.bos.qing.data.exception.AbstractEntityException;

/**
 * 当MySQL参与的更新数据中表个数超过MySQL表Join上限(61)<br>
 * 错误码: MYSQL_MORE_THAN_61_TABLE,102<br>
 */
public class EntityMySQLMoreThan61TableException extends AbstractEntityException {
    private static final long serialVersionUID = -7588284125720766809L;

    /**
     * Wraps an underlying failure as the cause, with no separate message.
     */
    public EntityMySQLMoreThan61TableException( Throwable cause ) {
        super( cause, ErrorCode.MYSQL_MORE_THAN_61_TABLE );
    }

    public EntityMySQLMoreThan61TableException(String message) {
        super( message, ErrorCode.MYSQL_MORE_THAN_61_TABLE );
    }
}
