/*
 * Every output overload funnels into toBytes, which serializes the envelope's fields through
 * JsonUtil and encodes the text as UTF-8. Error envelopes can be built by the caller or derived
 * from an exception.
 */
package com.dornemex.bos.qing.response;

import com.dornemex.bos.qing.common.exception.AbstractQingException;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;

import java.nio.charset.StandardCharsets;

/**
 * Turns response envelopes into UTF-8 JSON bytes.
 */
public class ResponseUtil {

    public static byte[] output(ResponseSuccessWrap wrap) {
        return toBytes(wrap);
    }

    public static byte[] output(ResponseErrorWrap wrap) {
        return toBytes(wrap);
    }

    /**
     * The full error: code, message and stack trace.
     */
    public static byte[] output(AbstractQingException e) {
        ResponseErrorWrap wrap = new ResponseErrorWrap(e.getErrorCode(), e.getMessage(), e);
        // Only this overload fills in the stack trace; an envelope passed to
        // output(ResponseErrorWrap) is sent with whatever fields it already holds.
        wrap.setStackTrace(StackTraceUtil.getStackTrace(e));
        return toBytes(wrap);
    }

    private static byte[] toBytes(Object wrap) {
        return JsonUtil.encodeToString(wrap).getBytes(StandardCharsets.UTF_8);
    }
}
