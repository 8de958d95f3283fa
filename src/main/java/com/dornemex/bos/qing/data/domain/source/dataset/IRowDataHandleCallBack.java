/*
 * Receives each processed row, null when filtered out; returning false stops iteration.
 */
package com.dornemex.bos.qing.data.domain.source.dataset;

import java.util.Map;

/***
 * 服务于QingUniteDataSetHandleTemplate
 */
public interface IRowDataHandleCallBack {

    boolean doCallBack(Map<String, Object> rowData) throws Exception;
}
