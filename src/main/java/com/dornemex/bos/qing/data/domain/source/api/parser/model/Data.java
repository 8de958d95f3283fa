package com.dornemex.bos.qing.data.domain.source.api.parser.model;

import java.util.List;

/**
 * Result of a data page reply: the rows, each one positional in the order of the selected fields.
 */
public class Data {

    /**
     * Never assigned here, so null unless the reply parser fills it.
     */
    private List<Object[]> data;

    public List<Object[]> getData() {
        return data;
    }
}
