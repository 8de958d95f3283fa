/*
 * Static helpers for the OpenAPI parsing code: Base64 conversion of text through UTF-8 bytes,
 * per-thread date and date-time parsing, and a reflective check that reports whether any field
 * declared on an object's class is null or prints as empty. JDK failures are rethrown as
 * OpenAPIException, with numeric codes on the date and reflection paths.
 */
package com.dornemex.bos.qing.data.domain.source.api.utils;

import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.bos.qing.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class OpenAPIUtil {
    /**
     * Decodes Base64 text and reads the resulting bytes as UTF-8; the catch is not expected to
     * fire because every JVM supports UTF-8.
     */
    public static String decodeUrl(String url) throws OpenAPIException {
        try {
            return new String(Base64.decodeBase64(url), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new OpenAPIException(StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
    }

    /**
     * Encodes the string's bytes in UTF-8, matching decodeUrl, which always reads
     * UTF-8, so non-ASCII text round-trips on any platform.
     */
    public static String encodeUrl(String url) throws OpenAPIException {
        try {
            return new String(Base64.encodeBase64(url.getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new OpenAPIException(StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
    }

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance the first time it calls get.
     */
    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private static final ThreadLocal<DateFormat> dateTimeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * Null, empty or whitespace-only input returns null instead of failing.
     */
    public static Date parseDateTime(String asString) throws OpenAPIException {
        if (StringUtils.isNotBlank(asString)) {
            try {
                return dateTimeFormat.get().parse(asString);
            } catch (ParseException e) {
                throw new OpenAPIException(2061102, asString
                        + "parse Date error");
            }
        } else {
            return null;
        }
    }

    /**
     * Has no blank check, so an empty string throws OpenAPIException; parse(String) also accepts
     * text that has extra characters after the date part.
     */
    public static Date parseDate(String asString) throws OpenAPIException {
        try {
            return dateFormat.get().parse(asString);
        } catch (ParseException e) {
            throw new OpenAPIException(2061102, asString
                    + "parse Date error");
        }
    }

    /**
     * getDeclaredFields covers only the runtime class itself, so inherited fields are never
     * checked, while static fields declared on that class are.
     */
    public static boolean checkPropertyValueIsNull(Object obj) throws OpenAPIException {

        if (null == obj) {
            return true;
        }
        Class<?> clazz = obj.getClass();
        Field[] fields = clazz.getDeclaredFields();
        if (checkFieldsValue(fields, obj)) {
            return true;
        }

        return false;
    }

    /**
     * A field counts as missing when its value is null or its toString() is empty, so an empty
     * String matches too; an empty collection prints "[]" and does not.
     */
    private static boolean checkFieldsValue(Field[] fields, Object obj) throws OpenAPIException {

        for (Field f : fields) {
            try {
                f.setAccessible(true);
                // Primitive fields are boxed, so an int field holding 0 prints "0" and passes.
                if (null == f.get(obj) || f.get(obj).toString().isEmpty()) {
                    return true;
                }
                f.setAccessible(false);
            } catch (IllegalArgumentException e) {
                // Both reflection failures map to code 2061202, with the stack trace text as the
                // message.
                throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e
                        .fillInStackTrace()));
            } catch (IllegalAccessException e) {
                throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e
                        .fillInStackTrace()));
            }
        }
        return false;

    }
}
