/*
 * Decodes JSON response text from a RESTful data source into typed return-info objects and hands
 * back their result part. getUsableEntities, getDesigntimeDataObject and getRowCount each decode,
 * then pass the error code and completeness flag to parseCompleteCheckAgain, which raises an
 * OpenAPIException on a reported error or missing content; getData decodes without that check.
 */
package com.dornemex.bos.qing.data.domain.source.api.parser;

import com.dornemex.bos.qing.data.domain.source.api.parser.model.DataReturnInfo;
import com.dornemex.bos.qing.data.domain.source.api.parser.model.DesigntimeDataObjectReturnInfo;
import com.dornemex.bos.qing.data.domain.source.api.parser.model.RowCountReturnInfo;
import com.dornemex.bos.qing.data.domain.source.api.parser.model.UsableEntitiesReturnInfo;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;
import com.dornemex.bos.qing.data.model.runtime.api.restful.EntityStructure;
import com.dornemex.bos.qing.data.model.runtime.api.restful.RESTfulNode;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

public class RESTfulHttpResultParseTool {

    public static List<RESTfulNode> getUsableEntities(String resultJsonStr) throws OpenAPIException {

        UsableEntitiesReturnInfo returnInfo = null;

        try {
            // Any decoding failure, including input that is not JSON, becomes OpenAPIException
            // 2061202; here the raw response text is prefixed to the stack trace, while the other
            // decoders report the stack trace alone.
            returnInfo = (UsableEntitiesReturnInfo) JsonUtil.decodeFromString(resultJsonStr, UsableEntitiesReturnInfo.class);
        } catch (Exception ex) {
            throw new OpenAPIException(2061202, resultJsonStr
                    + StackTraceUtil.getStackTrace(ex.fillInStackTrace()));
        }

        // Runs after decoding, so a response that is valid JSON but carries an error code is
        // reported by that code rather than as malformed.
        parseCompleteCheckAgain(returnInfo.checkPropertyValueIsNull(),
                resultJsonStr,
                returnInfo.getErrorCode(),
                returnInfo.getErrorMessage());

        return returnInfo.getResult();
    }

    public static EntityStructure getDesigntimeDataObject(String resultJsonStr) throws OpenAPIException {

        DesigntimeDataObjectReturnInfo returnInfo = null;

        try {
            returnInfo = (DesigntimeDataObjectReturnInfo) JsonUtil.decodeFromString(resultJsonStr,
                    DesigntimeDataObjectReturnInfo.class);
        } catch (Exception ex) {
            throw new OpenAPIException(2061202,
                    StackTraceUtil.getStackTrace(ex.fillInStackTrace()));
        }

        parseCompleteCheckAgain(returnInfo.checkPropertyValueIsNull(),
                resultJsonStr,
                returnInfo.getErrorCode(),
                returnInfo.getErrorMessage());

        return returnInfo.getResult();

    }

    public static Long getRowCount(String resultJsonStr) throws OpenAPIException {

        RowCountReturnInfo returnInfo = null;

        try {
            returnInfo = (RowCountReturnInfo) JsonUtil.decodeFromString(resultJsonStr, RowCountReturnInfo.class);
        } catch (Exception ex) {
            throw new OpenAPIException(2061202,
                    StackTraceUtil.getStackTrace(ex.fillInStackTrace()));
        }

        parseCompleteCheckAgain(returnInfo.checkPropertyValueIsNull(),
                        resultJsonStr,
                        returnInfo.getErrorCode(), 
                        returnInfo.getErrorMessage());

        return returnInfo.getResult();

    }

    public static List<Object[]> getData(String resultJsonStr) throws OpenAPIException {

        DataReturnInfo returnInfo = null;

        try {
            returnInfo = (DataReturnInfo) JsonUtil.decodeFromString(resultJsonStr, DataReturnInfo.class);
        } catch (Exception ex) {
            throw new OpenAPIException(2061202,
                    StackTraceUtil.getStackTrace(ex.fillInStackTrace()));
        }

        // No error-code or completeness check is made for data; a missing result yields an empty
        // list, so an empty page and an absent result look the same to the caller.
        if (returnInfo.getResult() != null) {
            return returnInfo.getResult().getData();
        } else {
            return new ArrayList<Object[]>();
        }

    }

    private static void parseCompleteCheckAgain(
            boolean isPropertyValueNull, 
            String fullResultJsonStr, 
            Integer errorCode, 
            String errorMessage) throws OpenAPIException {

        // A null error code is treated like 0; any other value becomes the exception's own code,
        // e.g. errorCode 5 with message "x" gives code 5 and text "errorCode: 5，    error
        // description: x".
        if(errorCode != null && errorCode.intValue() != 0) {
            throw new OpenAPIException(errorCode.intValue(), "errorCode: " + errorCode + "，    error description: " + errorMessage);
        }

        // Checked only after the error code, so a response with both an error code and missing
        // fields reports the error code.
        if(isPropertyValueNull) {
            throw new OpenAPIException(2061202, fullResultJsonStr);
        }
    }

}
