package com.dornemex.bos.qing.data.domain.source.api;

import com.dornemex.bos.qing.data.model.runtime.api.APITable;

import java.util.List;

/**
 * Provider of a program data set. The class is loaded by name and created with its public no-arg
 * constructor on every call.
 */
public interface ITableDataProvider {

    /**
     * The one table this provider offers, with its fields.
     */
    APITable getTableStructure();

    /**
     * One page of rows, pageNo counted from 1. The values of a row follow the order of
     * selectedFields, a comma-separated list of field names. Every page but the last must hold
     * between 2000 and 20000 rows.
     */
    List<Object[]> getData(Integer pageNo, Integer pageSize, String selectedFields);

    /**
     * The total number of rows, before any filter.
     */
    Long getRowCount();
}
