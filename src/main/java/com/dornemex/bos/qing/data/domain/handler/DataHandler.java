/*
 * Contract for expanding one row map of a runtime entity into a list of row maps.
 */
package com.dornemex.bos.qing.data.domain.handler;

import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;

import java.util.List;
import java.util.Map;

public interface DataHandler {
    //列转行
    List<Map<String, Object>> columnToRow(Map<String, Object> rowData, RuntimeEntity runtimeEntity);
}
