/*
 * A template for data iterators: the public calls delegate to abstract hooks. A closed flag ends
 * iteration after close and stops closeImpl from running twice. init drops the reserved argument
 * before calling initImpl.
 */
package com.dornemex.bos.qing.datasource.spec;

import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.MetaInfo;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;

import java.util.Map;
import java.util.Set;

/**
 * Base iterator that holds the MetaInfo and forwards to the *Impl hooks; close runs once.
 */
public abstract class AbstractDataIterator implements IDataIterator {
    protected MetaInfo metaInfo;
    private boolean closed;

    public AbstractDataIterator(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Override
    public void init(Set<DSFieldKey> selectFields, Set<IPushdownFilter> filters, Object reserved)
            throws AbstractDataSourceException, InterruptedException {
        initImpl(selectFields, filters);
    }

    @Override
    public boolean hasNextRow() throws AbstractDataSourceException, InterruptedException {
        // After close this reports no rows without calling hasNextRowImpl, so subclasses need not
        // guard reads after their resources are released.
        return !closed && hasNextRowImpl();
    }

    @Override
    public Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException {
        // Not guarded by the closed flag; callers must check hasNextRow first, as the iterator
        // contract requires.
        return nextRowImpl();
    }

    @Override
    public void close() {
        if (!closed) {
            // The flag is set before closeImpl runs, so a second close does nothing even if
            // closeImpl threw the first time.
            closed = true;
            closeImpl();
        }
    }

    protected abstract void initImpl(Set<DSFieldKey> selectFields, Set<IPushdownFilter> filters)
            throws AbstractDataSourceException, InterruptedException;

    protected abstract boolean hasNextRowImpl() throws AbstractDataSourceException, InterruptedException;

    protected abstract Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException;

    protected abstract void closeImpl();
}
