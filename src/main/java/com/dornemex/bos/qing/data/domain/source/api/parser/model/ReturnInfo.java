package com.dornemex.bos.qing.data.domain.source.api.parser.model;

/**
 * Common envelope of a RESTful data-set reply: {errorCode, errorMessage, result}. The result is
 * declared by each subclass.
 */
public class ReturnInfo {

    /**
     * Boxed, so a reply without errorCode reads as null rather than 0.
     */
    private Integer errorCode;

    private String errorMessage;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
