package com.dornemex.bos.qing.common.context;

/**
 * A service that is handed the context of the request it serves.
 */
public interface IQingContextable {

    /**
     * Hands the service the request's user id, i18n context and system variable values.
     */
    void setQingContext(QingContext context);
}
