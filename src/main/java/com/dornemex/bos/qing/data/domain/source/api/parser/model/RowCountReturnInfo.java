package com.dornemex.bos.qing.data.domain.source.api.parser.model;

import com.dornemex.bos.qing.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;

/**
 * Reply of the row_count URL; the result is the number of rows of the table.
 */
public class RowCountReturnInfo extends ReturnInfo {

    /**
     * Boxed, so a missing count stays null, which checkPropertyValueIsNull reports, instead of
     * reading as 0.
     */
    private Long result;

    public Long getResult() {
        return result;
    }

    /**
     * Returns true when the result is missing.
     */
    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        return OpenAPIUtil.checkPropertyValueIsNull(this);
    }
}
