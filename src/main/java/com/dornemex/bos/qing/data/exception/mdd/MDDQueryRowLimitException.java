/*
 * MDD exception for a query result that hits the row limit; it forwards message and cause
 * unchanged to AbstractMDDException.
 */
package com.dornemex.bos.qing.data.exception.mdd;

/**
 * 微型数据库-查询结果行数限制<br>
 */
public class MDDQueryRowLimitException extends AbstractMDDException {

    private static final long serialVersionUID = 1150499608376532150L;

    public MDDQueryRowLimitException(String message) {
        super(message);
    }

    public MDDQueryRowLimitException(Throwable cause) {
        super(cause);
    }
    
    public MDDQueryRowLimitException(String message, Throwable cause) {
        super(message, cause);
    }
}
