package com.dornemex.bos.qing.response;

/**
 * The error envelope: {"success":false,"errorCode":...,"errorMessage":...}, with the stack
 * trace only when ResponseUtil shows it.
 */
public class ResponseErrorWrap {

    /**
     * Field names become the JSON keys.
     */
    private boolean success = false;

    private int errorCode;

    private String errorMessage;

    /**
     * Stays null unless set, and Gson leaves null fields out, so no key appears.
     */
    private String stackTrace;

    /**
     * The cause is not sent.
     */
    public ResponseErrorWrap(int errorCode, String errorMessage, Throwable e) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
