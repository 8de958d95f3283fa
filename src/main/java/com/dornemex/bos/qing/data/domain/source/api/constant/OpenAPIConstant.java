package com.dornemex.bos.qing.data.domain.source.api.constant;

public class OpenAPIConstant {

    public static final int DATACOUNT_LIMIT = 2000;

    public static final String ROW_COUNT="/row_count";

    /** user when post data, defined as post variable */
    public static final String TABLE="table";

    /** user when post data, defined as post variable */
    public static final String PAGE_NO = "pageNo";

    /** user when post data, defined as post variable */
    public static final String PAGE_SISE = "pageSize";

    /** user when post data, defined as post variable */
    public static final String SELECTED_FIELDS = "selectedFields";

    public static final String SLASH = "/";

    /**pageSize的最小值*/
    public static final Integer MIN_PAGESIZE=2000;

    /**pageSize的最大值*/
    public static final Integer MAX_PAGESIZE=DATACOUNT_LIMIT * 10;

}
