/*
 * Holds the success flag and the payload that ResponseUtil serializes, through JsonUtil's field
 * binding, into the success envelope.
 */
package com.dornemex.bos.qing.response;

/**
 * The success envelope: {"success":true,"data":...}.
 */
public class ResponseSuccessWrap {

    private boolean success = true;

    private Object data;

    public ResponseSuccessWrap(Object data) {
        this.data = data;
    }
}
