/*
 * Declares the design-time operations as one flat contract on top of IBehaviorService, in which
 * every call takes string parameters by name and returns raw bytes.
 */
package com.dornemex.bos.qing.data.service;

import com.dornemex.bos.qing.behavior.IBehaviorService;

import java.util.Map;

/**
 * Nothing here fixes which keys a call reads or how its returned bytes are encoded; both are left
 * to the implementations.
 */
public interface IDesigntimeService extends IBehaviorService {
    public byte[] guessFileEncoding(Map<String,String> params);
    public byte[] checkConnection(Map<String,String> params);
    public byte[] getCatlog(Map<String,String> params);
    public byte[] getDatabaseNameList(Map<String,String> params);
    public byte[] getUsableEntities(Map<String,String> params);
    public byte[] getPreviewData(Map<String,String> params);
    public byte[] getDesigntimeDataObject(Map<String,String> params);
    public byte[] getUnionDesigntimeDataObject(Map<String,String> params);
    public byte[] checkFormula(Map<String,String> params);
    public byte[] checkAllFormula(Map<String,String> params);
    public byte[] getDataCount(Map<String,String> params);
    public byte[] isDataFieldUnique(Map<String,String> params);
    public byte[] cronExpression(Map<String,String> params);
    public byte[] saveModel(Map<String,String> params);
    public byte[] loadModel(Map<String,String> params);
    public byte[] openAPIInitialCheck(Map<String,String> params);
    public byte[] getPreviewDataSysVars(Map<String,String> params);
}
