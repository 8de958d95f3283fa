package com.dornemex.bos.qing.datasource.spec;

import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;

/**
 * Rows of a data source: init with the wanted fields and filters, then hasNextRow before each
 * nextRow, then close. Row maps are keyed by DSFieldKey.toFullName().
 */
public interface IDataIterator extends Closeable {

    /**
     * The filters the iterator cannot push down may be removed from the set; the third argument
     * is reserved and may be null.
     */
    void init(Set<DSFieldKey> selectFields, Set<IPushdownFilter> filters, Object reserved)
            throws AbstractDataSourceException, InterruptedException;

    /**
     * Must be called before every nextRow. AbstractDataIterator answers false once the iterator is
     * closed.
     */
    boolean hasNextRow() throws AbstractDataSourceException, InterruptedException;

    /**
     * Keys are full names such as "order.amount", or the bare name when the key has no entity.
     */
    Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException;

    /**
     * Narrowed so it throws no IOException, which means a finally block can call close without a
     * catch.
     */
    @Override
    void close();

    /**
     * When set, every field of the source is returned, not only the selected ones.
     */
    void setAllFieldsNeeded(boolean isAllFieldsNeeded);
}
